// Stand-in for Google Play Games services: Leaderboards (Games.Leaderboards). Keeps the player's
// best score per leaderboard in SharedPreferences ("games.leaderboards").
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Leaderboards {
    public Leaderboards() {}

    private static SharedPreferences scores(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient must be connected.");
        return client.getContext().getSharedPreferences("games.leaderboards", Context.MODE_PRIVATE);
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        SharedPreferences p = scores(client);
        if (!p.contains(leaderboardId) || score > p.getLong(leaderboardId, 0))
            p.edit().putLong(leaderboardId, score).apply();
    }

    /** An intent for a leaderboard screen, carrying the id and the best score if any. */
    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        SharedPreferences p = scores(client);
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId);
        if (p.contains(leaderboardId))
            intent.putExtra("score", p.getLong(leaderboardId, 0));
        return intent;
    }
}
