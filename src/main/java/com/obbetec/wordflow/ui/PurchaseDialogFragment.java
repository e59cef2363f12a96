/*
 * Store dialog listing three letter packs with prices and the current coin count, and starting
 * purchases through the hosting BaseGameActivity. onViewCreated binds the views, makes each buy
 * button call launchPurchase with this fragment as the ResultListener, and fills the prices. When
 * a purchase completes, onResult clears the wait screen, alerts on failure and refreshes the
 * prices. The host is required in onAttach and cleared in onDetach, and onDismiss tells it that
 * the purchase flow has ended through onPurchaseFinished.
 */
package com.obbetec.wordflow.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obbetec.wordflow.R;
import com.obbetec.wordflow.data2.SkuDetails;
import com.obbetec.wordflow.common.BaseGameActivity;
import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.solver.GameStateManager.ResultListener;

import java.util.Locale;

public class PurchaseDialogFragment extends DialogFragment implements ResultListener {

    /**
     * Shown in place of fresh prices when billing setup or purchase restore isn't finished.
     */
    private TextView failedText;
    private Button smallButton;
    private Button mediumButton;
    private Button largeButton;
    private TextView smallPack;
    private TextView mediumPack;
    private TextView largePack;
    private TextView letterCount;

    /**
     * Set in onAttach (which throws for any other host type) and cleared in onDetach.
     */
    private BaseGameActivity activity;

    public PurchaseDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is empty; there is nothing to configure.
     */
    public static PurchaseDialogFragment newInstance () {
        PurchaseDialogFragment fragment = new PurchaseDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the view fields, so it may run only after onViewCreated has bound them; it is called
     * there and again from onResult.
     */
    private void refreshPrices () {
        if (activity==null) return;
        GameStateManager manager = GameStateManager.getInstance();
        // If either billing step is pending, only the failure text changes and the price labels
        // keep whatever they showed before.
        if(!manager.isSetupDone() || !manager.arePurchasesRestored()) {
            failedText.setVisibility(View.VISIBLE);
            return;
        }
        failedText.setVisibility(View.GONE);

        letterCount.setText(String.format(Locale.getDefault(), getString(R.string.letter_count),
                manager.getCoins()));

        // Only the price comes from the SKU; the pack sizes 5000, 25000 and 50000 are literals
        // here, so changing a pack's content means editing these numbers too.
        SkuDetails smallDetails = manager.getSku("com.obbetec.wordflow.letters.small");
        smallButton.setText(smallDetails.getPrice());
        smallPack.setText(String.format(Locale.getDefault(), getString(R.string.small_pack_description),
                5000));

        SkuDetails mediumDetails = manager.getSku("com.obbetec.wordflow.letters.medium");
        mediumButton.setText(mediumDetails.getPrice());
        mediumPack.setText(String.format(Locale.getDefault(), getString(R.string.medium_pack_description),
                25000));

        SkuDetails largeDetails = manager.getSku("com.obbetec.wordflow.letters.large");
        largeButton.setText(largeDetails.getPrice());
        largePack.setText(String.format(Locale.getDefault(), getString(R.string.large_pack_description),
                50000));
    }

    /**
     * A plain alert with a single OK button that just closes it.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        Log.d("IAP", "Showing alert dialog: " + message);
        builder.create().show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_purchase_dialog, container, false);
    }

    @Override
    public void onResult(int resultCode, boolean success) {
        // The wait screen is cleared first, whatever the outcome.
        activity.setWaitScreen(false);
        Log.i("PurchaseDialogFragment", "onResult");
        if(!success) showAlert("An error occurred, please try again later");
        // Refreshing after the result updates the coin count shown after a successful purchase.
        refreshPrices();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here keeps activity non-null from attach to detach.
        if(context instanceof BaseGameActivity)
            activity = (BaseGameActivity) context;
        else
            throw new RuntimeException(context.toString()
                    + " must implement BaseActivity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("PurchaseDialogFragment", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        failedText = (TextView)view.findViewById(R.id.textFailedIAP);
        smallButton = (Button)view.findViewById(R.id.buySmallLettersButton);
        mediumButton = (Button)view.findViewById(R.id.buyMediumLettersButton);
        largeButton = (Button)view.findViewById(R.id.buyLargeLettersButton);
        smallPack = (TextView)view.findViewById(R.id.smallPack);
        mediumPack = (TextView)view.findViewById(R.id.mediumPack);
        largePack = (TextView)view.findViewById(R.id.largePack);
        letterCount = (TextView)view.findViewById(R.id.letterCount);


        // All three buttons use request code 4259 and differ only in the SKU id; each passes this
        // fragment so the result returns to onResult.
        smallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity!=null)
                    activity.launchPurchase(4259, "com.obbetec.wordflow.letters.small", PurchaseDialogFragment.this);
            }
        });

        mediumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity!=null)
                    activity.launchPurchase(4259, "com.obbetec.wordflow.letters.medium", PurchaseDialogFragment.this);
            }
        });

        largeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity!=null)
                    activity.launchPurchase(4259, "com.obbetec.wordflow.letters.large", PurchaseDialogFragment.this);
            }
        });

        // Fills the labels once, as soon as the views exist.
        refreshPrices();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar has to be removed before the dialog's content is set, so it is done when
        // the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host makes refreshPrices, the buy buttons and onDismiss skip it once
        // detached.
        activity = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.i("PurchaseDialogFragment", "onDismiss");
        super.onDismiss(dialog);
        // Lets the activity react after the store closes, but only while still attached.
        if (activity != null) activity.onPurchaseFinished();
    }
}
