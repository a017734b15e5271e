/*
 * Plays one audio node of a SMIL presentation with a MediaPlayer and ends the node on completion,
 * error, a position overrun or a frozen position. The constructor sets volume, muting when a
 * pooled video has its own audio track, and starts async preparation. Playback starts once the
 * player is both prepared and shown: show() posts a start to the main thread, and onPrepared
 * covers preparation that finishes later. Both paths hold the class lock and check
 * mIsAudioStarted, so playback starts at most once. Every end path runs onCompletion, which calls
 * release() and then sendMediaStop.
 */
package com.sollario.smilplayer.playable;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.sollario.nativeutils.QbicSmilPlayablePool;
import com.sollario.nativeutils.QbicSmilUtils;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmilAudioPlayable extends SmilPlayable 
								implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener{
	private static final String TAG = SmilAudioPlayable.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * A position unchanged for longer than this many seconds ends playback as a playback error.
	 */
	private static final int MAX_DURATION_FREEZE_SEC = 10;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Lets release() do its work once, even when stop, completion and the watchdog thread all call
	 * it.
	 */
	private AtomicBoolean isRelease = new AtomicBoolean(false);
	/**
	 * Kept so unMute can restore the configured volume after mute.
	 */
	private float mSoundLevel = 100.0f;
	private Thread mPositionUpdateThread = null;
	/**
	 * Uptime of the last position change, compared by the watchdog against the freeze limit.
	 */
	private long mPosUpdateTime = 0;
	private int mCurrentPos = 0;
	private boolean isPrepared = false;
	private boolean mIsAudioStarted = false;
	
	public static final SmilPlayable newInstance(Bundle aBundle, final Context aContext) {
		int nodeId = aBundle.getInt("node_id");
		return new SmilAudioPlayable(aContext, aBundle, nodeId, getUrlPath(aBundle, nodeId));
	}
	
	private SmilAudioPlayable(final Context aContext, Bundle aBundle, int aNodeId, URL aUrlPath) {
		super(aContext, aBundle, aNodeId, aUrlPath);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		float soundVolume = 1.0f;
		
		if(aBundle.containsKey("sound_level")) {
			// The integer level is stored as a float and converted to a MediaPlayer volume.
			mSoundLevel = aBundle.getInt( "sound_level" );
			soundVolume = QbicSmilUtils.getSoundVolume( mSoundLevel );
		}
		
		boolean isMute = false;
		
		// stay silent while a playing video already has its own audio track
		SparseArray<SmilPlayable> smilPlayablePool = QbicSmilPlayablePool.getPool();
		// Any pooled video that has an audio track mutes this player, so the two do not play sound
		// at once.
		for( int i=0; i<smilPlayablePool.size(); i++ ) {
			final int key = smilPlayablePool.keyAt( i );
			final SmilPlayable playable = smilPlayablePool.get( key );
			if(playable instanceof SmilVideoPlayable && ((SmilVideoPlayable)playable).isAudioTrackExist()) {
				mMediaPlayer.setVolume(0, 0);
				isMute = true;
				break;
			}
		}
		
		if( !isMute ) {
			mMediaPlayer.setVolume(soundVolume, soundVolume);
		}
		
		// Preset to true so any exception below leaves it set; it is cleared only after
		// prepareAsync is accepted.
		mIsInvalid = true;
		try {
			mMediaPlayer.setDataSource(aContext, Uri.parse(aUrlPath.toString()));
			mMediaPlayer.prepareAsync();
			mIsInvalid = false;
		} catch (Exception e) {
			Log.e(TAG, "MediaPlayer Exception for "+mNodeId, e);
		}
		if (mIsInvalid) {
			// A source that cannot be set completes the node at once, from inside the constructor.
			onCompletion(mMediaPlayer);
		}
	}

	@Override
	public void start() {
		Log.v(TAG, "start() "+mNodeId+" invalid:"+mIsInvalid);
		super.start();
	}

	@Override
	public void stop() {
		Log.v(TAG, "stop() "+mNodeId+" invalid:"+mIsInvalid);
		release();
		super.stop();
	}
	
	@Override
	public void show() {
		Log.v(TAG, "show() "+mNodeId+" invalid:"+mIsInvalid);
		super.show();
		if(!mIsInvalid) {
			// The start runs later on the main thread; the lock is the class object, so it is
			// shared by all instances.
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				public void run() {
					synchronized(SmilAudioPlayable.class) {
						// If not yet prepared, onPrepared starts playback when it sees the show
						// state.
						if(isPrepared && !mIsAudioStarted) {
							Log.d(TAG, "MediaPlayer start(): "+mNodeId);
							try {
								mMediaPlayer.start();
								createUpdateCheckThread();
								mIsAudioStarted = true;
							} catch(Exception e) {
								// player already released or in a wrong state
							}
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer p) {
		Log.v(TAG, "onCompletion() "+mNodeId);
		// Reached on normal end, errors, watchdog stops and failed setup; release runs before the
		// stop is sent.
		release();
		sendMediaStop();
	}
	
	@Override
	public boolean onError(MediaPlayer p, int what, int extra) {
		Log.v(TAG, "onError() "+mNodeId+" "+p+" onError "+what+" "+Integer.toHexString(extra));
		// Errors are recorded as a start, open-error and end play log entry before completing.
		mIsInvalid = true;
		playLogStart();
		eventLogMediaOpenError();
		playLogEnd("unknown");
		onCompletion(p);
		// Returning true keeps MediaPlayer from also calling onCompletion for this error.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
	}

	@Override
	public void onPrepared(MediaPlayer p) {
		Log.v(TAG, "onPrepared");
		synchronized(SmilAudioPlayable.class) {
			isPrepared = true;
			// Covers preparation finishing after the node is already shown. Otherwise show()
			// starts playback.
			if(mState == PLAYABLE_STATE_SHOW && !mIsAudioStarted) {
				mMediaPlayer.start();
				mIsAudioStarted = true;
				createUpdateCheckThread();
			}
		}
	}
	
	// watches the playback position and stops on overrun or a frozen position
	private void createUpdateCheckThread() {
		// At most one watchdog thread exists per instance until release clears it.
		if(mPositionUpdateThread == null) {
			mPositionUpdateThread = (new Thread(new Runnable() {
				public void run() {
					try {
						mPosUpdateTime = SystemClock.uptimeMillis();
						while(true) {
							// release() sets the player to null, which ends the loop; a call on an
							// already released player throws and the catch below ends the thread.
							if(mMediaPlayer == null) return;
							int pos = mMediaPlayer.getCurrentPosition();
							long time = SystemClock.uptimeMillis();
							// a stream of unknown length reports a duration of zero or less
							int duration = mMediaPlayer.getDuration();
							// Example: duration 30000 ms and position 30500 ms counts as an error;
							// a duration of 0 skips the check.
							if(duration > 0 && pos > duration){
								Log.e(TAG, "current position over the total duration");
								mIsInvalid = true;
								playLogStart();
								eventLogMediaPlaybackError();	
								playLogEnd("unknown");
								onCompletion(mMediaPlayer);
								return;
							}
							if(pos != mCurrentPos) {
								mCurrentPos = pos;
								mPosUpdateTime = time;
							}else {
								// Example: position stuck at 5000 since uptime T stops at the
								// first poll after T+10000 ms, so within about 11 seconds because
								// of the 1 s sleep.
								if((MAX_DURATION_FREEZE_SEC * 1000) < time - mPosUpdateTime) {
									Log.e(TAG, "time freeze, stop play");
									mIsInvalid = true;
									playLogStart();
									eventLogMediaPlaybackError();	
									playLogEnd("unknown");
									onCompletion(mMediaPlayer);
									return;
								}
							}
							// release() interrupts this sleep, ending the thread through
							// InterruptedException.
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
					} catch (Exception e) {
					}
				}
			}));
			mPositionUpdateThread.setName("AudioPositionThread"+mNodeId);
			mPositionUpdateThread.start();
		}
	}
	
	private void release() {
		if(isRelease.compareAndSet(false, true)) {
			if(mPositionUpdateThread != null) {
				mPositionUpdateThread.interrupt();
				mPositionUpdateThread = null;
			}
			if(mMediaPlayer != null) {
				// Listeners are cleared first so stop, reset and release cannot call back into
				// this object.
				mMediaPlayer.setOnPreparedListener(null);
				mMediaPlayer.setOnBufferingUpdateListener(null);
				mMediaPlayer.setOnVideoSizeChangedListener(null);
				mMediaPlayer.setOnErrorListener(null);
				mMediaPlayer.setOnCompletionListener(null);
				try{
					// stop can throw in states such as not yet prepared; it is caught so reset and
					// release still run.
					mMediaPlayer.stop();
				}catch(Exception e) {
					Log.e(TAG, "Media stop exception");
				}
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	/**
	 * Returns false only when setVolume throws; with no player it returns true.
	 */
	public boolean mute() {
		if( mMediaPlayer != null ) {
			try {
				mMediaPlayer.setVolume(0, 0);
			} catch (Exception e) {
				Log.e( TAG, "mute:"+e );
				return false;
			}
		}
		return true;
	}

	/**
	 * Always returns true and restores the volume from mSoundLevel, even if the constructor muted
	 * the player for a video.
	 */
	public boolean unMute() {
		if( mMediaPlayer != null ) {
			try {
				float soundVolume = QbicSmilUtils.getSoundVolume( mSoundLevel );
				mMediaPlayer.setVolume( soundVolume, soundVolume );
			} catch (Exception e) {
				Log.e(TAG, "Unmute:"+e);
			}
		}
		return true;
	}
	
}
