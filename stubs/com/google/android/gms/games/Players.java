// Stand-in for Google Play Games services: Players (Games.Players); the current player is the
// local user of this machine.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    Players() {}

    public Player getCurrentPlayer(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient must be connected.");
        return new Player(System.getProperty("user.name", "Player"));
    }
}
