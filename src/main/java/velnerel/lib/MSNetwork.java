package velnerel.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Link to the charge server. This build talks to no server, so nothing creates one and the
 * store proxy keeps it null.
 */
public abstract class MSNetwork {
	public interface Transmittable {
		public void send(OutputStream ostrm) throws IOException;
		public boolean receive(InputStream in_strm, int nSize) throws IOException;
	}

	public abstract void resetTimeout();
	public abstract void sendServerChargePacket(String strCmd, int nPrice, String strPID);
}
