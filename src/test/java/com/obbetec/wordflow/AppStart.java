package com.obbetec.wordflow;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a launcher does, with Robolectric as its host.
 */
public final class AppStart {
    private AppStart() {
    }

    /**
     * Starts the application again for this test: the manager that an earlier test in this
     * process made is dropped once its loading is done, the sounds get a media player, and
     * GameApplication makes a new manager for this test's application.
     */
    public static void reset() throws Exception {
        waitUntil(() -> GameStateManager.getInstance().isSoundReady());
        Field instance = GameStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Runs the main looper, letting real time pass for the background work, until done. */
    public static void waitUntil(BooleanSupplier done) {
        long limit = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > limit) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity's splash is gone and its screen shows. */
    public static <T extends Activity> T shown(T activity) {
        waitUntil(() -> activity.findViewById(R.id.rootView).getVisibility() == View.VISIBLE
                && GameStateManager.getInstance().isSoundReady());
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Starts MainActivity from the launcher intent and waits until the main menu shows. */
    public static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return shown(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }
}
