// Stand-in for Google Play Games services: SnapshotMetadataChange, the metadata fields to update
// on commit (unset fields stay as they were).
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    final String description;
    final Long playedTimeMillis;
    final Long progressValue;

    private SnapshotMetadataChange(String description, Long playedTimeMillis, Long progressValue) {
        this.description = description;
        this.playedTimeMillis = playedTimeMillis;
        this.progressValue = progressValue;
    }

    public static final class Builder {
        private String description;
        private Long playedTimeMillis;
        private Long progressValue;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public Builder setProgressValue(long progressValue) {
            this.progressValue = progressValue;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description, playedTimeMillis, progressValue);
        }
    }
}
