/*
 * Robolectric test of the level selector. It pages through levels with the difficulty and up/down
 * buttons, shows a demo board and the player's statistics on each page, and starts GameActivity
 * for the chosen level. setUp records a best time on level 5 before launching, so the level 5 page
 * has one completed game to show. panel finds a page's fragment by its level argument.
 */
package com.obbetec.wordflow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetec.wordflow.AppStart;
import com.obbetec.wordflow.R;
import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.solver.Grid;
import com.obbetec.wordflow.solver.Position;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SelectorTest {
    private GameSelectorActivity selector;

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        // A best time of 30 s on level 5, whose par is 135 s: three stars.
        GameStateManager.getInstance().recordResult(5, 0, 30000);
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.newGameButton).performClick();
        selector = AppStart.next(main, GameSelectorActivity.class);
    }

    private GameSelectorPanel panel(int level) {
        for (Fragment fragment : selector.getSupportFragmentManager().getFragments()) {
            // Only pages the pager has already created appear among the fragments, so asking for a
            // level with no created page fails the test.
            if (fragment instanceof GameSelectorPanel && fragment.getArguments().getInt("level") == level) {
                return (GameSelectorPanel) fragment;
            }
        }
        throw new AssertionError("no page for level " + level);
    }

    @Test
    public void selectorPagesLevelsShowsDemoBoardAndStatisticsAndStartsTheLevel() {
        ViewPager pager = selector.findViewById(R.id.viewpager);
        assertEquals(15, pager.getAdapter().getCount());
        assertEquals(5, pager.getCurrentItem());

        selector.findViewById(R.id.hardButton).performClick();
        selector.findViewById(R.id.upLevelButton).performClick();
        ShadowLooper.idleMainLooper();
        // Hard followed by one step up lands on item 8, whose board is 7 x 7. One step down
        // followed by easy then lands on item 3.
        assertEquals(8, pager.getCurrentItem());
        assertEquals("7 x 7", ((TextView) selector.findViewById(R.id.textGridSize)).getText().toString());
        selector.findViewById(R.id.downLevelButton).performClick();
        selector.findViewById(R.id.easyButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getCurrentItem());
        selector.findViewById(R.id.mediumButton).performClick();
        ShadowLooper.idleMainLooper();

        View page = panel(5).getView();
        WordGridView demo = page.findViewById(R.id.wordGridView);
        Grid board = AppStart.field(demo, "letterGrid");
        // The level 5 demo board comes from entry 5 of dummyGames_array. Its comma-separated
        // strings are the rows, and the test compares them cell by cell over 6 x 6.
        String[] rows = selector.getResources().getStringArray(R.array.dummyGames_array)[5].split(",");
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                assertEquals(rows[row].charAt(col), board.charAt(new Position(row, col)));
            }
        }
        assertEquals(3, ((ArrayList<?>) AppStart.field(demo, "flashes")).size());

        // The statistics show one completed game and the 30000 ms best time as 00:30. The right
        // star uses the full star image.
        assertEquals("1", ((TextView) page.findViewById(R.id.completedText)).getText().toString());
        assertEquals("00:30", ((TextView) page.findViewById(R.id.minText)).getText().toString());
        assertEquals(R.mipmap.ic_img_star, Shadows.shadowOf(((ImageView) page.findViewById(R.id.rightStar))
                .getDrawable()).getCreatedFromResId());

        page.findViewById(R.id.newGameButton).performClick();
        // The started intent targets GameActivity and carries the level inside the gameState
        // bundle.
        Intent game = Shadows.shadowOf(selector).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(5, game.getBundleExtra("gameState").getInt("level"));
        // The selector page is still shown after it starts the game.
        assertTrue(page.findViewById(R.id.newGameButton).isShown());
    }
}
