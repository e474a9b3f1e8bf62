package velnerel.lib;

/**
 * Answer of a popup: the 0-based index of the button pressed.
 */
public interface MSEventHandler {
	public void onResult(int nSelect);
}
