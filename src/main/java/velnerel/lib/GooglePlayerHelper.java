/*
 * Wraps a Google Play Games client, which also asks for Drive app-folder access, to handle
 * sign-in, sign-out, cloud save snapshots and leaderboards. The constructor builds the client with
 * a connection listener and a failure listener. signIn connects the client; on success the player
 * name is stored and the avatar is fetched in the background. On failure, a resolution screen may
 * open, and its outcome comes back through handleActivityResult. A "signed" flag in shared
 * preferences records whether the user last signed in or out, and doAutoSignIn reads it. Snapshot
 * loads and saves run as AsyncTasks that block on await and pass results to SaveFile in
 * onPostExecute.
 */
package velnerel.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Random;

import velnerel.game.billing.InAppVerify;

public class GooglePlayerHelper {
	Context mContext;
	// play service
	private static final String STATE_RESOLVING_ERROR = "resolving_error";
	/**
	 * Request codes passed to startResolutionForResult and startActivityForResult;
	 * handleActivityResult matches incoming results against them.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 10003;
	private static final int RC_SAVED_GAMES = 9009;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * True while a resolution screen is pending; while set, further connection failures are not
	 * resolved again.
	 */
	private boolean mResolvingError;

	public String strGoogleName;
	public Bitmap bmpUserIcon;

	/**
	 * Set by signIn and called once the avatar download finishes, on the AsyncTask worker thread
	 * rather than the UI thread.
	 */
	SimpleCallBack cbOnSignIn;
	SimpleCallBack cbOnSignOut;
	SimpleCallBack cbOnLoaded;

	/**
	 * Snapshot that loadFromSnapshot opens; changed when the user picks or creates a save in the
	 * snapshot picker.
	 */
	String mCurrentSaveName = "DefaultSnapshot";
	private byte[] mSaveGameData;
	private ImageView iCloud;
	private String TAG = "GooglePlayerHelper";

