package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

/**
 * Stand-in for Google Play services' API client; the services themselves are a host program
 * this machine lacks. connect() is an interactive sign-in: it always succeeds, connects and then
 * calls the connected callback on the main thread. blockingConnect() connects at once, but fails
 * while the player is signed out (Games.signOut).
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void handleConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    private final ConnectionCallbacks callbacks;
    private boolean connected;

    private GoogleApiClient(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Connects, then tells the callbacks on the main thread. */
    public void connect() {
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

    public ConnectionResult blockingConnect() {
        if (Games.signedOut) {
            return new ConnectionResult(4);
        }
        connected = true;
        return new ConnectionResult(0);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connecting is never left pending here. */
    public boolean isConnecting() {
        return false;
    }

    public void disconnect() {
        connected = false;
    }

    public static class Builder {
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener failureListener) {
            return this;
        }

        /** The view that sign-in popups attach to. */
        public Builder setViewForPopups(View view) {
            return this;
        }

        public Builder addScope(String scope) {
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
