package com.obbetec.wordflow.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.obbetec.wordflow.R;
import com.obbetec.wordflow.common.BaseGameActivity;
import com.obbetec.wordflow.solver.GameStateManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends BaseGameActivity {
    private Button newGameButton;
    private Button newArcadeGameButton;
    private Button settingsButton;
    private Button achievementsButton;
    private Button helpButton;
    private ImageView logoView;
    private AdView adView;
    private int level;

    /**
     * Rereads the last level played each time so New Game opens the selector there, and replays
     * the button animation.
     */
    private void refreshMenu() {
        level = getBilling().getLastLevelPlayed();
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.button_animate);
        newGameButton.startAnimation(animation);
        newArcadeGameButton.startAnimation(animation);
        settingsButton.startAnimation(animation);
        achievementsButton.startAnimation(animation);
        helpButton.startAnimation(animation);
    }

    @Override
    protected void showSoundLoadFailure() {
        super.showSoundLoadFailure();
        refreshMenu();
    }

    public void onAchievements(View v) {
        showAchievements();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("Main", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On unsupported devices the early return leaves the view fields null. onPostResume checks
        // isSupported again before touching them.
        if (!GameStateManager.isSupported(this)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Insufficient Memory");
            builder.setPositiveButton("Exit",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    // Ends the whole process, not only this activity.
                    System.exit(0);
                }
            });
            builder.create().show();
            return;
        }

        newGameButton = (Button) findViewById(R.id.newGameButton);
        newArcadeGameButton = (Button) findViewById(R.id.newArcadeGameButton);
        settingsButton = (Button) findViewById(R.id.settingsButton);
        achievementsButton = (Button) findViewById(R.id.achievementsButton);
        helpButton = (Button) findViewById(R.id.helpButton);
        logoView = (ImageView) findViewById(R.id.logoView);
        adView = (AdView) findViewById(R.id.adView);
        // Ads load only while the "premium:0" preference is 0. Otherwise the view is GONE so it
        // takes no space.
        if  (getBilling().getIntPref("premium:0") == 0) {
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
        }
        else {
            adView.setVisibility(View.GONE);
        }
    }

    public void onGoogleButton(View view){
        connectGoogle();
    }

    public void onNewArcadeGameButton(View v) {
        // Mode 1 always starts at level 0, as FinishGameActivity.onNextGame does for non-classic
        // modes.
        getBilling().startGameWithAd(1, 0, this);
    }

    public void onNewGame(View v) {
        Intent i=new Intent(MainActivity.this, GameSelectorActivity.class);
        // GameSelectorActivity reads this "level" extra when it has no saved state.
        i.putExtra("level", level);
        startActivity(i);
    }

    @Override
    protected void onPostResume() {
        Log.i("Main", "OnPostResume");
        super.onPostResume();
        // Runs only when onCreate assigned the buttons and the screen is neither behind the splash
        // nor stopped.
        if (GameStateManager.isSupported(this) &&
                (!isSplashShowing()) &&
                (!isStopped()))
            refreshMenu();
    }
}
