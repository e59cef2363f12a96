/*
 * Shows and edits the game's preferences. In onCreate, each switch, volume slider and
 * highlight-colour button is bound to a preference read and written through getBilling(), and each
 * change is stored as soon as the control changes. The static arrays are parallel tables read by a
 * shared index, so switchIds, switchSeekBarIds and switchSettingKeys must keep the same order, as
 * must seekBarIds and seekBarSettingKeys. updateViews refreshes the version label, the premium
 * panel, the sign-in buttons and the letter count. It runs after creation, on resume, after
 * connection results, after sign-out and after a successful purchase.
 */
package com.obbetec.wordflow.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbetec.wordflow.R;
import com.obbetec.wordflow.common.BaseGameActivity;
import com.obbetec.wordflow.solver.GameStateManager;
import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SettingsActivity extends BaseGameActivity implements GameStateManager.ResultListener, ColorPickerDialogListener {

    /**
     * Every preference that onResetColor restores. Each entry is the full key string given to
     * getIntPref and setIntPref, and the same strings recur in the tables below, so changing a key
     * here means changing it there too.
     */
    public static final String[] defaultSettings = {"darkTheme:0", "leftHanded:0", "awake:1", "haptic:1", "soundVolume:75", "musicVolume:50", "soundOn:1", "musicOn:1", "selectionColorDay:#AA00BCD4", "validColorDay:#AA4CAF50", "suggestionColorDay:#AAFFEB3B", "selectionColorNight:#AA00BCD4", "validColorNight:#AA4CAF50", "suggestionColorNight:#AAFFEB3B"};
    private static final int[] colorButtonIds = {R.id.pickColorSelection, R.id.pickColorValid, R.id.pickColorSuggestion};
    /**
     * Maps a colour button index, which is also the picker dialog id, to a theme colour slot. Slot
     * 0 is the selection colour, 1 the valid colour and 2 the suggestion colour, in the order of
     * colorButtonIds.
     */
    private static final int[] colorIndices = {0, 1, 2};
    private static final int[] switchIds = {R.id.themeSwitch, R.id.awakeSwitch, R.id.handedSwitch, R.id.hapticSwitch, R.id.soundsSwitch, R.id.musicSwitch};
    /**
     * -1 marks a switch with no slider. The sound and music switches enable or disable the slider
     * at the same index.
     */
    private static final int[] switchSeekBarIds = {-1, -1, -1, -1, R.id.soundsSeekBar, R.id.musicSeekBar};
    private static final String[] switchSettingKeys = {"darkTheme:0", "awake:1", "leftHanded:0", "haptic:1", "soundOn:1", "musicOn:1"};
    private static final int[] seekBarIds = {R.id.musicSeekBar, R.id.soundsSeekBar};
    private static final String[] seekBarSettingKeys = {"musicVolume:50", "soundVolume:75"};
    private TextView premiumText;
    private TextView letterCountText;
    private TextView versionText;

    /**
     * id is the dialog id set in bindColorButton, so it indexes both tables. The colour is stored
     * first and then shown on the button.
     */
    private void saveColor(int id, int color) {
        getBilling().setThemeColor(this, colorIndices[id], color);
        findViewById(colorButtonIds[id]).setBackgroundColor(color);
    }

    private void bindSwitch(final int index) {
        SwitchCompat switchView = (SwitchCompat) findViewById(switchIds[index]);
        // The stored flag counts as on when non-zero. It is applied before the listener is
        // attached, so this setChecked does not write the preference back.
        boolean state = getBilling().getIntPref(switchSettingKeys[index]) != 0;
        switchView.setChecked(state);
        if (switchSeekBarIds[index] != -1) {
            findViewById(switchSeekBarIds[index]).setEnabled(state);
        }
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (switchSeekBarIds[index] != -1) {
                    findViewById(switchSeekBarIds[index]).setEnabled(isChecked);
                }
                getBilling().setIntPref(switchSettingKeys[index], isChecked?1:0);
                // The preference is written before this branch runs, so the recreated activity
                // reads the new value when onCreate binds the switches again. Changing the
                // app-wide night mode and recreating is what applies the new theme.
                if (switchSettingKeys[index].equals("darkTheme:0")) {
                    AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                    recreate();
                }
            }
        });
    }

    private void bindSeekBar(final int index) {
        SeekBar seekBar = (SeekBar)findViewById(seekBarIds[index]);
        // Volumes are stored as 0 to 100, the same range as the slider.
        seekBar.setMax(100);
        seekBar.setProgress(getBilling().getIntPref(seekBarSettingKeys[index]));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are saved, so programmatic progress changes never overwrite the
                // stored volume.
                if (fromUser) {
                    getBilling().setIntPref(seekBarSettingKeys[index], progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void bindColorButton(final int index) {
        Button v = (Button) findViewById(colorButtonIds[index]);
        // The colour is read once, at bind time, and is given to the picker as its starting colour
        // on each click.
        final int color = getBilling().getThemeColor(this, colorIndices[index]);
        v.setBackgroundColor(color);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog id is this button's index, which onColorSelected later hands to
                // saveColor.
                com.jrummyapps.android.colorpicker.ColorPickerDialog.newBuilder().setDialogId(index).setAllowPresets(false).setAllowCustom(true).setShowAlphaSlider(true).setColor(color).show(SettingsActivity.this);
            }
        });
    }

    @Override
    public void onColorSelected(int id, int color) {
        saveColor(id, color);
    }

    @Override
    public void onResult(int request, boolean success) {
        setWaitScreen(false);
        // Only the request code used by onBuyPremium leads to a refresh and the thank-you message.
        // Any failure shows the error message, and other successful requests only close the wait
        // screen.
        if (request == 3423 && success) {
            updateViews();
            showAlertDialog("Thank you for upgrading to premium!");
        } else if (!success) {
            showAlertDialog("An error occurred, please try again later");
        }
    }

    @Override
    public void handleConnected(Bundle connectionHint) {
        // The base class handles the connection first, and then the sign-in buttons and the counts
        // are refreshed.
        super.handleConnected(connectionHint);
        updateViews();
    }

    @Override
    public void onDialogDismissed(int id) {

    }

    protected void updateViews() {
        // A non-zero premium flag hides the upgrade panel and labels the version as premium.
        boolean isPremium = getBilling().getIntPref("premium:0") != 0;
        if (isPremium) {
            versionText.setText("Version: " + GameStateManager.getVersionName(this) + " (Premium)");
            findViewById(R.id.premiumLayout).setVisibility(View.GONE);
        } else {
            versionText.setText("Version: " + GameStateManager.getVersionName(this) + " (Ad Supported)");
            findViewById(R.id.premiumLayout).setVisibility(View.VISIBLE);
        }
        // Exactly one of the sign-in and sign-out buttons is visible at a time.
        if (isSignedIn()) {
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            findViewById(R.id.sign_out_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_out_button).setVisibility(View.GONE);
        }
        // getCoins() fills the letter_count format string, using the device locale for number
        // formatting.
        letterCountText.setText(String.format(Locale.getDefault(), getString(R.string.letter_count), getBilling().getCoins()));
    }

    @Override
    protected void handleConnectionFailure() {
        // The sign-in buttons are refreshed after a failed connection as well.
        super.handleConnectionFailure();
        updateViews();
    }

    public void onBuyPremium(View view) {
        launchPurchase(3423, "com.obbetec.wordflow.premium", this);
    }

    public void onContactDeveloper(View view) {
        // Any previous dump is deleted so that logcat -f writes a fresh file at the same path, and
        // the dump is waited for before it is attached. A failed exec is only logged, and the
        // email is still offered.
        File outputFile = new File(Environment.getExternalStorageDirectory(), "logcat.txt");
        outputFile.delete();
        try {
            Runtime.getRuntime().exec("logcat -d -f " + outputFile.getAbsolutePath()).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        String to[] = {"support@mail.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        // the attachment
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
        // the mail subject
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log File");
        startActivity(Intent.createChooser(emailIntent , "Send email..."));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        premiumText = (TextView) findViewById(R.id.textPremium);
        letterCountText = (TextView) findViewById(R.id.letterCount);
        versionText = (TextView)findViewById(R.id.textVersion);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

        for (int i = 0; i < colorIndices.length; i++) {
            bindColorButton(i);
        }

        // Loop bounds come from the key tables, so each id table read with the same index must be
        // at least as long.
        for (int i = 0; i < switchSettingKeys.length; i++) {
            bindSwitch(i);
        }

        for (int i = 0; i < seekBarSettingKeys.length; i++) {
            bindSeekBar(i);
        }

        // Fills the status views once every control is bound.
        updateViews();
    }

    public void onGoogleButton(View view) {
        connectGoogle();
    }

    public void onRateUs(View view) {
        GameStateManager.openPlayStore(this);
    }

    public void onResetColor(View view) {
        // Every entry in defaultSettings is reset, not just the colours, and only values that
        // differ from their default are written.
        for (String s : defaultSettings) {
            int def = getBilling().getDefaultValue(s);
            if (getBilling().getIntPref(s) != def) {
                getBilling().setIntPref(s, def);
            }
        }
        // After the reset the dark theme is off, so night mode is forced off to match before the
        // activity is rebuilt from the restored values.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        recreate();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Saved state is intentionally ignored.
    }

    public void onRestorePurchases(View view) {
        restorePurchases(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the splash screen is showing, the views are not refreshed here.
        if (!isSplashShowing()) {
            updateViews();
        }
    }

    public void onSignOut(View view) {
        signOut();
        // Refreshes the sign-in buttons after signing out.
        updateViews();
    }
}
