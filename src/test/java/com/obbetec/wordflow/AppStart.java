package com.obbetec.wordflow;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.AsyncTask;
import android.content.Intent;
import android.support.v7.widget.ActionMenuView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.solver.Grid;
import com.obbetec.wordflow.solver.Position;
import com.obbetec.wordflow.ui.GameActivity;
import com.obbetec.wordflow.ui.MainActivity;
import com.obbetec.wordflow.ui.WordGridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a launcher does, with Robolectric as its host.
 */
public final class AppStart {
    private static final List<ShadowMediaPlayer> players = new ArrayList<>();

    private AppStart() {
    }

    /**
     * Starts the application again for this test, as on a fresh install: the manager that an
     * earlier test in this process made is dropped once its background work is done, the
     * sounds get a media player, and GameApplication makes a new manager for this test's
     * application. The Play Games stand-in keeps what earlier tests saved to it.
     */
    public static void reset() throws Exception {
        AsyncTask<Void, Void, Void> barrier = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        waitUntil(() -> GameStateManager.getInstance().isSoundReady()
                && barrier.getStatus() == AsyncTask.Status.FINISHED);
        Field instance = GameStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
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

    /** The activity that the given one started, started by the host. */
    public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown(controller.get());
        return controller;
    }

    /** The activity that the given one started, shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    /** The media player that the app made for a sound resource. */
    public static ShadowMediaPlayer player(int soundRes) {
        for (ShadowMediaPlayer player : players) {
            if (player.getSourceResId() == soundRes) {
                return player;
            }
        }
        throw new AssertionError("no player for " + soundRes);
    }

    /** A private field of the app's, which no view shows. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the board until its drop-in animation is over and it takes touches. */
    public static void ready(WordGridView view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        waitUntil(() -> {
            view.draw(canvas);
            return view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        });
    }

    /** Drags a finger over the board from one cell to another, as a player does. */
    public static void drag(WordGridView view, Position from, Position to) {
        press(view, from, to);
        float[] end = centre(view, to);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, end[0], end[1], 0));
        ShadowLooper.idleMainLooper();
    }

    /** Puts a finger down on one cell and moves it to another, not yet lifting it. */
    public static void press(WordGridView view, Position from, Position to) {
        float[] start = centre(view, from);
        float[] end = centre(view, to);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, start[0], start[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, end[0], end[1], 0));
    }

    /** Taps an action in the game's action bar. */
    public static void menu(GameActivity game, int id) {
        action(game, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The uses left that an action in the game's action bar shows. */
    public static String usage(GameActivity game, int id) {
        return ((TextView) action(game, id).findViewById(R.id.usage)).getText().toString();
    }

    private static View action(GameActivity game, int id) {
        return ((ActionMenuView) game.findViewById(R.id.gameToolbar)).getMenu().findItem(id).getActionView();
    }

    /** The centre of a cell: the grid's row is the board's column, its column the height. */
    private static float[] centre(WordGridView view, Position p) {
        int n = ((Grid) field(view, "letterGrid")).size();
        int cellWidth = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / n;
        int cellHeight = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / n;
        return new float[] {view.getPaddingLeft() + cellWidth * p.row + cellWidth / 2f,
                view.getPaddingTop() + cellHeight * (n - p.col) - cellHeight / 2f};
    }

    /** Clicks the shown view whose text this is, as a player does. */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** How many letters stand on a board. */
    public static int letters(Grid grid) {
        int count = 0;
        for (int row = 0; row < grid.size(); row++) {
            count += grid.firstEmptyInRow(row);
        }
        return count;
    }
}
