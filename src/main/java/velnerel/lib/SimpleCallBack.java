/*
 * Callback interface that reports only whether an operation succeeded, as a boolean.
 */
package velnerel.lib;

public interface SimpleCallBack {
	public void onResult(boolean bSuccess);
}
