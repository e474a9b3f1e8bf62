// Stand-in for Google Play Games services: Player, as returned by Players.getCurrentPlayer.
package com.google.android.gms.games;

public final class Player {
    private final String displayName;

    Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** A local player has no icon. */
    public String getIconImageUrl() {
        return null;
    }
}
