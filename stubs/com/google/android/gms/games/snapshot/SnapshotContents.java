// Stand-in for Google Play Games services: SnapshotContents, the bytes of an open snapshot;
// unusable once the snapshot is committed and closed.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] data;
    private boolean closed;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public byte[] readFully() throws IOException {
        if (closed)
            throw new IOException("Snapshot contents are closed.");
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        if (closed)
            return false;
        data = content.clone();
        return true;
    }

    /** Closes the contents and returns their final bytes, or null if already closed. */
    byte[] close() {
        if (closed)
            return null;
        closed = true;
        return data;
    }
}
