/*
 * Plays one sound at a time through a Mobile Media API Player built from resource bytes, with
 * volume fades driven by a per-tick update. startTrack sets the table handle, then setVolume loads
 * one row of that table: flags, data index, mime type and base volume, from which it builds and
 * prefetches the Player. play, pause and stop only change the playing, paused, fadeStep and
 * pending state. update must be called every tick to move fadeLevel, push the scaled level to the
 * VolumeControl, stop the player when a fade-out reaches zero and start a queued sound after its
 * delay.
 */
package sound.mmapi_single;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.FixedMath;
import unnamed.Log;
import unnamed.ResourceManager;
import unnamed.SoundPlayer;

public class SoundSingle implements SoundPlayer, PlayerListener
{
	/**
	 * Table handle passed to every ResourceManager.getValueAt call; set by startTrack before any
	 * sound is loaded.
	 */
	private int dataHandle = -1;

	/**
	 * Row of the loaded sound, or -1 when none, so the next setVolume always reloads.
	 */
	private int soundIndex = -1;

	private int volume;

	/**
	 * Last level sent to the VolumeControl; -1 forces the next applyVolume to send again.
	 */
	private int appliedVolume = -1;

	private Player player;

	private boolean paused;

	private boolean playing;

	private boolean looping;

	private int flags;

	/**
	 * Change added to fadeLevel per update: positive fades in, negative fades out, zero holds.
	 */
	private int fadeStep;

	// fade level in 1/1024 units
	private int fadeLevel;

	/**
	 * Sound queued by play and the update ticks left before it starts; both -1 when nothing is
	 * queued.
	 */
	private int pendingIndex = -1;

	private int pendingTicks = -1;

	private boolean muted;

	/**
	 * Indexed by column 3 of a sound row; slots not set here stay null.
	 */
	private static String[] mimeTypes = new String[ 13 ];

	static {
		mimeTypes[0] = "audio/midi";
		mimeTypes[1] = "audio/x-mid";
		mimeTypes[2] = "audio/sp-midi";
		mimeTypes[3] = "audio/x-wav";
		mimeTypes[4] = "audio/amr";
		mimeTypes[9] = "audio/mpeg";
		mimeTypes[10] = "audio/x-caf";
		mimeTypes[11] = "audio/x-vag";
		mimeTypes[12] = "audio/ogg";
	}

	public final void dispose()
	{
		this.releasePlayer();
	}

	public final void playNow( int soundIndex )
	{
		this.startPlayback( soundIndex );
	}

	public final void startTrack( int dataHandle )
	{
		this.dataHandle = dataHandle;
	}

	public final void setVolume( int soundIndex )
	{
		// Loading only happens on a row change, so repeated calls for the current sound keep its
		// Player.
		if ( this.soundIndex != soundIndex ) {
			this.releasePlayer();
			this.soundIndex = soundIndex;
			this.flags = ResourceManager.getValueAt( this.dataHandle, this.soundIndex, 6 );
			this.player = this.createPlayer( this.soundIndex );
			// Flag bit 2 marks a looping sound; only non-looping ones get this listener, matching
			// the removal in releasePlayer.
			this.looping = ( this.flags & 2 ) != 0;
			if ( !this.looping && this.player != null ) {
				this.player.addPlayerListener( this );
			}
			this.volume = FixedMath.clamp( ResourceManager.getValueAt( this.dataHandle, this.soundIndex, 4 ) * 100
					/ 100, 0, 100 );
		}
	}

	public final void pause()
	{
		if ( this.playing ) {
			this.paused = true;
			// Pausing fades out like stop, but with paused set the player is only stopped at zero,
			// keeping playing true so resumeOrPlay can restart it.
			this.fadeOut( -1 );
		}
	}

	private void stopPlayer()
	{
		if ( this.player != null ) {
			try {
				this.player.getMediaTime();
			} catch ( Exception exception ) {
				Log.info( exception.getMessage() );
			}
			try {
				this.player.stop();
			} catch ( Exception e ) {
				Log.info( e.getMessage() );
			}
		}
	}

