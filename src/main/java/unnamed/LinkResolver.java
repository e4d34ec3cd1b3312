/*
 * Resolves the MIDlet's link string. A non-empty application property is used as is, except that
 * GMGL becomes none. Otherwise the records in the /p resource are read, and a null or empty result
 * becomes none.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class LinkResolver {

	static final String resolveLink(MIDlet midlet) {
		String gv;
		if ((gv = midlet.getAppProperty("DCHOC-GMG-0")) != null && !gv.equals("")) {
			if (gv.equals("GMGL"))
				gv = "none";
		} else {
			try {
				InputStream s;
				if ((s = midlet.getClass().getResourceAsStream("/p")) != null) {
					DataInputStream em = new DataInputStream(s);
					try {
						String car = "";
						// records are read until the end of the stream
						while (true) {
							int tag;
							// Tag 2 sets car for the records after it. Each tag 5 value replaces
							// gv, so the last one wins, and values other than nolink and none get
							// clk=0 and car appended when absent.
							if ((tag = em.readByte()) == 2) {
								car = em.readUTF();
								continue;
							}
							if (tag == 5) {
								gv = em.readUTF();
								if (!gv.equals("nolink") && !gv.equals("none")) {
									if (gv.indexOf("clk=") == -1)
										gv += "&clk=0";
									if (gv.indexOf("car=") == -1)
										gv += ("&car=" + car);
								}
							}
						}
					} catch (EOFException e) {
						em.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return gv != null && !gv.equals("") ? gv : "none";
	}

	static String linkUrl;
}
