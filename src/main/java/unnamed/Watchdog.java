/*
 * Background thread, started by the constructor, that samples the clock about every 100 ms and
 * pauses the game when two samples lie over 1500 ms apart.
 */
package unnamed;

public final class Watchdog implements Runnable {

	public volatile boolean running;

	private volatile long lastTime;

	private volatile long now;

	private static volatile long maxLag;

	public Watchdog() {
		new Thread(this).start();
	}

	public final void run() {
		running = true;
		lastTime = now = System.currentTimeMillis();
		while (running) {
			now = System.currentTimeMillis();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			long dt;
			// The gap spans the previous sleep; it is kept in maxLag before onPause is called.
			if ((dt = (now - lastTime)) > 1500) {
				maxLag = dt;
				GameApp.instance.onPause();
			}
			lastTime = now;
		}
	}

}
