/*
 * Declares the audio backend operations: starting tracks and sounds, volume and mute, stopping,
 * pausing, updating, and releasing or disposing.
 */
package unnamed;

public abstract interface SoundPlayer {
	public abstract void startTrack(int tracknum);

	public abstract void release();

	public abstract void setVolume(int volume);

	public abstract void play(int track);
	
	public abstract void playNow(int soundIndex);
	
	public abstract void stop();
	
	public abstract void stop(int loop);
	
	public abstract void pause();
	
	public abstract void setMute(boolean sound);

	public abstract void dispose();

	public abstract void update();
}
