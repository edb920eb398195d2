/*
 * Finds every .class file under the folder given as the first argument and overwrites each one in
 * place, renaming any type whose internal name starts with an old prefix in PREFIXES through ASM's
 * ClassRemapper.
 */
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Rewrites the compiled classes under a folder from the support library's names to AndroidX's, as the
 * Android build's jetifier would: java -cp asm.jar:asm-commons.jar tools/Jetify.java FOLDER
 */
public class Jetify {
    /**
     * The first matching pair wins, and each old prefix ends in "/", so
     * android/support/v4/util/ArrayMap becomes androidx/collection/ArrayMap.
     */
    private static final String[][] PREFIXES = {
            {"android/support/v7/widget/", "androidx/recyclerview/widget/"},
            {"android/support/v4/util/", "androidx/collection/"},
            {"android/support/annotation/", "androidx/annotation/"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper(Opcodes.ASM9) {
            @Override
            public String map(String internalName) {
                for (String[] prefix : PREFIXES) {
                    if (internalName.startsWith(prefix[0])) {
                        return prefix[1] + internalName.substring(prefix[0].length());
                    }
                }
                // Names that match no prefix are left unchanged.
                return internalName;
            }
        };
        List<Path> classes;
        // The list is collected before any write, so the walk stream is closed before files
        // change.
        try (Stream<Path> files = Files.walk(Paths.get(args[0]))) {
            classes = files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classes) {
            // Flags 0 keep frames and max values from the reader, with the type names in them
            // remapped.
            ClassWriter writer = new ClassWriter(0);
            new ClassReader(Files.readAllBytes(file)).accept(new ClassRemapper(writer, remapper), 0);
            Files.write(file, writer.toByteArray());
        }
    }
}
