/*
 * Checks preference keys of the form name:default, and theme colours that the manager keeps apart
 * for day and night.
 */
package com.obbetec.wordflow.solver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStateManagerTest {
    @Test
    public void preferencesTakeTheDefaultAfterTheColonUntilSet() {
        GameStateManager manager = GameStateManager.getInstance();
        // The default is read from after the colon, as a number or as a #AARRGGBB colour.
        assertEquals(75, manager.getDefaultValue("soundVolume:75"));
        assertEquals(0xAA4CAF50, manager.getDefaultValue("validColorDay:#AA4CAF50"));
        assertEquals(50, manager.getIntPref("musicVolume:50"));
        manager.setIntPref("musicVolume:50", 20);
        // Once set, the value is found by the part before the colon, so a key with another default
        // still reads 20.
        assertEquals(20, manager.getIntPref("musicVolume:80"));
    }

    @Test
    public void themeColoursAreKeptApartForDayAndNight() {
        GameStateManager manager = GameStateManager.getInstance();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Color.parseColor("#AAFFEB3B"), manager.getThemeColor(context, 2));
        manager.setThemeColor(context, 0, Color.RED);
        assertEquals(Color.RED, manager.getThemeColor(context, 0));

        // Switches the configuration to night mode; the application is fetched again to serve as
        // the night context.
        RuntimeEnvironment.setQualifiers("+night");
        Context night = RuntimeEnvironment.getApplication();
        assertEquals(Color.parseColor("#AA00BCD4"), manager.getThemeColor(night, 0));
        manager.setThemeColor(night, 1, Color.BLUE);
        RuntimeEnvironment.setQualifiers("+notnight");
        // Back in day mode, slot 1 still shows its day default, so setting night slot 1 left it
        // alone.
        assertEquals(Color.parseColor("#AA4CAF50"), manager.getThemeColor(context, 1));
    }
}
