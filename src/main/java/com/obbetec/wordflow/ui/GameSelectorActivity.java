package com.obbetec.wordflow.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obbetec.wordflow.R;
import com.obbetec.wordflow.common.BaseGameActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GameSelectorActivity extends BaseGameActivity {
    private ViewPager levelPager;
    private Button easyButton;
    private Button mediumButton;
    private Button hardButton;
    private TextView gridSizeText;
    private ImageButton downLevelButton;
    private ImageButton upLevelButton;
    private int level;

    /**
     * One page per level: difficulty count times grid size count.
     */
    private class LevelPagerAdapter extends FragmentStatePagerAdapter {
        LevelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return GameSelectorPanel.newInstance(position);
        }

        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.difficulty_array).length * getResources().getStringArray(R.array.gridSizeName_array).length;
        }
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int difficultyCount = getResources().getStringArray(R.array.difficulty_array).length;
            // getGridSize returns level / difficultyCount, and getDifficulty returns
            // level % difficultyCount.
            int gridSize = getGridSize();
            int difficulty = getDifficulty();
            switch (view.getId()) {
                // grid size buttons
                case R.id.upLevelButton:
                    // Grid size stays within 0 to 4, the same bounds updateSelection uses for the
                    // arrow buttons.
                    gridSize = gridSize < 4 ? gridSize + 1 : gridSize;
                    break;
                case R.id.downLevelButton:
                    gridSize = gridSize > 0 ? gridSize - 1 : gridSize;
                    break;
                // difficulty buttons
                case R.id.easyButton:
                    difficulty = 0;
                    break;
                case R.id.mediumButton:
                    difficulty = 1;
                    break;
                case R.id.hardButton:
                    difficulty = 2;
                    break;
            }
            // Example with three difficulties: grid size 2 and medium gives level 2 * 3 + 1 = 7.
            level = gridSize * difficultyCount + difficulty;
            updateSelection(difficulty, gridSize);
            // The smooth scroll also triggers the page listener, which sets level again to the
            // same value.
            levelPager.setCurrentItem(level, true);
        }
    };

    /**
     * selected is the difficulty (0 to 2), and gridSize indexes gridSizeName_array.
     */
    private void updateSelection(int selected, int gridSize) {
        int colorSelected = ContextCompat.getColor(this, R.color.colorAccent);
        int colorDefault = ContextCompat.getColor(this, R.color.colorBackground);
        easyButton.setBackgroundColor(selected == 0 ? colorSelected : colorDefault);
        mediumButton.setBackgroundColor(selected == 1 ? colorSelected : colorDefault);
        hardButton.setBackgroundColor(selected == 2 ? colorSelected : colorDefault);
        gridSizeText.setText(getResources().getStringArray(R.array.gridSizeName_array)[gridSize]);
        downLevelButton.setVisibility(gridSize > 0 ? View.VISIBLE : View.INVISIBLE);
        upLevelButton.setVisibility(gridSize < 4 ? View.VISIBLE : View.INVISIBLE);
    }

    private int getGridSize() {
        return level / getResources().getStringArray(R.array.difficulty_array).length;
    }

    private int getDifficulty() {
        return level % getResources().getStringArray(R.array.difficulty_array).length;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_selector);
        Bundle savedBundle = savedInstanceState;
        if (savedBundle == null) {
            savedBundle = getIntent().getExtras();
        }
        // Saved state takes priority over the intent. A missing "level" key reads as 0.
        if (savedBundle != null) {
            level = savedBundle.getInt("level");
        }
        // Instantiate a ViewPager and a PagerAdapter.
        levelPager = (ViewPager) findViewById(R.id.viewpager);
        levelPager.setAdapter(new LevelPagerAdapter(getSupportFragmentManager()));
        levelPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping changes the level directly; difficulty and grid size are derived from
                // it.
                level = position;
                updateSelection(getDifficulty(), getGridSize());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        easyButton = (Button) findViewById(R.id.easyButton);
        mediumButton = (Button) findViewById(R.id.mediumButton);
        hardButton = (Button) findViewById(R.id.hardButton);
        gridSizeText = (TextView) findViewById(R.id.textGridSize);
        downLevelButton = (ImageButton) findViewById(R.id.downLevelButton);
        upLevelButton = (ImageButton) findViewById(R.id.upLevelButton);
        easyButton.setOnClickListener(buttonClickListener);
        mediumButton.setOnClickListener(buttonClickListener);
        hardButton.setOnClickListener(buttonClickListener);
        downLevelButton.setOnClickListener(buttonClickListener);
        upLevelButton.setOnClickListener(buttonClickListener);
        // Opens at the chosen level, then highlights its difficulty and size.
        levelPager.setCurrentItem(level, true);
        updateSelection(getDifficulty(), getGridSize());
    }

}
