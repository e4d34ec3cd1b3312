/*
 * Runs the fixed-rate game loop on its own thread. start stores the midlet, calls init on the
 * caller's thread and then starts run. run either blocks while paused or performs a frame: it
 * ticks two frame cooldowns and two game-time deadlines, calls update, and sleeps to pad the frame
 * to about 50 ms. Every 8 frames it recomputes speedScale and cpuScale. When running goes false
 * the loop ends and destroy runs on the loop thread.
 */
package unnamed;

import core.Tinlet;

public abstract class GameApp implements Runnable {
	/**
	 * Total milliseconds spent paused; getGameTime subtracts it so deadlines do not run out during
	 * a pause.
	 */
	private long pausedTime;
	public Tinlet midlet;
	int frameCount;
	/**
	 * Volatile so the loop thread sees changes made from other threads.
	 */
	public volatile boolean paused;
	volatile boolean running;
	private volatile boolean destroyed;
	
	public static GameApp instance;
	
	private Thread thread;
	private Watchdog timer;
	private int frameTime;
	private int deltaTime;
	private long lastFrameTime;
	
	private int frameTimeSum;
	private int deltaSum;
	/**
	 * Both equal 1024 divided by an averaged frame time in ms: an average frame delta of 50 gives
	 * speedScale 20.
	 */
	public int speedScale;
	public int cpuScale;

	/**
	 * Frame countdowns: positive values drop by one per frame, 0 becomes -1 and negatives stay.
	 */
	private int[] cooldowns = new int[2];
	/**
	 * Absolute game times from startTimer; each becomes -1 once reached. The initial 0 is neither
	 * pending nor expired.
	 */
	private long[] deadlines = new long[2];
	
	protected abstract void init();
	protected abstract void update();
	
	public GameApp() {
		instance = this;
	}
	
	public final void start(Tinlet m) {
		midlet = m;
		
		init();
		
		timer = new Watchdog();
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Only clears the flag; the loop finishes its current iteration before calling destroy.
	 */
	public final void stop() {
		running = false;
		
		sleep(10);
	}
	
	protected void destroy() {
		destroyed = true;
		
		thread = null;
		
		instance = null;
		
		if (midlet != null) {
			midlet.notifyDestroyed();
			midlet = null;
		}
		Log.info("Game exited");
	}

	public void preUpdate() {
	}
	
	public final void run() {
		running = true;
		lastFrameTime = System.currentTimeMillis();
		
		while (running) {
			// The loop thread waits on this object until resume clears paused, and the time spent
			// waiting is added to pausedTime.
			if (paused) {
				long t = System.currentTimeMillis();
				
				midlet.notifyPaused();
				
	            synchronized(this) {
	                try {
	                	while (paused)
	                		wait();
	                } catch (InterruptedException ex) {}
	                midlet.resumeRequest();
	            }
				
				pausedTime += System.currentTimeMillis() - t;
				
			} else {
				preUpdate();
				
				long start = System.currentTimeMillis();
				try {
					/*
					 * Update any outstanding timers
					 */
					int[] cd = cooldowns;
					int count = 2;
					while (--count >= 0) {
						int t = cd[count];
						if (t > 0) {
							cd[count]--;
						} else if (t == 0)
							cd[count]--;
					}
					
					long gt = getGameTime();
					long[] dl = deadlines;
					count = 2;
					while (--count >= 0) {
						long t = dl[count];
						if (t > 0 && gt >= t)
							dl[count] = -1;
					}
					
					update();
				} catch (Exception e) {
					// Any exception from the timers or update ends the game through stop.
					Log.logException(e);
					stop();
				}

				long end = System.currentTimeMillis();
				
				frameCount++;
				
				frameTime = (int) Math.abs(end - start);
				frameTimeSum += frameTime;
				
				// Pads each frame to 50 ms: a 12 ms update sleeps 38 ms, and anything over 50 ms
				// only yields.
				int diff = Math.max(0, 50 - frameTime);
				
				sleep(diff);
				
				long n = System.currentTimeMillis();
				// Covers the whole iteration, including preUpdate and the sleep.
				deltaTime = (int) (n - lastFrameTime);
				lastFrameTime = n;
				
				deltaSum += deltaTime;
				// The sums are divided in place rather than zeroed, so each average becomes the
				// starting value of the next 8-frame sum. The clamp to 1 prevents division by
				// zero.
				if ((frameCount & ((1 << 3) - 1)) == 0) {
					deltaSum /= 8;
					frameTimeSum /= 8;
					
					if (deltaSum <= 0) deltaSum = 1;
					if (frameTimeSum <= 0) frameTimeSum = 1;
					
					speedScale = 1024 / deltaSum;
					cpuScale = 1024 / frameTimeSum;
				}
			}
		}
		
		timer.running = false;
		Thread.yield();
		
		destroy();
	}
	
	private long getGameTime() {
		return System.currentTimeMillis() - pausedTime;
	}
	
	public synchronized void onPause() {
	}
	
	public void onResume() {
		resume();
	}
	
	public final void resume() {
	      synchronized(this) {
	            if (paused) {
	                paused = false;
	                notifyAll();
	            }
	        }		
	}
	
	/**
	 * Non-positive delays yield instead of sleeping, and an interrupt just ends the sleep early.
	 */
	public static void sleep(long delta) {
		if (delta > 0L)
			try {
				Thread.sleep(delta);
			} catch (InterruptedException e) {
			}
		else
			Thread.yield();
	}
	
	public final void startTimer(int idx, int delta) {
		deadlines[idx] = getGameTime() + delta;
	}
	
	public final boolean isTimerExpired(int idx) {
		return deadlines[idx] < 0;
	}
	
	/**
	 * Needs a public no-argument constructor; any failure is logged and null returned.
	 */
	public static Object createObject(String name) {
		Object cls = null;
        try { 
		cls = Class.forName(name).newInstance(); 
		} 
		catch (Exception e) { 
			Log.logException(e); 
		}
		return cls;
	}
}
