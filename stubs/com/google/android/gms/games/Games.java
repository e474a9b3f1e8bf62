// Stand-in for Google Play Games services: Games entry point (API, scope, Players, Snapshots,
// Leaderboards, signOut), all served locally.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Players Players = new Players();
    public static final Snapshots Snapshots = new Snapshots();
    public static final Leaderboards Leaderboards = new Leaderboards();

    private Games() {}

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient must be connected.");
        return new PendingResult<>(new Status(0));
    }
}