	GooglePlayerHelper(Context context, Bundle savedInstanceState) {
		mContext = context;
		// Restores the pending-resolution state from the saved bundle; it is false when there is
		// no bundle.
		mResolvingError = ((savedInstanceState != null) && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false));
		mGoogleApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(cbConnection)
				.addOnConnectionFailedListener(cbConnectionFail).addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER).build();
	}

	/**
	 * Reconnects only if the user has not signed out. Otherwise it reports false at once, so
	 * cbOnConnected must be non-null on that path.
	 */
	public void doAutoSignIn(final SimpleCallBack cbOnConnected) {
		if (this.hasSigned())
			signIn(cbOnConnected);
		else
			cbOnConnected.onResult(false);
	}

	public boolean hasSigned() {
		// The default is true, so with no stored flag, auto sign-in tries to connect.
		return mContext.getSharedPreferences("gpgs.info", 0).getBoolean("signed", true);
	}

	void setSigned(boolean b) {
		SharedPreferences preference = mContext.getSharedPreferences("gpgs.info", 0);
		preference.edit().putBoolean("signed", b).apply();
	}

	public boolean isConnected() {
		return mGoogleApiClient.isConnected();
	}

	private GoogleApiClient.ConnectionCallbacks cbConnection = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle connectionHint) {
			setSigned(true);
			strGoogleName = Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName();

			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					try {
						java.net.URL thumbnail_url = new java.net.URL(Games.Players.getCurrentPlayer(mGoogleApiClient)
								.getIconImageUrl());
						// The stream is closed by try-with-resources. Any failure is only logged
						// and leaves bmpUserIcon unchanged, and sign-in is still reported as
						// successful.
						try (java.io.InputStream in = thumbnail_url.openConnection().getInputStream()) {
							bmpUserIcon = BitmapFactory.decodeStream(in);
						}
					} catch (Exception e) {
						Log.d("GPGS", e.toString());
					}
					if (cbOnSignIn != null)
						cbOnSignIn.onResult(true);
					return 0;
				}
			};
			task.execute();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// After a suspension, the client tries to connect again straight away.
			mGoogleApiClient.connect();
		}
	};

	void onConnected(boolean connected) {
	}

	private GoogleApiClient.OnConnectionFailedListener cbConnectionFail = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// A second failure during a pending resolution goes to the empty onConnected(false)
			// hook instead of opening another resolution screen.
			if (mResolvingError) {
				onConnected(false);
				return;
			}
			if (result.hasResolution()) {
				try {
					mResolvingError = true;
					// mContext must be an Activity here; the result arrives in
					// handleActivityResult under REQUEST_RESOLVE_ERROR.
					result.startResolutionForResult((Activity) mContext, REQUEST_RESOLVE_ERROR);
				} catch (IntentSender.SendIntentException e) {
					// If the resolution intent cannot be sent, the flag is cleared and the
					// connection is retried.
					mResolvingError = false;
					mGoogleApiClient.connect();
				}
			} else {
				InAppVerify.showMessageDialog("Google Service is not available.\n(Error Code="
						+ result.getErrorCode() + ")");
				mResolvingError = false;
			}
		}
	};

	public void saveDefault() {
		// Uploads only when all local save files exist. A cloud copy further along is kept, and
		// ours goes under another name.
		if (SaveFile.isAllFileExist())
			this.saveSavedGame("DefaultSnapshot", false);
	}

	public void signIn(SimpleCallBack cbOnSignIn) {
		this.cbOnSignIn = cbOnSignIn;
		// The flag is set before connecting, so doAutoSignIn tries again next time even if this
		// attempt fails.
		setSigned(true);
		if (!mGoogleApiClient.isConnected()) {
			// connect is posted to the UI thread of the shared activity.
			ArmActivity.theActivity.runOnUiThread(new Runnable() {
				public void run() {
					mGoogleApiClient.connect();
				}
			});
		} else {
			if (cbOnSignIn != null)
				cbOnSignIn.onResult(true);
		}
	}
	
	public void signOut(SimpleCallBack cbOnSignOut) {
		this.cbOnSignOut = cbOnSignOut;
		// The flag is cleared first, so auto sign-in stays off even when the client is not
		// connected and the method returns early.
		setSigned(false);
		if (!mGoogleApiClient.isConnected())
			return;

		InAppVerify.showWait(true);
		ResultCallback<Result> cbSignOutResult = new ResultCallback<Result>() {
			@Override
			public void onResult(Result status) {
				InAppVerify.showWait(false);
				// If sign-out fails, the client stays connected and cbOnSignOut is not called; the
				// wait indicator is hidden in both cases.
				if (status.getStatus().isSuccess()) {
					mGoogleApiClient.disconnect();
					if (cbOnSignOut != null)
						cbOnSignOut.onResult(true);
				}
			}
		};
		// The avatar is recycled before the sign-out result arrives, so readers must expect null.
		if (bmpUserIcon != null) {
			bmpUserIcon.recycle();
			bmpUserIcon = null;
		}
		try {
			Games.signOut(mGoogleApiClient).setResultCallback(cbSignOutResult);
		} catch (Exception f) {
			InAppVerify.showWait(false);
		}
	}

	public void showSavedGamesUI() {
		if (!mGoogleApiClient.isConnected())
			return;
		// The picker is titled "See My Saves", allows adding and deleting, and lists at most 5
		// snapshots.
		Intent intent = Games.Snapshots.getSelectSnapshotIntent(mGoogleApiClient, "See My Saves", true, true, 5);
		((Activity) mContext).startActivityForResult(intent, RC_SAVED_GAMES);
	}

	/**
	 * Returns true only for this class's request codes, so the caller can stop dispatching the
	 * result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RC_SAVED_GAMES:
			if (data != null) {
				onSavedIntent(data);
			}
			return true;
		case REQUEST_RESOLVE_ERROR:
			mResolvingError = false;
			if (resultCode == Activity.RESULT_OK) {
				// Skips connect when a connection is already in progress or open, which avoids a
				// duplicate attempt.
				if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect();
				}
			} else {
				InAppVerify.showMessageDialog(mContext.getString(velnerel.game.wjc.R.string.ccc_gpgs_error));
			}
			return true;
		}
		return false;
	}

	protected void onSavedIntent(Intent data) {
		if (data == null)
			return;
		// Picking an existing save loads it. Choosing a new save only stores a fresh name; nothing
		// is written here.
		if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
			// Load a snapshot.
			SnapshotMetadata snapshotMetadata = (SnapshotMetadata) data
					.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
			mCurrentSaveName = snapshotMetadata.getUniqueName();
			loadFromSnapshot();
		} else if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
			// Create a new snapshot named with a unique string
			String unique = new BigInteger(281, new Random()).toString(13);
			mCurrentSaveName = "snapshotTemp-" + unique;
		}
	}

	/**
	 * Writes the bytes and metadata, then commits and closes the snapshot; the snapshot must not
	 * be used after this call.
	 */
	private PendingResult<Snapshots.CommitSnapshotResult> writeSnapshot(Snapshot snapshot, byte[] data,
			String strDesc, long playedTime, long progressValue) {
		snapshot.getSnapshotContents().writeBytes(data);
		SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setDescription(strDesc)
				.setPlayedTimeMillis(playedTime).setProgressValue(progressValue).build();

		return Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, metadataChange);
	}

	public void loadFromSnapshot() {
		if (!mGoogleApiClient.isConnected())
			return;
		InAppVerify.showWait(true);
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				// Opens the snapshot, creating it if missing. Blocking on await is acceptable here
				// because this runs on a worker thread.
				Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mGoogleApiClient, mCurrentSaveName, true)
						.await();
				if (result.getStatus().isSuccess()) {
					Snapshot snapshot = result.getSnapshot();
					try {
						mSaveGameData = snapshot.getSnapshotContents().readFully();
					} catch (IOException e) {
						Log.e(TAG, "Error while reading Snapshot.", e);
						return -1;
					} finally {
						// The snapshot is only read, so it is discarded and closed whether or not
						// the read succeeded.
						Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
					}
				} else {
					Log.e(TAG, "Error while loading: " + result.getStatus().getStatusCode());
				}
				// A status code of 0 means success, and only then does onPostExecute pass the data
				// to SaveFile.onLoad; a read error returns -1.
				return result.getStatus().getStatusCode();
			}

			@Override
			protected void onPostExecute(Integer ret) {
				InAppVerify.showWait(false);
				if (ret == 0) {
					try {
						SaveFile.onLoad(mSaveGameData);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		};
		task.execute();
	}

	private void saveSavedGame(String filename, boolean bForceWrite) {
		if (!mGoogleApiClient.isConnected())
			return;
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				Snapshots.OpenSnapshotResult result = null;
				try {
					// Opens the snapshot with the given conflict-resolution policy. If open
					// throws, an error dialog is shown and -1 is returned.
					result = Games.Snapshots.open(mGoogleApiClient, filename, true, 3).await();

				} catch (Exception f) {
					onError();
					return -1;
				}
				if (result.getStatus().isSuccess()) {
					Snapshot snapshot = result.getSnapshot();
					// the cloud copy is further along; keep it and save ours under another name
					if (!bForceWrite)
						if (SaveFile.getCurrentProgress() < snapshot.getMetadata().getProgressValue()) {
							Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
							return 4004;
						}
					try {
						// Played time is this session's time added to the time the cloud copy
						// already holds.
						Snapshots.CommitSnapshotResult returnResult = writeSnapshot(snapshot, SaveFile.create(),
								SaveFile.getSaveTitle(), SaveFile.tmPlayedInstance + snapshot.getMetadata().getPlayedTime(),
								SaveFile.getCurrentProgress()).await();
						if (returnResult.getStatus().isSuccess())
							return returnResult.getStatus().getStatusCode();
					} catch (Exception f) {
					} catch (OutOfMemoryError f) {
						// After freeing memory, control falls through and reports the failed write.
						CtrlBase.png.memoryControl(0.3f);
					}
					// A failed commit or any exception ends here; onPostExecute ignores -1.
					return -1;
				}
				return result.getStatus().getStatusCode();
			}

			@Override
			protected void onPostExecute(Integer ret) {
				// Only a successful commit marks the local save as uploaded.
				if (ret == 0) {
					SaveFile.onUploaded();
				} else if (ret == 4004) {
					String unique = new BigInteger(281, new Random()).toString(13);
					saveSavedGame("Conflict-" + unique, true);
				}
			}
		};
		task.execute();
	}

	public void updateLeaderBoard(int resId, long score) {
		// The leaderboard id comes from a string resource. When the client is not connected, the
		// score is dropped without notice.
		String idStage = mContext.getString(resId);
		try {
			if (mGoogleApiClient.isConnected())
				Games.Leaderboards.submitScore(mGoogleApiClient, idStage, score);

		} catch (Exception f) {
			onError();
		}
	}

	public void showLeaderBoardUI(int resId) {
		String idStage = mContext.getString(resId);
		try {
			// Unlike updateLeaderBoard, this method tells the user with a toast when the client is
			// not connected.
			if (mGoogleApiClient.isConnected())
				ArmActivity.theActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
						mGoogleApiClient, idStage), 0);
			else
				onNotConnected();
		} catch (Exception f) {
			onError();
		}
	}
	
	/**
	 * The toast is posted to the UI thread, so this can be called from any thread.
	 */
	private void onNotConnected() {
		ArmActivity.theActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ArmActivity.theActivity,
						mContext.getString(velnerel.game.wjc.R.string.ccc_gpgs_required), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Shows the unknown-issue message with the app name filled in.
	 */
	private void onError() {
		InAppVerify.showMessageDialog(mContext.getString(
				com.unity3d.ads.R.string.common_google_play_services_unknown_issue,
				mContext.getString(velnerel.game.wjc.R.string.app_name)));
	}
}
