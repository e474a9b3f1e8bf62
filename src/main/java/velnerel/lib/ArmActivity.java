/*
 * Main Android activity of the game: onCreate publishes it in the static theActivity, keeps the
 * screen on in sensor landscape, reads the resource type and creates or reloads a persistent
 * install UUID. Each lifecycle callback after that is forwarded to the static mGameView. Other
 * code asks for UI work by sending a Message to handler, whose what code picks a toast, dialog,
 * store or URL intent, widget change, keyboard or image request. Dialogs read the shared resMsg,
 * which must be set before showDialog. Image requests park their receiver in imgReceiver until
 * onActivityResult delivers a URI.
 */
package velnerel.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import velnerel.game.billing.InAppVerify;
import velnerel.game.wjc.R;

//----------------------------------------------------------------------
public class ArmActivity extends  BillingActivity
{
	/**
	 * These codes share values with the SHOW codes below (0 and 2), so a what of 0 reaches the
	 * toast case and a what of 2 reaches the wait-dialog case.
	 */
	public static final int MSDLG_onERROR=0, MSDLG_onQUIT=1, MSDLG_onWAIT=2, MSDLG_onEvent=3;
	public final static int SHOW_SIMPLEDIALOG=0, SHOW_PURCHASEDIALOG=1, SHOW_WAITDIALOG=2,
							SHOW_DIALOG = 100,
							GO_SKAFSEARCH = 3, GO_SKAFDOWNLOAD = 4, GO_OZSEARCH = 5,GO_OZDOWNLOAD = 6, 
							GO_OLLESEARCH=7,GO_OLLEDOWNLOAD=8,CALL=9,
							ADD_WIDGET=10, REMOVE_WIDGET=11,
							SHOW_KEYBOARD=12,
							OPEN_GALLERY=13,
							TAKE_PICTURE=14,
							GO_URL=15;
	
	/**
	 * Prefix for preference files: each key used with get/setLocalParam gets a file of its own,
	 * named this prefix plus the key.
	 */
	static final String strPrefTag = "WJC_";
	/**
	 * Cleared in onCreate when the resource type is "ko".
	 */
	public static boolean bSmarLineIndent = true; 

	/**
	 * Set first thing in onCreate. The static helpers below dereference it, so they can only run
	 * after the activity has been created.
	 */
	public static ArmActivity theActivity;
	public static GooglePlayerHelper mGPGS;
	
	public static GameView mGameView;
	static EditText _edit;
	public static String mResType;
	
	/**
	 * Generated once and kept in the "<package>.AdInfo" preferences, so it stays the same across
	 * launches while that data exists.
	 */
	public String uniqeUUID;
	protected String strExpiredAt = null;
	
	
	//----------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		                
        theActivity = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		mResType = this.getString(R.string.res_type);
		if(mResType.equals("ko"))
			bSmarLineIndent = false;
		
		SharedPreferences pref = getSharedPreferences(getPackageName() + ".AdInfo", MODE_PRIVATE);

		if (pref.contains("UUID")) {
			uniqeUUID = pref.getString("UUID", "non");
		}
		else {
			uniqeUUID = UUID.randomUUID().toString();
			pref.edit().putString("UUID", uniqeUUID).apply();
		}

