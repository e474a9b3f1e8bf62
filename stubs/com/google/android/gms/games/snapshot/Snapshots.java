// Stand-in for Google Play Games services: Snapshots (Games.Snapshots), saved games kept as files
// named by snapshot name in <app files dir>/snapshots; I/O runs on the calling thread.
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class Snapshots {
    private static final int STATUS_FAILED = 8;
    private static final int STATUS_NOT_FOUND = 4000;

    public static final class OpenSnapshotResult implements Result {
        private final Status status;
        private final Snapshot snapshot;

        OpenSnapshotResult(int statusCode, Snapshot snapshot) {
            this.status = new Status(statusCode);
            this.snapshot = snapshot;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }
    }

    public static final class CommitSnapshotResult implements Result {
        private final Status status;

        CommitSnapshotResult(int statusCode) {
            this.status = new Status(statusCode);
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public Snapshots() {}

    /** Null for a name that is not a plain file name. */
    private static File file(GoogleApiClient client, String name) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient must be connected.");
        if (name == null || !name.matches("[A-Za-z0-9._~-]{1,100}") || name.matches("\\.+"))
            return null;
        return new File(new File(client.getContext().getFilesDir(), "snapshots"), name);
    }

    /** An intent for a saved-games picker; nothing here handles it. */
    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton,
            boolean allowDelete, int maxSnapshots) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient must be connected.");
        return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots);
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        File f = file(client, name);
        if (f == null)
            return new PendingResult<>(new OpenSnapshotResult(STATUS_FAILED, null));
        SnapshotMetadata meta = new SnapshotMetadata(name);
        byte[] data = new byte[0];
        if (f.exists()) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(f.toPath())))) {
                meta.description = in.readUTF();
                meta.playedTime = in.readLong();
                meta.progressValue = in.readLong();
                data = new byte[in.available()];
                in.readFully(data);
            } catch (IOException e) {
                return new PendingResult<>(new OpenSnapshotResult(STATUS_FAILED, null));
            }
        } else if (!createIfNotFound) {
            return new PendingResult<>(new OpenSnapshotResult(STATUS_NOT_FOUND, null));
        }
        return new PendingResult<>(new OpenSnapshotResult(0, new Snapshot(meta, data)));
    }

    /** Only this device writes the files, so there is never a conflict to resolve. */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound,
            int conflictPolicy) {
        return open(client, name, createIfNotFound);
    }

    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        SnapshotMetadata meta = snapshot.getMetadata();
        File f = file(client, meta.getUniqueName());
        byte[] data = snapshot.getSnapshotContents().close();
        if (data == null)
            return new PendingResult<>(new CommitSnapshotResult(STATUS_FAILED));
        if (change.description != null)
            meta.description = change.description;
        if (change.playedTimeMillis != null)
            meta.playedTime = change.playedTimeMillis;
        if (change.progressValue != null)
            meta.progressValue = change.progressValue;
        f.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeUTF(meta.description);
            out.writeLong(meta.playedTime);
            out.writeLong(meta.progressValue);
            out.write(data);
        } catch (IOException e) {
            return new PendingResult<>(new CommitSnapshotResult(STATUS_FAILED));
        }
        return new PendingResult<>(new CommitSnapshotResult(0));
    }

    /** Closes the snapshot without writing it. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        snapshot.getSnapshotContents().close();
    }
}
