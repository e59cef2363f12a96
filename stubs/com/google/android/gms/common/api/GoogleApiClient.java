package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.a_2;
import com.google.android.gms.games.Games;

/**
 * Stand-in for Google Play services' API client; the services themselves are a host program
 * this machine lacks. b() is an interactive sign-in: it always succeeds, connects and then calls
 * the connected callback on the main thread. blockingConnect() connects at once, but fails while
 * the player is signed out (Games.b).
 */
public class GoogleApiClient {

    /** Connection callbacks. */
    public interface b {
        void handleConnected(Bundle connectionHint);

        void d(int cause);
    }

    /** Connection failure listener. */
    public interface c {
        void a(a_2 connectionResult);
    }

    private final b callbacks;
    private boolean connected;

    private GoogleApiClient(b callbacks) {
        this.callbacks = callbacks;
    }

    /** Connects, then tells the callbacks on the main thread. */
    public void b() {
        Games.signedOut = false;
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected && callbacks != null) {
                    callbacks.handleConnected(null);
                }
            }
        });
    }

    public a_2 blockingConnect() {
        if (Games.signedOut) {
            return new a_2(4);
        }
        connected = true;
        return new a_2(0);
    }

    /** Is connected. */
    public boolean e() {
        return connected;
    }

    /** Is connecting: connecting is never left pending here. */
    public boolean f() {
        return false;
    }

    /** Disconnects. */
    public void d() {
        connected = false;
    }

    public static class Builder {
        private b callbacks;

        public Builder(Context context) {
        }

        public Builder a(b callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder a(c failureListener) {
            return this;
        }

        /** The view that sign-in popups attach to. */
        public Builder a(View view) {
            return this;
        }

        /** Requests a scope. */
        public Builder a(String scope) {
            return this;
        }

        public Builder addApi(String api) {
            return this;
        }

        public Builder addApi(String api, Games.GamesOptions options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }
}
