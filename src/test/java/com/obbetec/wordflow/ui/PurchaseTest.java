/*
 * Robolectric tests for in-app purchases through BillingHelper, made from settings and from the
 * letter store. A product counts as paid only after BillingHelper.markPaid names it, so until then
 * a purchase shows an error alert and changes nothing. The premium flag is kept in the premium:0
 * int preference, and restoring purchases rewrites it from what has been paid.
 */
package com.obbetec.wordflow.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.obbetec.wordflow.AppStart;
import com.obbetec.wordflow.R;
import com.obbetec.wordflow.data2.BillingHelper;
import com.obbetec.wordflow.solver.GameStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private MainActivity main;

    private static GameStateManager manager() {
        return GameStateManager.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        main = AppStart.launch();
    }

    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void restoreChecksPremiumAndPremiumAnswersUnpaidUntilPaidThenAdsGo() {
        main.findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = AppStart.next(main, SettingsActivity.class);
        // The flag is forced to 1 while nothing is paid, so restoring must clear it back to 0.
        manager().setIntPref("premium:0", 1);
        AppStart.click(settings, "Restore Purchases");
        assertEquals("Purchases Restored", alert());
        assertEquals(0, manager().getIntPref("premium:0"));

        AppStart.click(settings, "Buy Premium");
        assertEquals("An error occurred, please try again later", alert());
        assertEquals(0, manager().getIntPref("premium:0"));

        // Once the premium product is paid, buying sets the flag, relabels the version and hides
        // the premium offer. A newly built main screen then hides its ad view.
        BillingHelper.markPaid("com.obbetec.wordflow.premium");
        AppStart.click(settings, "Buy Premium");
        assertEquals("Thank you for upgrading to premium!", alert());
        assertEquals(1, manager().getIntPref("premium:0"));
        assertEquals("Version: 1.0 (Premium)", text(settings.getWindow().getDecorView(), R.id.textVersion));
        assertEquals(View.GONE, settings.findViewById(R.id.premiumLayout).getVisibility());

        MainActivity again = AppStart.shown(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(View.GONE, again.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void letterPacksShowPricesAnswerUnpaidAndAddLettersWhenPaid() {
        AppStart.click(main, "Get Letters");
        // The store is the fragment tagged googleConnect, the same tag that the game's buy-more
        // prompt opens.
        View store = ((PurchaseDialogFragment) main.getSupportFragmentManager().findFragmentByTag("googleConnect")).getView();
        int letters = manager().getCoins();
        assertEquals("$0.99", text(store, R.id.buySmallLettersButton));
        assertEquals("5000 letters", text(store, R.id.smallPack));
        assertEquals("Letters: " + letters, text(store, R.id.letterCount));

        store.findViewById(R.id.buyMediumLettersButton).performClick();
        // Runs the main looper's queued tasks so the purchase result is handled before the
        // assertions read it.
        ShadowLooper.idleMainLooper();
        assertEquals("An error occurred, please try again later", alert());
        assertEquals(letters, manager().getCoins());

        // Paying for the small pack adds its 5000 letters both to the balance and to the store's
        // letter label.
        BillingHelper.markPaid("com.obbetec.wordflow.letters.small");
        store.findViewById(R.id.buySmallLettersButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(letters + 5000, manager().getCoins());
        assertEquals("Letters: " + (letters + 5000), text(store, R.id.letterCount));
    }
}
