package com.obbetec.wordflow.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetec.wordflow.R;
import com.obbetec.wordflow.common.BaseGameActivity;

public class FinishGameActivity extends BaseGameActivity {
    private int playMode;
    private int arcadeScore;
    private long elapsedTime;
    private int level;
    private Bundle gameState;

    /**
     * Ratio of elapsed to par time: up to 0.75 gives 3 stars, up to 0.9 gives 2, up to 1.0 gives
     * 1, and slower gives 0. For example, 60000 over a par of 100000 is 0.6, which gives 3 stars.
     * A par of 0 gives 0 stars, because the ratio is infinite or NaN and every comparison fails.
     */
    public static int starRating (double elapsedTime, double parTime) {
        double ratio = elapsedTime/parTime;
        return ratio <= 0.75 ? 3 : ratio <= 0.9 ? 2 : ratio <= 1.0 ? 1 : 0;
    }

    /**
     * Par time for arcade round index. Two consecutive rounds share one arcadeLevel_array entry
     * (index / 2, the last one past the end), and each round gets half that level's par time.
     */
    private double arcadeParTime(int index) {
        int[] levels = getResources().getIntArray(R.array.arcadeLevel_array);
        int arcadeLevel =  levels[Math.min(index / 2, levels.length - 1)];
        return getResources().getIntArray(R.array.parTime_array)[arcadeLevel] / 2.0;
    }

    /**
     * Sum of the per-round arcade par times for rounds 0 to count-1. A count of 0 gives 0, so
     * starRating returns 0 stars.
     */
    private double cumulativeParTime(int count) {
        double total = 0;
        for (int index = 0; index < count; index++) {
            total += arcadeParTime(index);
        }
        return total;
    }

