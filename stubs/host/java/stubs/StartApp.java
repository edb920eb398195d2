/*
 * The start command's launcher (mvn test -Dtest=StartApp), standing in for a device: it does the host's part of
 * starting the app. It starts the game-server stand-in on a free port of 127.0.0.1, points the app's host setting at
 * it, launches MainActivity under Robolectric with the app's own Application, manifest and resources, runs the main
 * looper until the home screen has loaded, then writes a PNG of the screen to target/ and prints its path.
 */
package stubs;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.blebrity.MainActivity;
import com.zenmerel.blebrity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.GameServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {
    private static final long LOAD_TIMEOUT_MS = 30000;
    private static final long IMAGE_WAIT_MS = 3000;

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.key_preferences), 0).edit()
                .putString(app.getString(R.string.key_host_url), server.getHostUrl())
                .putString(app.getString(R.string.key_receipt_service_url), server.getReceiptServiceUrl())
                .commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView home = activity.findViewById(R.id.category_groups_recycler_view);

        long deadline = System.currentTimeMillis() + LOAD_TIMEOUT_MS;
        while ((home.getAdapter() == null || home.getAdapter().getItemCount() == 0) && System.currentTimeMillis() < deadline) {
            runMainLooper(50);
        }
        long imagesDeadline = System.currentTimeMillis() + IMAGE_WAIT_MS;
        while (System.currentTimeMillis() < imagesDeadline) {
            runMainLooper(50);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("user.dir"), "target/home-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
        System.out.println("Home screen: " + file.getAbsolutePath());
    }

    private static void runMainLooper(long sleepMs) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(sleepMs);
    }
}
