/*
 * Empty, overridable callbacks taking a received Uri or File.
 */
package velnerel.lib;

import android.net.Uri;

import java.io.File;

public class MSUriReciever
{
	public void onReceive(Uri path) {
	}
	
	public void onFile(File file) {
	}
}