	public final void play( int soundIndex )
	{
		if ( this.muted ) {
			return;
		}
		// A different sound fades the current one out, then waits: update counts the 10 ticks only
		// once playing is false, so the delay starts after the fade-out ends.
		if ( this.soundIndex != soundIndex ) {
			this.stop();
			this.pendingTicks = 10;
			this.pendingIndex = soundIndex;
		} else {
			this.resumeOrPlay( soundIndex );
			this.applyVolume();
		}
	}

	private void resumeOrPlay( int soundIndex )
	{
		if ( !this.muted ) {
			if ( this.paused ) {
				try {
					// A fade-out left a zero or negative step, so a new fade-in is set up before
					// restarting.
					if ( this.fadeStep <= 0 ) {
						this.initFade();
					}
					this.paused = false;
					this.playing = true;
					this.player.start();
				} catch ( Exception e ) {
					this.playing = false;
					Log.logException( e );
				}
			} else {
				if ( this.playing ) {
					// Called while already playing, this turns a running fade-out back into a
					// fade-in.
					this.initFade();
				} else {
					this.startPlayback( soundIndex );
				}
			}
		}
	}

	private void startPlayback( int soundIndex )
	{
		if ( this.soundIndex != soundIndex ) {
			this.setVolume( soundIndex );
		}
		if ( this.player != null ) {
			try {
				this.initFade();
				if ( this.looping ) {
					// A loop count of -1 repeats without end; 1 plays once and ends with
					// END_OF_MEDIA.
					this.player.setLoopCount( -1 );
				} else {
					this.player.setLoopCount( 1 );
				}
				this.player.start();
				this.playing = true;
				this.applyVolume();
			} catch ( Exception e ) {
				Log.logException( e );
			}
		}
	}

	private Player createPlayer( int soundIndex )
	{
		Player player = null;
		// Column 3 selects the mime type and column 0 the byte resource holding the sound data.
		int mimeTypeIndex = ResourceManager.getValueAt( this.dataHandle, soundIndex, 3 );
		int dataIndex = ResourceManager.getValueAt( this.dataHandle, soundIndex, 0 );
		ByteArrayInputStream bais = new ByteArrayInputStream( ResourceManager.getBytes( dataIndex ) );
		try {
			player = Manager.createPlayer( bais, mimeTypes[mimeTypeIndex] );
		} catch ( Exception e ) {
			Log.logException( e );
		}
		if ( player == null ) {
			return null;
		}
		// The Player is returned even when realize or prefetch fails; those failures are only
		// logged.
		realizePlayer( player );
		try {
			player.prefetch();
		} catch ( Exception e ) {
			Log.info( "error prefetching player: " + e.getMessage() );
		}
		return player;

	}

	private static boolean realizePlayer( Player player )
	{
		boolean good = false;
		try {
			player.realize();
			good = true;
		} catch ( MediaException e ) {
			Log.logError( "realize failed - calling gc()", e );
			System.gc();
		}
		return good;
	}

	private void applyVolume()
	{
		if ( this.playing ) {
			// fadeLevel is in 1/1024 units, so a volume of 80 at fadeLevel 512 gives 80 * 512 >>
			// 10 = 40.
			int volume = ( this.volume * this.fadeLevel >> 10 ) * 100 / 100;
			if ( volume != this.appliedVolume ) {
				try {
					VolumeControl volumeControl = (VolumeControl) this.player
							.getControl( "VolumeControl" );
					if ( volumeControl != null ) {
						volumeControl.setLevel( volume );
					}
				} catch ( Exception e ) {
					Log.logException( e );
				}
				this.appliedVolume = volume;
			}
		}
	}

	private void initFade()
	{
		// A new fade-in starts only from silence or from a fade-out; with 8 fade-in frames the
		// step is 128, reaching 1024 after 8 updates, while 0 or 1 frames jumps straight to full
		// level.
		if ( ( this.fadeLevel == 0 ) || ( this.fadeStep < 0 ) ) {
			int fadeInFrames = ResourceManager.getValueAt( this.dataHandle, this.soundIndex, 1 );
			if ( fadeInFrames > 1 ) {
				this.fadeStep = 1024 / fadeInFrames;
			} else {
				this.fadeLevel = 1024;
				this.fadeStep = 0;
			}
		}
	}

