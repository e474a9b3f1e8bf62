package velnerel.lib;

/**
 * Raw bytes of one resource chunk.
 */
public class MMF {
	public byte[] buffer;
}
