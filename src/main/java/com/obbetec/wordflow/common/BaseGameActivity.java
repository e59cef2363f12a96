package com.obbetec.wordflow.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.obbetec.wordflow.R;
import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.ui.HelpActivity;
import com.obbetec.wordflow.ui.PurchaseDialogFragment;
import com.obbetec.wordflow.ui.SettingsActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity for game screens. Handles Google Play Games sign-in, the splash screen,
 * the wait screen and in-app purchases.
 */
public abstract class BaseGameActivity extends android.support.v7.app.AppCompatActivity
        implements GameStateManager.ConnectListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Kept across recreation in onSaveInstanceState, so a resolution screen that is still open is
     * not launched again.
     */
    private boolean resolvingError = false;
    private boolean stopped;

    /**
     * Runnables go through this one handler, so onStop and handleConnected can cancel them with
     * removeCallbacks.
     */
    private Handler handler = new Handler();
    private Runnable gameStateCheck = new Runnable() {
        @Override
        public void run() {
            checkGameStateAndEnable();
        }
    };
    /**
     * Posted 10 s after initSignIn and cancelled on connect, failure or stop. If it fires before
     * sign-in, it drops the splash and sets autoSignIn to -1, so the next start does not retry.
     */
    private Runnable loginTimeout = new Runnable() {
        @Override
        public void run() {
            Log.i("BaseActivity", "loginRunnable");
            setSplashScreen(false);
            if ((gamesClient==null)|| !gamesClient.isConnected()) {
                getBilling().setIntPref("autoSignIn:0", -1);
            }
        }
    };

    // ProgressDialog we use to display the progress bar.
    private ProgressDialog progressDialog;
    protected GoogleApiClient gamesClient;
    private PopupWindow splashWindow;


    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * The error code comes from the arguments set in showErrorDialog. 9251 is the same request
         * code the resolution uses, so onActivityResult handles both in one branch.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = getArguments().getInt("dialog_error");
            return com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, 9251);
        }

        /**
         * Clears resolvingError so later failures can be handled again. The cast requires
         * getActivity() to be a BaseGameActivity.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (getActivity() != null) {
                ((BaseGameActivity) getActivity()).onErrorDialogDismissed();
            }
        }
    }

    /**
     * Shows an error dialog for a connection error that has no resolution.
     *
     * @param errorCode the connection error code.
     */
    private void showErrorDialog(int errorCode) {
        Log.i("BaseActivity", "showErrorDialog");
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /**
     * Polls every 250 ms with the splash showing until sounds are ready. It stops quietly once the
     * activity is stopped.
     */
    private void checkGameStateAndEnable() {
        Log.i("BaseActivity", "checkGameStateAndEnable");
        if (isStopped()) {
            Log.i("BaseActivity", "checkGameStateAndEnable:stopped");
            return;
        }
        if (getBilling().isSoundReady()) {
            Log.i("BaseActivity", "checkGameStateAndEnable:gameState Initialized");
            // Restores purchases silently, at most until arePurchasesRestored() reports true.
            if (getBilling().isSetupDone() && !getBilling().arePurchasesRestored()) {
                restorePurchases(false);
            }
            // A value of -1 turns auto sign-in off. In the sign-in case the splash stays up until
            // loginTimeout, a failure or onConnected hides it.
            if ((gamesClient == null) && (getBilling().getIntPref("autoSignIn:0") != -1)) {
                    initSignIn();
            } else {
                setSplashScreen(false);
            }
        } else{

                Log.i("BaseActivity", "checkGameStateAndEnable:retrying");
                setSplashScreen(true);
                handler.postDelayed(gameStateCheck, 250);
            }
    }

    /**
     * Checks whether the user is signed in to Google Games. Otherwise a toast message is given.
     *
     * @return true if signed in.
     */
    public boolean checkSignedIn() {
        boolean signedIn = false;

        if (isConnecting()) {
            Log.i("BaseActivity", "Connecting Google Games.");
            Toast.makeText(this, R.string.trying_to_connect, Toast.LENGTH_LONG).show();
        } else if (!isSignedIn()) {
            Log.i("BaseActivity", "Not logged into Google Games.");
            Toast.makeText(this, R.string.sign_into_games, Toast.LENGTH_LONG).show();
        } else {
            signedIn = true;
        }

        return signedIn;
    }

    /**
     * Is the games client connecting.
     *
     * @return true if connecting.
     */
    public boolean isConnecting() {
        Log.i("BaseActivity", "isSignedIn");
        return gamesClient != null && gamesClient.isConnecting();
    }
    /**
     * Is the games client connected.
     *
     * @return true if signed in.
     */
    public boolean isSignedIn() {
        Log.i("BaseActivity", "isSignedIn");
        return gamesClient != null && gamesClient.isConnected();
    }

    /**
     * Support for in app purchasing
     *
     * @param upgradeId id of the upgrade
     * @param sku       sku to buy
     * @param listener  receives the purchase result
     */
    public void launchPurchase(int upgradeId, String sku, GameStateManager.ResultListener listener) {
        Log.i("BaseActivity", "buyIAP");
        if (!getBilling().isSetupDone()) {
            Log.i("IAP", "Error launching purchase flow. Not connected to IAPs.");
            Toast.makeText(this, "Could not contact Google, please try again later", Toast.LENGTH_LONG).show();
            // When billing is not set up, the listener gets false at once and no wait screen is
            // shown.
            listener.onResult(upgradeId,false);
            return;
        }
        setWaitScreen(true);

        getBilling().buyUpgrade(this, listener, upgradeId, sku);
    }

    public void onHelp(View v) {
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Called when the games client is connected.
     */
    @Override
    public void handleConnected(Bundle connectionHint) {
        Log.i("BaseActivity", "onConnected");

        // Cancels the timeout so a late timer cannot turn auto sign-in off after a successful
        // connection.
        handler.removeCallbacks(loginTimeout);

        // Records a success so later starts sign in automatically.
        getBilling().setIntPref("autoSignIn:0", 1);
        getBilling().connectToGoogle(this, this);
    }


    /**
     * Does nothing after onStop. Only a value of 0 becomes -1; a value of 1 from an earlier
     * success keeps auto sign-in on.
     */
    protected void handleConnectionFailure() {
        Log.i("BaseActivity", "onConnectionFailed");
        if (isStopped()) {
            return;
        }
        Log.i("BaseActivity", "onConnectionFailedNA");

        handler.removeCallbacks(loginTimeout);
        getBilling().disconnectGoogle(this);
        if (getBilling().getIntPref("autoSignIn:0") == 0) {
            getBilling().setIntPref("autoSignIn:0", -1);
        }
        setSplashScreen(false);
    }

    /**
     * Called when the connection to the games client is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("BaseActivity", "onConnectionSuspended");
    }

    /**
     * Called when attempt to connect to google play games services fails.
     */
    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        Log.i("BaseActivity", "onConnectionFailed");

        // While a resolution or error dialog is pending, further failures are ignored.
        if (resolvingError) {
            // Already attempting to resolve an error.
            return;
        } else if (connectionResult.hasResolution()) {
            try {
                Log.i("BaseActivity", "onConnectionFailed - trying resolution");
                // Set before launching, so a failure reported during the resolution is ignored.
                resolvingError = true;
                connectionResult.startResolutionForResult(this, 9251);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                Log.i("BaseActivity", "onConnectionFailed - catch error");
                gamesClient.connect();
            }
        } else {
            // Not resolvable... so use an error dialog.
            Log.i("BaseActivity", "onConnectionFailed - resolution failed");
            // The flag is set after the dialog is shown and cleared when it is dismissed.
            handleConnectionFailure();
            showErrorDialog(connectionResult.getErrorCode());
            resolvingError = true;
        }

    }

    /**
     * Called when the error dialog is dismissed.
     */
    public void onErrorDialogDismissed() {
        Log.i("BaseActivity", "onDialogDismissed");
        resolvingError = false;
    }

    /**
     * Called when activity gets invisible. The connection to the games client is terminated.
     */
    @Override
    protected void onStop() {
        Log.i("BaseActivity", "onStop");

        super.onStop();
        // Set before the splash and wait screen are hidden, so setSplashScreen leaves the root
        // view untouched. A pending gameStateCheck is cancelled; onStart checks again.
        stopped = true;
        if (gamesClient != null) {
            gamesClient.disconnect();
            // Nulled so the next onStart builds a new client, unless auto sign-in is off.
            gamesClient = null;
        }

        setWaitScreen(false);
        setSplashScreen(false);
        handler.removeCallbacks(loginTimeout);
        handler.removeCallbacks(gameStateCheck);
    }

    /**
     * Get the in-app billing manager.
     *
     * @return in-app billing manager
     */
    protected GameStateManager getBilling() {
        return GameStateManager.getInstance();
    }

    /**
     * Show Google achievements
     */
    public void showAchievements() {
        Log.i("BaseActivity", "showAchievements");
        if (checkSignedIn()) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(gamesClient), 9248);
        }
    }


    /**
     * Shows the dialog asking the user to connect with Google.
     */
    protected void connectGoogle() {
        Log.i("BaseActivity", "onGoogle");
        PurchaseDialogFragment.newInstance().show(getSupportFragmentManager(), "googleConnect");
    }

    /**
     * Activity is being recreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("BaseActivity", "onCreate");

        super.onCreate(savedInstanceState);
        resolvingError = savedInstanceState != null && savedInstanceState.getBoolean("resolving_error", false);
    }


    /**
     * Saves the resolving error state.  This prevents
     * multiple resolutions from stacking up when an error has occurred.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("BaseActivity", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putBoolean("resolving_error", resolvingError);
    }

    /**
     * Builds a new client each call and arms the 10 s loginTimeout.
     */
    protected void initSignIn() {
        Log.i("BaseActivity", "initSignIn");
        Games.GamesOptions gso = Games.GamesOptions.builder()
                .setShowConnectingPopup(true)
                .build();
        gamesClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .setViewForPopups(getRootView())
                .addApi(Games.API, gso)
                .addScope(Games.SCOPE_GAMES)
                .addApi(com.google.android.gms.drive.Drive.API)
                .addScope(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER)
                .build();
        gamesClient.connect();
        handler.postDelayed(loginTimeout, 10000);
    }

    /**
     * Sign in with Google Play games
     */
    public void signIn() {
        Log.i("BaseActivity", "signIn");
        if (gamesClient==null) {
            initSignIn();
        } else if (!gamesClient.isConnected()) {
            gamesClient.connect();
        }
    }

    /**
     * Responsible for Sign out of Google Play games.
     */
    public void signOut() {
        Log.i("BaseActivity", "signOut");

        // Set first, so auto sign-in stays off even when no client is connected.
        getBilling().setIntPref("autoSignIn:0", -1);
        if (gamesClient != null && gamesClient.isConnected()) {
            Games.signOut(gamesClient);
            gamesClient.disconnect();
        }
    }

    /**
     * Called when activity gets visible. Checks the game state and starts signing in.
     */
    @Override
    protected void onStart() {
        Log.i("BaseActivity", "onStart");
        super.onStart();
        stopped = false;

        // On unsupported devices no splash, purchase restore or sign-in takes place.
        if (GameStateManager.isSupported(this)) {
            checkGameStateAndEnable();
        }
    }

    /**
     * Shows or hides the progress dialog.
     *
     * @param show true to show the dialog, false to dismiss it.
     */
    public void setWaitScreen(boolean show) {
        Log.i("BaseActivity", "setWaitScreen:" + Boolean.toString(show));

        if (show) {
            if (isStopped()) {
                Log.i("BaseActivity", "Got callback after we were destroyed");
                return;
            }
            // At most one dialog. Showing again while one exists does nothing, and hiding drops it
            // so the next show builds a fresh one.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
        } else {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }
    }

    public void unlockAchievement(int resourceId) {
        getBilling().unlockAchievement(getString(resourceId));
    }

    public void unlockAchievement(String achievementId) {
        getBilling().unlockAchievement(achievementId);
    }

    protected void showAlertDialog(String message) {
        android.support.v7.app.AlertDialog.Builder bld = new android.support.v7.app.AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setPositiveButton("OK", null);
        Log.d("IAP", "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Called when a purchase has finished.
     */
    public void onPurchaseFinished() {
        Log.i("BaseActivity", "onPurchaseFinished");
    }

    /**
     * Sets the splash screen to Visible or Gone.
     */
    public void setSplashScreen(boolean show) {
        Log.i("BaseActivity", "setSplashScreen:" + Boolean.toString(show));

        if (show) {
            if (splashWindow == null) {
                if (isStopped()) {
                    Log.i("BaseActivity", "Got callback after we were destroyed");
                    return;
                }

                Log.i("BaseActivity", "creating splash screen");

                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                final int width = size.x;
                final int height = size.y;
                // The popup covers the full display size.
                splashWindow = new PopupWindow(getLayoutInflater().inflate(R.layout.fragment_splash, null, false), width, height, true);

                splashWindow.setBackgroundDrawable(new ColorDrawable(android.support.v4.content.ContextCompat.getColor(this, R.color.colorBackground)));
                final View rootView = findViewById(R.id.rootView);
                // The root view is hidden until the splash is dismissed. The popup is posted
                // because showAtLocation needs the root view attached to its window.
                rootView.setVisibility(View.INVISIBLE);
                // show the splash once the root view is laid out
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("BaseActivity", "showing splash screen");
                        // Checked again because the splash may have been hidden or the activity
                        // stopped before this runs.
                        if ((splashWindow != null) &&
                                !isStopped()) splashWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                    }
                });
            }
        } else {
            if (splashWindow != null) {
                splashWindow.dismiss();
                splashWindow = null;
            }

            Log.i("BaseActivity", "setSplashScreen isStopped:" + Boolean.toString(isStopped()));

            if (!isStopped()) {
                View view = findViewById(R.id.rootView);
                // Only on the first hide after a splash, so the sound failure toast appears once
                // and after the splash is gone.
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            showSoundLoadFailure();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows a toast if the sounds failed to load.
     */
    protected void showSoundLoadFailure() {
        if (getBilling().isSoundError()) {
            Toast.makeText(BaseGameActivity.this, R.string.failed_to_load_sounds, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Are we splash mode.
     */
    protected boolean isSplashShowing() {
        return splashWindow != null;
    }

    /**
     * Get the root view
     *
     * @return view
     */
    public View getRootView() {
        return findViewById(R.id.rootView);
    }


    /**
     * Called when connected to Google; dismisses the splash screen.
     */
    @Override
    public void onConnected() {
        Log.i("BaseActivity", "onGoogleConnected");
        setSplashScreen(false);
    }

    public void onSettings(View v) {
        startActivityForResult(new Intent(this, SettingsActivity.class), 9252);
    }

    /**
     * Handles results of the settings screen, the sign-in resolution and the achievements screen.
     * Other results are passed to the billing manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Request codes: 9252 settings, 9251 sign-in resolution, 9248 achievements. Anything else
        // goes to the billing manager first.
        Log.d("BaseActivity", "onActivityResult(" + requestCode + "," + responseCode + "," + intent);

        if (requestCode == 9252) {
            // Settings changes, recreate activity
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.w("Handler...", "Recreate requested.");
                    recreate();
                }
            }, 1);
        } else if (requestCode == 9251) {
            // The resolution is over whatever its result, so new failures can be resolved again.
            resolvingError = false;

            switch (responseCode) {
                case Activity.RESULT_OK:
                    // onStop may have cleared the client. Otherwise reconnect only when
                    // isConnecting() and isSignedIn() would both be false.
                    if (gamesClient == null) {
                        initSignIn();
                    } else if (!gamesClient.isConnecting() && !gamesClient.isConnected()) {
                        gamesClient.connect();
                    }
                    break;

                default:
                    handleConnectionFailure();
                    break;
            }
        } else if (requestCode == 9248) {
            // Result code 10001 from the achievements screen disconnects and turns auto sign-in
            // off.
            if (responseCode == 10001) {
                if ((gamesClient != null) && gamesClient.isConnected()) {
                    gamesClient.disconnect();
                }
                getBilling().setIntPref("autoSignIn:0", -1);
                getBilling().disconnectGoogle(this);
            }
        } else if (!getBilling().handleActivityResult(this, requestCode, responseCode, intent)) {
            super.onActivityResult(requestCode, responseCode, intent);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Log.i("BaseActivity", "attachBaseContext");
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * True from onStop until the next onStart.
     */
    protected boolean isStopped() {
        Log.i("BaseActivity", "isStopped:" + Boolean.toString(stopped));
        return stopped;
    }

    /**
     * Show a leaderboard
     *
     * @param leaderboard leaderboard index
     */
    public void displayLeaderboard(int leaderboard) {
        Log.i("BaseActivity", "displayLeaderboard");
        if (checkSignedIn()) {
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gamesClient,
                    getBilling().getLeaderboardId(this, leaderboard)), 9249);
        }
    }

    /**
     * Does restore purchases
     */
    public void restorePurchases(final boolean showResult) {
        Log.i("BaseActivity", "restorePurchases");
        getBilling().restorePurchases(this, new GameStateManager.ResultListener() {
            @Override
            public void onResult(int upgradeId, boolean isSuccess) {
                // Restores called from checkGameStateAndEnable pass false, so no dialog appears at
                // startup.
                if (showResult) {
                    if (isSuccess) {
                        showAlertDialog("Purchases Restored");
                    } else {
                        showAlertDialog("Error restoring purchases");
                    }
                }
                Log.i("BaseActivity", "purchases are restored");
            }
        }, 9250);
    }
}