	private void fadeOut( int event )
	{
		// Returns early while already fading out, so repeated stop or pause calls keep the first
		// step.
		if ( this.fadeStep < 0 ) {
			return;
		}
		event = 0;
		int fadeOutFrames = ResourceManager.getValueAt( this.dataHandle, this.soundIndex, 2 );
		if ( fadeOutFrames > 0 ) {
			// With 4 fade-out frames the step is -256, reaching zero after 4 updates; with none
			// the sound stops at once.
			this.fadeStep = -( 1024 / fadeOutFrames );
		} else if ( this.paused ) {
			this.stopPlayer();
		} else {
			this.halt();
		}
	}

	public final void setMute( boolean muted )
	{
		// Muting halts at once without a fade; while muted, play and resumeOrPlay do nothing.
		if ( muted && !this.muted ) {
			this.halt();
		}
		this.muted = muted;
	}

	public final void release()
	{
		this.releasePlayer();
	}

	public final void stop()
	{
		if ( this.playing ) {
			this.paused = false;
			this.fadeOut( -1 );
		}
		this.clearPending();
	}

	public final void stop( int soundIndex )
	{
		if ( this.playing && ( soundIndex == this.soundIndex ) ) {
			this.paused = false;
			this.fadeOut( -1 );
		}
		if ( this.pendingIndex == soundIndex ) {
			this.clearPending();
		}
	}

	private void halt()
	{
		this.stopPlayer();
		this.playing = false;
		this.paused = false;
	}

	private void releasePlayer()
	{
		if ( this.player != null ) {
			if ( this.player.getState() != Player.CLOSED ) {
				try {
					this.player.stop();
				} catch ( Exception e ) {
					Log.info( e.getMessage() );
				}
				// Waits in 50 ms steps until the player leaves the STARTED state before
				// deallocating it.
				while ( this.player.getState() == Player.STARTED ) {
					try {
						Thread.sleep( 50 );
					} catch ( Exception e ) {
					}
				}
				if ( !this.looping ) {
					try {
						this.player.removePlayerListener( this );
					} catch ( Exception e ) {
					}
				}
				try {
					this.player.deallocate();
				} catch ( Exception e ) {
				}
			}
			try {
				this.player.close();
			} catch ( Exception e ) {
			}
			this.player = null;
		}
		// Resetting every field leaves the object as if nothing were loaded, whether or not a
		// Player existed.
		this.playing = false;
		this.paused = false;
		this.appliedVolume = -1;
		this.volume = 0;
		this.fadeStep = 0;
		this.fadeLevel = 0;
		this.soundIndex = -1;
	}

	private void clearPending()
	{
		this.pendingTicks = this.pendingIndex = -1;
	}

	public final void update()
	{
		if ( this.playing ) {
			if ( this.fadeStep != 0 ) {
				this.fadeLevel += this.fadeStep;
				this.fadeLevel = FixedMath.clamp( this.fadeLevel, 0, 1024 );
				// Reaching zero stops the sound; reaching 1024 just ends the fade-in.
				if ( ( this.fadeLevel <= 0 ) || ( this.fadeLevel >= 1024 ) ) {
					this.fadeStep = 0;
					if ( this.fadeLevel <= 0 ) {
						if ( this.paused ) {
							this.stopPlayer();
						} else {
							this.halt();
						}
					}
				}
				this.applyVolume();
			}
		} else if ( this.pendingIndex >= 0 && --this.pendingTicks == 0 ) {
			int pending = this.pendingIndex;
			this.clearPending();
			this.resumeOrPlay( pending );
		}
	}

	public void playerUpdate( Player player, String event, Object eventData )
	{
		if ( !this.looping ) {
			if ( player == this.player ) {
				if ( !this.looping ) {
					if ( event.equals( PlayerListener.END_OF_MEDIA ) ) {
						// The negative step makes the next initFade start a fresh fade-in and
						// makes fadeOut skip this finished sound.
						this.fadeLevel = 0;
						this.fadeStep = -1;
						this.playing = false;
					}
				}
			}
		}
	}

}
