/*
 * At application start, initializes the game state manager, but only when GameStateManager reports
 * that this context supports it.
 */
package com.obbetec.wordflow.data;

import android.app.Application;

import com.obbetec.wordflow.solver.GameStateManager;

public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (GameStateManager.isSupported(this)) {
            GameStateManager.init(this);
        }
    }
}
