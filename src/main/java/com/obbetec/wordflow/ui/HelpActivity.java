package com.obbetec.wordflow.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.obbetec.wordflow.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HelpActivity extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        TextView hint = (TextView) findViewById(R.id.hintHelp);
        // Each help text formats one action's cost into its string: 1 for hints, 2 for validate, 4
        // for letter lift, 0 for stopwatch.
        hint.setText(String.format(getString(R.string.hints_help), GameActivity.actionCosts[1]));
        TextView solve = (TextView) findViewById(R.id.solveHelp);
        solve.setText(String.format(getString(R.string.validate_help), GameActivity.actionCosts[2]));
        TextView lift = (TextView) findViewById(R.id.liftHelp);
        lift.setText(String.format(getString(R.string.letterlift_help), GameActivity.actionCosts[4]));
        TextView stopwatch = (TextView) findViewById(R.id.stopwatchHelp);
        stopwatch.setText(String.format(getString(R.string.stopwatch_help), GameActivity.actionCosts[0]));
    }
}
