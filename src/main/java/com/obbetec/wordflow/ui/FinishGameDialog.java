/*
 * End-of-game dialog that tells the hosting activity whether the player chose Replay or Finish,
 * through FinishGameListener. newInstance puts the used replay count in the argument bundle, and
 * onCreate reads it back. onViewCreated then compares that count with the replay limit to pick
 * which buttons and texts to show. onAttach picks up the listener from the host, and the click
 * handlers do nothing when the host didn't implement it.
 */
package com.obbetec.wordflow.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obbetec.wordflow.R;

/**
 * End-of-game dialog. It offers Replay unless the used replay count matches
 * GameActivity.initialUses[3].
 */
public class FinishGameDialog extends DialogFragment {

    /**
     * Read from the arguments in onCreate before onViewCreated uses it; compared with the limit
     * only by equality.
     */
    private int usedReplays;

    /**
     * Listener for when buttons are clicked
     */
    interface FinishGameListener {
        /**
         * Each callback receives this dialog so the listener can act on it, for example dismiss
         * it.
         */
        void onReplay(DialogFragment dialog);
        void onFinish(DialogFragment dialog);
    }

    /**
     * Non-null only when the attached activity implements FinishGameListener; otherwise both
     * buttons are silently ignored.
     */
    private FinishGameListener listener;

    /**
     * The used count travels in the argument bundle under "usedLetters" and is read back in
     * onCreate(Bundle).
     */
    public static FinishGameDialog newInstance(Context context, int usedReplays) {
        FinishGameDialog fragment = new FinishGameDialog();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate, or getInt returns 0 there.
        args.putInt("usedLetters", usedReplays);
        fragment.setArguments(args);
        return fragment;
    }

    private void onReplayClicked (View v) {
        if (listener != null) listener.onReplay(this);
    }

    private void onFinishClicked (View v) {
        if (listener != null) listener.onFinish(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final String logTag = "FinishGameDialog";
        Log.i(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_finish_game, parent, false);
        // With cancelling off, back presses and outside touches don't close the dialog, so the
        // buttons are the way out.
        setCancelable(false);

        // requestFeature has to run before the window's content is set, which is why it happens
        // here rather than after the view is shown.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof FinishGameListener)
            listener = (FinishGameListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final String logTag = "FinishGameDialog";
        super.onCreate(savedInstanceState);
        Log.i(logTag, "Creating");
        Bundle args = getArguments();
        // Relies on newInstance having set the arguments; getInt on a missing bundle would throw
        // NullPointerException.
        usedReplays = args.getInt("usedLetters");
        Log.i(logTag, "Got Data");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final String logTag = "FinishGameDialog";
        Log.i(logTag, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        Button replayButton = (Button)view.findViewById(R.id.replayButton);
        // Limit reached: Replay is removed (GONE, so it takes no space) and both texts switch to
        // their used-up versions.
        if(usedReplays == GameActivity.initialUses[3]) {
            replayButton.setVisibility(View.GONE);
            ((TextView)view.findViewById (R.id.instructionsText)).setText(
                    getString(R.string.game_over_instructions_used_up));
            ((TextView)view.findViewById (R.id.usageText)).setText(
                    getString(R.string.game_over_usage_used_up));
        } else {
            // Otherwise the instructions are formatted with the replay cost from
            // GameActivity.actionCosts[3] and the usage text with the used count.
            replayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onReplayClicked(view);
                }
            });
            ((TextView)view.findViewById (R.id.instructionsText)).setText(
                    String.format(getString(R.string.game_over_instructions), GameActivity.actionCosts[3]));
            ((TextView)view.findViewById (R.id.usageText)).setText(
                    String.format(getString(R.string.game_over_usage),
                            usedReplays));
        }

        // Finish is wired in both branches, so the player can always leave.
        Button finishButton = (Button)view.findViewById(R.id.finishButton);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFinishClicked(view);
            }
        });
    }

}
