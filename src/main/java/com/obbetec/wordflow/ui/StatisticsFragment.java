/*
 * Card showing one level's play statistics from GameStateManager: how many games were played and
 * completed, the min, average and max times, and up to three stars. newInstance stores statsMode
 * and level in the arguments, and onCreate reads them back. onCreateView binds the views, relabels
 * them when the level is -1, and fills them once through updateStats. Tapping the card asks the
 * host BaseGameActivity, which onAttach requires, to show the leaderboard for the level.
 */
package com.obbetec.wordflow.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetec.wordflow.R;
import com.obbetec.wordflow.common.BaseGameActivity;
import com.obbetec.wordflow.data.GameStat;
import com.obbetec.wordflow.solver.GameStateManager;

public class StatisticsFragment extends Fragment {
    /**
     * Read from the arguments; 0 when none were given, and -1 selects the high-score layout.
     */
    private int level;
    private int statsMode;
    private TextView playedText;
    private TextView completedText;
    private TextView minText;
    private TextView avgText;
    private TextView maxText;

    private TextView completedLabel;
    private TextView minLabel;
    private TextView maxLabel;

    /**
     * Filled or hollow, according to the rating computed in updateStats.
     */
    private ImageView leftStar;
    private ImageView middleStar;
    private ImageView rightStar;

    private BaseGameActivity activity;

    public StatisticsFragment() {
        Log.i("StatisticsFragment", "Constructor");
    }

    /**
     * Needs the views bound in onCreateView and runs only from there, so the card shows the stats
     * as of view creation.
     */
    private void updateStats () {
        GameStat gs = GameStateManager.getInstance().getGameStat(level);
        playedText.setText(Integer.toString(gs.getPlayedCount()));
        // Times are in milliseconds; integer division gives whole seconds for formatElapsedTime,
        // so 83500 ms becomes 83 s and shows as "01:23".
        minText.setText(DateUtils.formatElapsedTime(gs.getMinTime()/1000));
        avgText.setText(DateUtils.formatElapsedTime(gs.getAvgTime()/1000));
        maxText.setText(DateUtils.formatElapsedTime(gs.getMaxTime()/1000));


        // For level -1 the completed field shows getHighScore() as the score. The stars are left
        // untouched because onCreateView hides their row.
        if (level == -1) {
            int score = GameStateManager.getInstance().getHighScore();
            completedText.setText(Integer.toString(score));
        } else {
            int count = gs.getCompletedCount();
            completedText.setText(Integer.toString(count));
            // Stays 0 when no game was completed, so all three stars are hollow; otherwise
            // starRating compares the best time with parTime_array[level].
            int stars = 0;
            if (count > 0) {
                int parTime = getResources().getIntArray(R.array.parTime_array)[level];
                stars = FinishGameActivity.starRating(gs.getMinTime(), (double) parTime);
            }
            // Each star fills once the rating reaches its place; a rating of 2 fills the left and
            // middle stars and leaves the right one hollow.
            if (stars >= 1)
                leftStar.setImageResource(R.mipmap.ic_img_star);
            else
                leftStar.setImageResource(R.mipmap.ic_img_star_hollowgray);
            if (stars >= 2)
                middleStar.setImageResource(R.mipmap.ic_img_star);
            else
                middleStar.setImageResource(R.mipmap.ic_img_star_hollowgray);
            if (stars >= 3)
                rightStar.setImageResource(R.mipmap.ic_img_star);
            else
                rightStar.setImageResource(R.mipmap.ic_img_star_hollowgray);
        }

    }

    /**
     * Both values go into the argument bundle and are read back in onCreate(Bundle).
     */
    public static StatisticsFragment newInstance(int statsMode, int level) {
        StatisticsFragment fragment = new StatisticsFragment();
        Bundle args = new Bundle();
        args.putInt("statsMode", statsMode);
        args.putInt("level", level);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("StatisticsFragment", "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_statistics, container, false);

        playedText = ((TextView)rootView.findViewById(R.id.playedText));
        completedText = ((TextView)rootView.findViewById(R.id.completedText));
        minText = ((TextView)rootView.findViewById(R.id.minText));
        avgText = ((TextView)rootView.findViewById(R.id.avgText));
        maxText = ((TextView)rootView.findViewById(R.id.maxText));

        completedLabel = ((TextView)rootView.findViewById(R.id.completedLabel));
        minLabel = ((TextView)rootView.findViewById(R.id.minLabel));
        maxLabel = ((TextView)rootView.findViewById(R.id.maxLabel));

        leftStar = ((ImageView)rootView.findViewById(R.id.leftStar));
        middleStar = ((ImageView)rootView.findViewById(R.id.middleStar));
        rightStar = ((ImageView)rootView.findViewById(R.id.rightStar));

        // For level -1 the star row is removed and the labels switch to high score, shortest and
        // longest.
        if (level == -1) {
            rootView.findViewById(R.id.starRow).setVisibility(View.GONE);
            completedLabel.setText(R.string.stats_highScore);
            minLabel.setText(R.string.stats_shortest);
            maxLabel.setText(R.string.stats_longest);
        }

        // The whole card is clickable, not just its texts.
        rootView.setClickable(true);
        rootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.displayLeaderboard(level);
                    }
                }
        );

        updateStats();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing for any other host keeps activity set for the click handler.
        if (context instanceof BaseGameActivity)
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
            // Without arguments both fields keep their default of 0.
            level = args.getInt("level");
            statsMode = args.getInt("statsMode");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to the activity.
        activity = null;
    }
}