		mGPGS = new GooglePlayerHelper(this, savedInstanceState);
		
		
		Sound.init();
	}
	//----------------------------------------------------------------------
	public static String getLocalParam(String key, String defValue) { 
		// Reading a key with the int overload after storing a string (or the reverse) makes
		// SharedPreferences throw ClassCastException, so each key must keep one type.
		return theActivity.getSharedPreferences(strPrefTag+key, 0).getString(key, defValue);
	}
	//----------------------------------------------------------------------
	public static void setLocalParam(String key, String value) { 
		theActivity.getSharedPreferences(strPrefTag+key, 0).edit().putString(key, value).apply();
	}
	//----------------------------------------------------------------------
	public static int getLocalParam(String key, int defValue) { 
		return theActivity.getSharedPreferences(strPrefTag+key, 0).getInt(key, defValue);
	}
	
	//----------------------------------------------------------------------
	public static void setLocalParam(String key, int value) { 
		theActivity.getSharedPreferences(strPrefTag+key, 0).edit().putInt(key, value).apply();
	}


	//----------------------------------------------------------------------
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		// The game view is resumed here on regaining focus as well as in onResume, so its OnResume
		// can run twice in a row.
		if(hasFocus)
			mGameView.OnResume();
		super.onWindowFocusChanged(hasFocus);
	}
	//----------------------------------------------------------------------
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		mGameView.OnDestroy();
		// Once the game view has been told, the process ends with exit status 1, so no in-memory
		// state outlives the activity.
		System.exit(1);
	}
	//----------------------------------------------------------------------
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		mGameView.OnRestart();
	}

	//----------------------------------------------------------------------
	@Override
	protected void onStart() 
	{
		super.onStart();
		mGameView.OnStart();
	}
	
	//----------------------------------------------------------------------
	@Override
	protected void onResume() 
	{
		super.onResume();
		mGameView.OnResume();
	}
	
	//----------------------------------------------------------------------
	@Override
	protected void onPause() 
	{
		super.onPause();
		mGameView.OnPause();
	}
	
	//----------------------------------------------------------------------
	@Override
	protected void onStop() {
		super.onStop();
		mGameView.OnStop();
	}
	
	//----------------------------------------------------------------------
	public static boolean isIntentAvailable(Context context, Intent intent) 
	{
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity answers the intent with the default category.
		return list.size() > 0;
	}
	
	@Override
	public void onBackPressed() {
		// Back opens the quit dialog instead of finishing the activity.
		InAppVerify.showQuitDialog(this);
	}
	//----------------------------------------------------------------------
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSDLG_onERROR: {
				String strMsg = (String)msg.obj;

				// A message containing a newline stays on screen for the long duration; a
				// single-line message uses the short one.
				Toast toast = Toast.makeText(getApplicationContext(), strMsg, (strMsg.indexOf('\n') == -1) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
				
				toast.setGravity(Gravity.BOTTOM,0,0);
			    toast.show();
				}
				break;

			case SHOW_DIALOG:
				// onCreateDialog reads resMsg, so it must be set before showDialog, and removeDialog
				// drops the cached notice so it is rebuilt with this text. Id 3 is the dismissable
				// notice, unlike SHOW_SIMPLEDIALOG, which exits.
				resMsg = (String)msg.obj;
				removeDialog(3);
				showDialog(3);
				break;

			case SHOW_PURCHASEDIALOG:
				runBillService(msg.obj);
				break;

			case SHOW_WAITDIALOG:
				// An arg1 of 1 shows the wait dialog with the text from msg.obj, and any other
				// value removes it. Removing rather than dismissing makes onCreateDialog rebuild
				// it with the next message.
				resMsg = (String)msg.obj;
				if(msg.arg1 == 1)
					showDialog(SHOW_WAITDIALOG);
				else
					removeDialog(SHOW_WAITDIALOG);
				break;

			case GO_SKAFSEARCH:
				// Opens the store app's search through an explicit class name; if the launch
				// throws, a toast says the build is not for that store. GO_SKAFDOWNLOAD below
				// differs only in sending PRODUCT_VIEW/ plus the product id from msg.obj.
				try{
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setClassName("com.skt.skaf.A000Z00040",
				"com.skt.skaf.A000Z00040.A000Z00040");
				i.setAction("COLLAB_ACTION");
				String search = "SEARCH_ACTION/0/샘플스튜디오";
				i.putExtra("com.skt.skaf.COL.URI",search.getBytes());
				i.putExtra("com.skt.skaf.COL.REQUESTER","A000Z00040");
				startActivity(i);
				}
				catch(Exception e){
					Toast.makeText(getApplicationContext(), "TStore용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
				}
				break;

			case GO_SKAFDOWNLOAD:
				try{
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setClassName("com.skt.skaf.A000Z00040",
				"com.skt.skaf.A000Z00040.A000Z00040");
				i.setAction("COLLAB_ACTION");
				String search = "PRODUCT_VIEW/"+(String)msg.obj;
				i.putExtra("com.skt.skaf.COL.URI",search.getBytes());
				i.putExtra("com.skt.skaf.COL.REQUESTER","A000Z00040");
				startActivity(i);
				}
				catch(Exception e){
					Toast.makeText(getApplicationContext(), "TStore용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
				}
				break;

			case GO_OZSEARCH:
				// Declared in the switch's scope, so GO_OZDOWNLOAD reassigns this same variable.
				// The older store package is used when it is installed; otherwise the newer
				// package, with the same activity name, is used.
				String pkgLGT = "android.lgt.appstore"; 
				try{
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if(GameView.isInstalledPackage(pkgLGT))
					i.setClassName(pkgLGT, pkgLGT+".SearchResultList");
				else
					i.setClassName("com.lguplus.appstore","com.lguplus.appstore.SearchResultList");
				i.putExtra("Recognition", true);
				i.putExtra("SearchWord", "샘플스튜디오");
				startActivity(i);
				}
				catch(Exception e){
					Toast.makeText(getApplicationContext(), "OZ Store용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
				}
				break;

			case GO_OZDOWNLOAD:{
				try{
					Intent i = new Intent();
					
					pkgLGT = "android.lgt.appstore"; 
					if(GameView.isInstalledPackage(pkgLGT))	{
						i.setClassName(pkgLGT, pkgLGT+".Store");
					}
					else
					{
						i.setClassName("com.lguplus.appstore","com.lguplus.appstore.Store");
					}

					// Started as a new task, with the product id from msg.obj passed as a PID=
					// payload.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("payload", "PID="+(String)msg.obj);
					startActivity(i);
				}
				catch(Exception e){
					Toast.makeText(getApplicationContext(), "OZ Store용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
				}
				}
				break;

			case GO_OLLESEARCH:
				try{
				// This store is reached by MIME type rather than by class; when nothing handles
				// it, the catch shows the toast.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("vnd.kt.olleh.storefront/search.kt.olleh.storefront");
				intent.putExtra("N_ID", "A");
				intent.putExtra("KEYWORD", "샘플스튜디오게임");
				startActivity(intent);
				}
				catch(Exception e){
					Toast.makeText(getApplicationContext(), "Olle Store용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
				}
				break;

			case GO_OLLEDOWNLOAD:
				try{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("vnd.kt.olleh.storefront/detail.kt.olleh.storefront");
				intent.putExtra("CONTENT_TYPE", "APPLICATION");
				intent.putExtra("P_TYPE", "c");
				intent.putExtra("P_ID", (String)msg.obj);
				intent.putExtra("N_ID", "A001006");
				startActivity(intent);
				}
				catch(Exception e){
					Toast.makeText(getApplicationContext(), "Olle Store용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
				}
				break;
				
			case ADD_WIDGET:{
				WidgetLayout layout = (WidgetLayout) msg.obj;
				// The WidgetLayout also serves as the new view's layout params, and its OnCreate
				// runs only after that view is attached.
				addContentView(layout.getNewInstance(ArmActivity.this), layout);
				layout.OnCreate();
				}
				break;
				
			case REMOVE_WIDGET: {
				WidgetLayout layout = (WidgetLayout) msg.obj;
				// The widget view is only shown or hidden with the visibility value in arg1, never
				// detached. A layout whose view was never created is skipped.
				if(layout.widget != null)
					layout.widget.setVisibility(msg.arg1);
				} break;
				
			case SHOW_KEYBOARD:
				mImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				mImm.getInputMethodList();
				if(mImm != null) {
		            // msg.obj is handed over as the ResultReceiver; the boolean result is only
		            // logged.
		            boolean result = mImm.showSoftInput(mGameView, InputMethodManager.SHOW_IMPLICIT, (ResultReceiver) msg.obj);
		            Log.d("Velnerel.lib", "imm.showSoftInput result="+result);
				}
				break;
				
			case OPEN_GALLERY: {
				// The receiver is kept for onActivityResult. The message code doubles as the
				// request code, so the result lands in the matching case there.
				imgReceiver = (MSUriReciever)msg.obj;
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, OPEN_GALLERY);
				}break;
				
			case TAKE_PICTURE: {
				imgReceiver = (MSUriReciever)msg.obj;
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to a fixed file in public DCIM, and onActivityResult reads it
				// back from the same path.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPublicDCIMFile(getPackageName() + "_tmp.jpg")));
				startActivityForResult(intent, TAKE_PICTURE);
				}break;
				
			case GO_URL: {
				// Any string is parsed and opened with ACTION_VIEW; unlike the store cases, no
				// exception is caught here.
				final Uri uri = Uri.parse((String)msg.obj);
				
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);	
				startActivity(intent);
				}break;
			}
		}
	};
	//----------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case SHOW_SIMPLEDIALOG:
			// Not cancelable, and its only button exits the process, so it serves as a fatal
			// notice.
			return new AlertDialog.Builder(this)
			.setTitle("알 림")
			.setMessage(resMsg)
			.setCancelable(false)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					System.exit(1);

				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					   /** Search, Menu, Back 키를 배제한다 */
					  if (keyCode == KeyEvent.KEYCODE_SEARCH  || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
					   return true;
					  }
					  return false;
				}
			})			
			.create();

		case SHOW_WAITDIALOG:
			// Indeterminate and not cancelable, so it stays until SHOW_WAITDIALOG arrives with an
			// arg1 other than 1.
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(resMsg);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			
			return progressDialog;
			
		case 3:
			return new AlertDialog.Builder(this)
			.setTitle("알 림")
			.setMessage(resMsg)
			.setPositiveButton("확인", null)
			.create();
		}
		return null;
	}
	//----------------------------------------------------------------------	
	public static String getCountry() {
		String country = null;
		// The SIM's country is tried first, then the network's, and the ISO code is turned into a
		// country name in the default locale's language.
		TelephonyManager tm = (TelephonyManager)theActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
			country = tm.getSimCountryIso();
			if (country == null || country.length() == 0) {
				country = tm.getNetworkCountryIso();
			}
		}
		return new Locale("", country).getDisplayCountry();
	}	
	//----------------------------------------------------------------------	
	public static void linkApp(String pkg) {
		// Launches the app if it is installed, otherwise opens its market page; a launch failure
		// is shown as a toast with the exception text.
		Intent launchIntent = theActivity.getPackageManager().getLaunchIntentForPackage(pkg);
		if(launchIntent == null)
			launchIntent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + pkg));
		try {
			theActivity.startActivity(launchIntent);
		} catch (Exception e) {
	        Toast.makeText(theActivity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
	//------------------------------------------------
	
	private File getPublicDCIMFile( String name){
		// The DCIM directory is created if missing; the returned file itself is not created here.
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		path.mkdirs();
		
        return new File(path, name);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Play Games helper gets each result first. Results it does not consume go to the
		// image cases or, for other codes, to BillingActivity.
		if(mGPGS.handleActivityResult(requestCode, resultCode, data))
			return;
		
		Uri uri = null;
		switch(requestCode) {
		case TAKE_PICTURE:
			if(imgReceiver != null) {
				if(resultCode == RESULT_OK) {
					// The file is deleted right after onReceive returns, so the receiver must read
					// it during the call. A cancelled or failed capture delivers null instead.
					File f = getPublicDCIMFile(getPackageName() + "_tmp.jpg");
					imgReceiver.onReceive(Uri.fromFile(f));
					f.delete();
				} else {
					imgReceiver.onReceive(uri);
				}
			}
			break;
			
		case OPEN_GALLERY:
			if(imgReceiver != null) {
				if(resultCode == RESULT_OK) {
					// A cancelled pick leaves uri null, and null is what the receiver gets.
					uri = data.getData();
				}
				imgReceiver.onReceive(uri);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	//----------------------------------------------------------------------	
	public int findID(String name, String type) {
		// Null or empty names give 0, the same value getIdentifier returns for a name it cannot
		// find.
		if(name == null || name.length() == 0)
			return 0;
		return getResources().getIdentifier(name, type, getPackageName());
	}
	//----------------------------------------------------------------------
    InputMethodManager mImm;
    /**
     * Nothing here clears it, so it keeps the last receiver across requests.
     */
    MSUriReciever imgReceiver = null;
}
