/*
 * Stand-in for the host part of Sugar 1.3's class listing: com.orm.SugarDb.getAllClasses reads the names of the
 * app's classes from its classes.dex through dalvik.system.DexFile, and under Robolectric there is no dex. This
 * shadow lists the compiled classes of the domain package (DOMAIN_PACKAGE_NAME) from the class path instead,
 * whether they sit in a folder or a jar; Sugar then picks its tables from them as usual.
 */
package stubs.robolectric;

import android.content.Context;

import com.orm.SugarConfig;
import com.orm.SugarDb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(SugarDb.class)
public class ShadowSugarDb {

    /**
     * Names like com.zenmerel.blebrity.Models.Category, as DexFile.entries() gives them.
     */
    @Implementation
    protected Enumeration<?> getAllClasses(Context context) throws IOException {
        String packagePath = SugarConfig.getDomainPackageName(context).replace('.', '/');
        // A set: the sandbox class loader can list the same folder twice.
        Set<String> names = new LinkedHashSet<>();

        Enumeration<URL> urls = context.getClass().getClassLoader().getResources(packagePath);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();

            if ("jar".equals(url.getProtocol())) {
                JarFile jarFile = ((JarURLConnection) url.openConnection()).getJarFile();
                for (JarEntry entry : Collections.list(jarFile.entries())) {
                    addClassName(entry.getName(), packagePath, names);
                }
            } else {
                try {
                    addFolder(new File(url.toURI()), packagePath, names);
                } catch (URISyntaxException exception) {
                    throw new IOException(exception);
                }
            }
        }

        return Collections.enumeration(names);
    }

    private static void addFolder(File folder, String path, Set<String> names) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                addFolder(file, path + "/" + file.getName(), names);
            } else {
                addClassName(path + "/" + file.getName(), path, names);
            }
        }
    }

    private static void addClassName(String entryName, String packagePath, Set<String> names) {
        if (entryName.startsWith(packagePath + "/") && entryName.endsWith(".class")) {
            names.add(entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.'));
        }
    }
}
