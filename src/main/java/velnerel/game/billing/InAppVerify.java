package velnerel.game.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import velnerel.game.wjc.BuildConfig;
import velnerel.game.wjc.R;
import velnerel.lib.ArmActivity;
import velnerel.lib.GameView;

/**
 * App-wide dialogs and the app's params: quit, wait, message, version check, error report.
 * The params are the local params that ArmActivity keeps.
 */
public class InAppVerify {

	public static void showQuitDialog(final Activity act)
	{
		new AlertDialog.Builder(act)
			.setTitle(R.string.Quit)
			.setMessage(R.string.mcl_Quit)
			.setPositiveButton(R.string.Quit, (d, w) -> act.finish())
			.setNegativeButton(R.string.mcl_Resume, null)
			.show();
	}

	public static void showWait(boolean bShow)
	{
		GameView.showWaitDialog(bShow);
	}

	public static void showMessageDialog(String msg)
	{
		GameView.showMessageBox(msg);
	}

	/**
	 * Offers the update when the "version" param names a newer version code than this build.
	 * A forced update has no "later" and closes the app.
	 */
	public static void checkVersion(final Activity act, final boolean bForce)
	{
		int nVersion;
		try {
			nVersion = Integer.parseInt(getAppParam("version", "0").trim());
		} catch (NumberFormatException e) {
			return;
		}
		if (nVersion <= BuildConfig.VERSION_CODE)
			return;
		act.runOnUiThread(() -> {
			AlertDialog.Builder b = new AlertDialog.Builder(act)
				.setTitle(R.string.Update)
				.setMessage(bForce ? R.string.UpdateForce : R.string.Update)
				.setCancelable(!bForce)
				.setPositiveButton(R.string.Update_Now, (d, w) -> {
					try {
						act.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + act.getPackageName())));
					} catch (Exception e) {
						reportError(act, e.toString());
					}
					if (bForce)
						act.finish();
				});
			if (!bForce)
				b.setNegativeButton(R.string.Update_Later, null);
			b.show();
		});
	}

	public static void reportError(Activity act, String msg)
	{
		Log.e("InAppVerify", msg);
	}

	public static boolean isAppParamReady()
	{
		return ArmActivity.theActivity != null;
	}

	public static String getAppParam(String key, String def)
	{
		return ArmActivity.getLocalParam(key, def);
	}
}
