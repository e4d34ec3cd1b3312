/*
 * Writes messages to standard output. Levels above 2 are dropped, level 0 throws
 * IllegalArgumentException instead, and a null message prints a fixed notice. Errors log their
 * message, or toString when it is null, then print the stack trace.
 */
package unnamed;

import java.util.Vector;

public final class Log {

	static {
		new Vector();
	}

	public static final void info(String msg) {
		log(msg, 2);
	}

	public static final void log(String msg, int level) {
		if (level <= 2) {
			if (level == 0)
				throw new IllegalArgumentException(msg);
			if (msg == null) {
				System.out.println("NULL message logged!");
				return;
			}
			System.out.println(msg);
		}
	}

	public static final void logError(String msg, Throwable t) {
		String s = msg;
		log(msg, 2);
		logException(t);
	}

	public static final void logException(Throwable t) {
		if (t.getMessage() != null) {
			String s = t.getMessage();
			log(s, 2);
		} else {
			String s1 = t.toString();
			log(s1, 2);
		}
		t.printStackTrace();
	}
}