    /**
     * Clears the task so the main screen is the only activity left and back cannot return to the
     * finished game.
     */
    private void returnToMainMenu() {
        Intent i = new Intent(FinishGameActivity.this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Only classic mode (0) passes its level; every other mode restarts from level 0.
     */
    private void onNextGame() {
        getBilling().startGameWithAd(playMode, playMode == 0 ? level : 0, this);
    }

    @Override
    public void onBackPressed() {
        returnToMainMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("FinishGameActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_game);

        
        // A restored bundle means this screen was recreated. Results below are recorded only when
        // savedInstanceState is null, so they are not applied twice.
        gameState = null;
        if (savedInstanceState != null) {
            gameState = savedInstanceState.getBundle("gameState");
        }
        else {
            Intent i = getIntent();
            gameState = i.getBundleExtra("gameState");
        }
        playMode = gameState.getInt("playMode");
        level = gameState.getInt("level");
        long seed = gameState.getLong("seed", 0);
        elapsedTime = gameState.getLong("elapsed", 0);
        int foundWordsCount = gameState.getInt("foundWordsCount");

        final TextView headingText = (TextView) findViewById(R.id.headingText);
        TextView elapsedText = (TextView) findViewById(R.id.elapsedText);
        final TextView letterCountText = (TextView) findViewById(R.id.letterCountValue);
        final TextView levelBonusText = (TextView) findViewById(R.id.levelBonusValueText);
        final TextView starBonusText = (TextView) findViewById(R.id.starBonusValueText);
        final TextView hiddenWordBonusText = (TextView) findViewById(R.id.hiddenWordBonusValueText);
        final TextView totalBonusText = (TextView) findViewById(R.id.totalBonusValueText);
        final ImageView[] fullStars = {(ImageView)findViewById(R.id.leftFullStar), (ImageView)findViewById(R.id.middleFullStar), (ImageView)findViewById(R.id.rightFullStar)};
        final ImageView[] blankStars =   {(ImageView)findViewById(R.id.leftBlankStar), (ImageView)findViewById(R.id.middleBlankStar), (ImageView)findViewById(R.id.rightBlankStar)};

        int usedLetters = gameState.getInt("usedLetters", 0);
        int starCount, timeBonus, starBonus;

        if (playMode == 0) {
            double parTime = getResources().getIntArray(R.array.parTime_array)[level];
            starCount = starRating(elapsedTime, parTime);
            // Par time is in milliseconds, as is elapsedTime. A par of 120000 gives 10 + 48 = 58
            // points, and 29 per star. starBonus is at least 5 here, so the star animation never
            // divides by zero.
            timeBonus = 10 + (int) (parTime/2500);
            starBonus = timeBonus / 2;

            long minTime;

            // The previous best is read before recordResult stores this game's time. It is kept
            // under "min" so a recreated screen shows the same heading.
            if (savedInstanceState == null) {
                minTime = getBilling().getGameStat(level).getMinTime();
                // 0 means the level has no recorded time, so any finish counts as a new best.
                if (minTime == 0) {
                    minTime = Integer.MAX_VALUE;
                }
                gameState.putLong("min", minTime);

                unlockAchievement(R.string.achievement_played_classic);
                getBilling().recordResult(level, seed, elapsedTime);
                int difficultyCount = getResources().getStringArray(R.array.difficulty_array).length;
                int gridSizeCount = getResources().getStringArray(R.array.gridSizeName_array).length;
                boolean hasAllPerfect = true;
                SparseIntArray levelsCompleted = new SparseIntArray();
                // Level index is gridSize * difficultyCount + difficulty, so i / difficultyCount
                // is the grid size. Perfect requires every level to have a best time at or under
                // its par.
                for (int i=0;i<difficultyCount * gridSizeCount; i++){
                    long t = getBilling().getGameStat(i).getMinTime();
                    if (t > 0) {
                        if (t > getResources().getIntArray(R.array.parTime_array)[i])
                            hasAllPerfect = false;
                        int size = i / difficultyCount;
                        levelsCompleted.put(size, levelsCompleted.get(size, 0) + 1);
                    }
                    else
                        hasAllPerfect = false;
                }
                if (hasAllPerfect) {
                    unlockAchievement(R.string.achievement_perfect_score);
                }
                for (int i=0;i<gridSizeCount; i++){
                    // The count is 0 when no level of that size was completed, and the achievement
                    // needs every difficulty of the size.
                    if (levelsCompleted.get(i) == difficultyCount) {
                        unlockAchievement(getResources().getStringArray(R.array.sizeAchievement_array)[i]);
                    }
                }
            }
            else
                minTime  = gameState.getLong("min", Long.MAX_VALUE);
            if (elapsedTime < minTime) {
                headingText.setText(R.string.new_best_time);
            }
            else {
                headingText.setText(R.string.congratulations);
            }
            // formatElapsedTime takes seconds, so the milliseconds are divided by 1000.
            elapsedText.setText(DateUtils.formatElapsedTime(elapsedTime/1000));

            StatisticsFragment f = StatisticsFragment.newInstance(0, level);
            // A recreated screen gets its fragment back from the fragment manager.
            if (savedInstanceState == null)
                getSupportFragmentManager().beginTransaction().add(R.id.statisticsFragment, f).commit();
            Log.i("FinishGameDialog", "Created Fragment");
        }
        else { // Arcade
            arcadeScore = gameState.getInt("arcadeScore", 0);
            double parTime = cumulativeParTime(level);
            starCount = starRating(elapsedTime, parTime);
            timeBonus = (int) (parTime/9000);
            // Never below 1, because the star animation divides by this step.
            starBonus = timeBonus > 2 ? timeBonus / 2 : 1;
            int highScore;

            if (savedInstanceState == null) {
                // Read and saved before setHighScore and recordResult run, so the comparison below
                // uses the value from before this game.
                highScore = getBilling().getHighScore();
                gameState.putInt("highScore", highScore);
                unlockAchievement(R.string.achievement_played_arcade);
                // The thresholds are cumulative: reaching a high level also shows every lower
                // arcade achievement.
                if (level >= 24)
                    unlockAchievement(R.string.achievement_arcade_25);
                if (level >= 49)
                    unlockAchievement(R.string.achievement_arcade_50);
                if (level >= 74)
                    unlockAchievement(R.string.achievement_arcade_75);
                if (level >= 99)
                    unlockAchievement(R.string.achievement_arcade_100);
                getBilling().setHighScore(arcadeScore);
                getBilling().recordResult(-1, seed, elapsedTime);
            }
            else {
                highScore = gameState.getInt("highScore");
            }

            if (arcadeScore > highScore) {
                headingText.setText(R.string.new_high_score);
            }
            else {
                headingText.setText(R.string.game_over);
            }
            elapsedText.setText("Score " + Integer.toString(arcadeScore) + " - " + DateUtils.formatElapsedTime(elapsedTime/1000));

            StatisticsFragment f = StatisticsFragment.newInstance(0, -1);
            if (savedInstanceState == null)
                getSupportFragmentManager().beginTransaction().add(R.id.statisticsFragment, f).commit();
            Log.i("FinishGameDialog", "Created Fragment");
        }
        // 10 points per found word. Example: 58 + 3 * 29 + 2 * 10 = 165.
        int hiddenWordBonus = foundWordsCount * 10;

        int newLevelBonus = starCount * starBonus + timeBonus + hiddenWordBonus;
        
        final int oldLettersCount;
        // These calls run once per finished game. oldLettersCount is read after spendCoins and
        // before addCoins, and is saved so recreation shows the same starting count without
        // re-applying the calls.
        if (savedInstanceState == null) {
            getBilling().spendCoins(usedLetters);
            oldLettersCount = getBilling().getCoins();
            getBilling().addCoins(newLevelBonus);
            getBilling().addBonusCount(foundWordsCount);
            int hiddenWords = getBilling().getBonusCount();
            if (hiddenWords >= 25)
                unlockAchievement(R.string.achievement_hidden_25);
            if (hiddenWords>= 50)
                unlockAchievement(R.string.achievement_hidden_50);
            if (hiddenWords>= 75)
                unlockAchievement(R.string.achievement_hidden_75);
            if (hiddenWords>= 100)
                unlockAchievement(R.string.achievement_hidden_100);
            // Saved after all the updates above.
            getBilling().saveGameData(FinishGameActivity.this, null);
            gameState.putInt("oldLettersCount", oldLettersCount);
        }
        else {
            oldLettersCount = gameState.getInt("oldLettersCount");
        }
        letterCountText.setText(Integer.toString(oldLettersCount));
        final Button nextGameButton = (Button) findViewById(R.id.nextGameButton);
        nextGameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onNextGame();
            }
        });

        final Button finishButton = (Button) findViewById(R.id.finishButton);
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                returnToMainMenu();
            }
        });

        // Final copies so the listeners can use them.
        final int stars = starCount;
        final int step = starBonus;
        // The counter runs from 0 to the full star bonus, taking 750 ms per star. With 0 stars its
        // duration is 0.
        ValueAnimator starAnimation = ValueAnimator.ofInt(0, starCount * starBonus);
        starAnimation.setDuration(starCount * 750);  // 750 milliseconds
        starAnimation.setStartDelay(250);
        starAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // The star shown is value / step + 1, capped at stars. With step 29 and 3 stars,
                // values 0, 29 and 58 reach stars 1, 2 and 3. With 0 stars the index stays 0 and
                // no star appears.
                int index = value / step;
                if ((value % step >= 0)  && (index < stars)) index++;
                if (index > 0) {
                    ImageView iv = fullStars[index - 1];
                    // Many updates land on the same star; this check makes each star appear and
                    // bounce only once.
                    if (iv.getVisibility()!= View.VISIBLE) {
                        blankStars[index-1].setVisibility(View.INVISIBLE);
                        iv.setVisibility(View.VISIBLE);
                        iv.setScaleX(0);
                        iv.setScaleY(0);
                        iv.animate().setInterpolator(new BounceInterpolator()).setDuration(375).scaleY(1).scaleX(1).start();
                    }
                }
                starBonusText.setText(value.toString());
                totalBonusText.setText(Integer.toString(value));
            }
        });

        ValueAnimator timeAnimation = ValueAnimator.ofInt(0, timeBonus);
        timeAnimation.setDuration(750);  // 750 milliseconds
        timeAnimation.setStartDelay(250);
        timeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                levelBonusText.setText(value.toString());
                // The total adds the star stage's final value, which has already finished because
                // the stages play in sequence.
                totalBonusText.setText(Integer.toString(value + (stars * step)));
            }
        });

        ValueAnimator wordAnimation = ValueAnimator.ofInt(0, hiddenWordBonus);
        wordAnimation.setDuration(750);  // 750 milliseconds
        wordAnimation.setStartDelay(250);
        wordAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                hiddenWordBonusText.setText(value.toString());
                totalBonusText.setText(Integer.toString(value + (stars * step) + timeBonus));
            }
        });

        ValueAnimator totalAnimation = ValueAnimator.ofInt(0, newLevelBonus);
        totalAnimation.setDuration(750);  // 750 milliseconds
        totalAnimation.setStartDelay(250);
        totalAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The letter count climbs from its old value by the full level bonus.
                Integer value = oldLettersCount + (Integer) animation.getAnimatedValue();
                letterCountText.setText(Integer.toString(value));
            }
        });
        
        totalAnimation.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Both buttons are enabled only after the last stage ends.
                nextGameButton.setEnabled(true);
                finishButton.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        // The stages play one after another because each total display assumes the earlier ones
        // are done.
        animatorSet.playSequentially(starAnimation, timeAnimation, wordAnimation, totalAnimation);
        animatorSet.start();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // gameState includes min, highScore and oldLettersCount, so a recreated screen redisplays
        // rather than records.
        savedInstanceState.putBundle("gameState", gameState);
    }
}
