/*
 * Robolectric tests of the settings and help screens, each opened from a freshly launched main
 * screen. The first test toggles each switch and checks the int preference it writes, then opens
 * the colour picker and applies a chosen colour. It then turns on the dark theme and resets,
 * expecting every key in SettingsActivity.defaultSettings, theme colour 1 and the night mode to
 * return to their defaults. The second test checks that each help text quotes the cost of an
 * action.
 */
package com.obbetec.wordflow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jrummyapps.android.colorpicker.ColorPickerDialog;
import com.obbetec.wordflow.AppStart;
import com.obbetec.wordflow.R;
import com.obbetec.wordflow.solver.GameStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        main = AppStart.launch();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsSwitchesVolumesColoursAndResetKeepTheirPreferences() {
        main.findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = AppStart.next(main, SettingsActivity.class);
        GameStateManager manager = GameStateManager.getInstance();
        assertEquals("Version: 1.0 (Ad Supported)", text(settings, R.id.textVersion));
        assertEquals("Letters: " + manager.getCoins(), text(settings, R.id.letterCount));
        assertTrue(settings.findViewById(R.id.premiumLayout).isShown());

        settings.findViewById(R.id.handedSwitch).performClick();
        settings.findViewById(R.id.awakeSwitch).performClick();
        settings.findViewById(R.id.hapticSwitch).performClick();
        // Each switch flips its stored value: leftHanded to 1, and awake and haptic to 0.
        assertEquals(1, manager.getIntPref("leftHanded:0"));
        assertEquals(0, manager.getIntPref("awake:1"));
        assertEquals(0, manager.getIntPref("haptic:1"));
        SeekBar sounds = settings.findViewById(R.id.soundsSeekBar);
        assertEquals(75, sounds.getProgress());
        settings.findViewById(R.id.soundsSwitch).performClick();
        assertEquals(0, manager.getIntPref("soundOn:1"));
        // Turning sounds off stores 0 and also disables the sound volume bar.
        assertFalse(sounds.isEnabled());
        assertEquals(50, ((SeekBar) settings.findViewById(R.id.musicSeekBar)).getProgress());

        settings.findViewById(R.id.pickColorValid).performClick();
        ShadowLooper.idleMainLooper();
        boolean picker = false;
        // The colour picker is a framework fragment, so the test looks for it through
        // getFragmentManager and not the support manager.
        for (android.app.Fragment fragment : settings.getFragmentManager().getFragments()) {
            picker |= fragment instanceof ColorPickerDialog;
        }
        assertTrue(picker);
        // Choosing a colour for dialog id 1 stores it as theme colour 1 and paints the swatch with
        // it, alpha included.
        settings.onColorSelected(1, 0xCC112233);
        assertEquals(0xCC112233, manager.getThemeColor(settings, 1));
        assertEquals(0xCC112233, ((ColorDrawable) settings.findViewById(R.id.pickColorValid).getBackground()).getColor());

        settings.findViewById(R.id.themeSwitch).performClick();
        assertEquals(1, manager.getIntPref("darkTheme:0"));
        // The dark theme switch also changes the app-wide default night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // Reset puts every listed setting back to its default value, theme colour 1 back to
        // #AA4CAF50, and the night mode back to day.
        AppStart.click(settings, "Reset to defaults");
        for (String setting : SettingsActivity.defaultSettings) {
            assertEquals(setting, manager.getDefaultValue(setting), manager.getIntPref(setting));
        }
        assertEquals(Color.parseColor("#AA4CAF50"), manager.getThemeColor(settings, 1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void helpTellsWhatEachActionCosts() {
        main.findViewById(R.id.helpButton).performClick();
        HelpActivity help = AppStart.next(main, HelpActivity.class);
        // The help texts must quote 200 for a hint, 10 for solve, 50 for lift and 100 for the
        // stopwatch. The hint's 200 matches the charges asserted in the classic game test.
        assertTrue(text(help, R.id.hintHelp).contains("200"));
        assertTrue(text(help, R.id.solveHelp).contains("10"));
        assertTrue(text(help, R.id.liftHelp).contains("50"));
        assertTrue(text(help, R.id.stopwatchHelp).contains("100"));
        assertEquals(View.VISIBLE, help.findViewById(R.id.rootView).getVisibility());
    }
}
