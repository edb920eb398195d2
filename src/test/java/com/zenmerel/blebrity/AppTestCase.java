package com.zenmerel.blebrity;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.blebrity.Models.Categories;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryTerms;
import com.zenmerel.blebrity.Models.Config;
import com.zenmerel.blebrity.Models.Game;
import com.zenmerel.blebrity.Presenters.HomePageAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;

import stubs.server.GameServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric, pointed at one game-server stand-in per sandbox (Config keeps the host it
 * read first). The Models are process-wide singletons, so each test starts them empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static final long TIMEOUT_MS = 20000;

    protected static GameServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void pointAppAtServer() throws IOException, ReflectiveOperationException {
        if (server == null) {
            server = GameServer.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.key_preferences), 0);
        prefs.edit()
                .putString(app.getString(R.string.key_host_url), server.getHostUrl())
                .putString(app.getString(R.string.key_receipt_service_url), server.getReceiptServiceUrl())
                .commit();

        CategoryGroups.removeAll();
        Categories.removeAll();
        CategoryTerms.removeAll();
        Game.destroy();
        Config.USER_SUBSCRIPTION_INDEX = -1;
        // A request an earlier test left in flight must not hold this test's loads back.
        for (Class<?> model : new Class<?>[] {Categories.class, CategoryGroups.class, CategoryTerms.class}) {
            Field shared = model.getDeclaredField("shared");
            Field isLoading = model.getDeclaredField("isLoading");
            shared.setAccessible(true);
            isLoading.setAccessible(true);
            isLoading.set(shared.get(null), false);
        }
    }

    @After
    public void disconnectBilling() {
        IapManager.INSTANCE.disconnect();
    }

    /**
     * A home screen a test leaves open (not destroyed) keeps its carousel Timer: it is stopped, and
     * the screens a test leaves behind lose their windows, so neither acts while the next test runs.
     */
    @After
    public void closeWindows() throws ReflectiveOperationException {
        WindowManagerGlobal windowManager = WindowManagerGlobal.getInstance();
        for (View window : new ArrayList<>(windowManager.getWindowViews())) {
            stopCarouselTimers(window);
            windowManager.removeView(window, true);
        }
    }

    private static void stopCarouselTimers(View view) throws ReflectiveOperationException {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof HomePageAdapter) {
            Field timer = HomePageAdapter.class.getDeclaredField("timerTop");
            timer.setAccessible(true);
            ((Timer) timer.get(((RecyclerView) view).getAdapter())).cancel();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                stopCarouselTimers(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A server on 127.0.0.1 (port 0: a free one) answering every request with body's current text. */
    protected static HttpServer serve(int port, Supplier<String> body) throws IOException {
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        return other;
    }

    /**
     * Runs action while the server's port answers every request with body, or refuses it when body
     * is null; the game server is back on that port afterwards.
     */
    protected static void whileServerAnswers(String body, Runnable action) throws IOException {
        int port = server.getPort();
        server.stop();
        HttpServer other = (body != null ? serve(port, () -> body) : null);
        try {
            action.run();
        } finally {
            if (other != null) {
                other.stop(0);
            }
            server = GameServer.start(port);
        }
    }

    /** Runs the main looper, as the device would, until done holds. */
    protected static void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for the app");
            }
            runFor(20);
        }
    }

    /** Loads the home screen's data, as MainActivity does, without the screen. */
    protected static void loadHome() {
        CategoryGroups.removeAll();
        CategoryGroups.retrieve(0, null);
        runUntil(() -> CategoryGroups.count() > 0);
    }

    /** Moves the main looper's clock on by ms, running what falls due: timers and Handler delays. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static RecyclerView list(MainActivity home) {
        return home.findViewById(R.id.category_groups_recycler_view);
    }

    /** The home list's row at position, scrolled into view. */
    protected static View row(MainActivity home, int position) {
        RecyclerView list = list(home);
        list.scrollToPosition(position);
        runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the main looper for about ms milliseconds of real time. */
    protected static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }
}
