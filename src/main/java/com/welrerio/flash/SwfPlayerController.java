/*
 * Drives a native SWF player from GL frame callbacks and plays its sound through MediaPlayer.
 * Player state lives in one static mPlayerState (IDLE, INIT, PLAY, PAUSE, RESUME, DESTROY).
 * resetSwfFile, controlSwfPlaying and destroySurface set it under the instance lock, and
 * onFrameDrawStart then runs the matching native start, draw or destroy on the GL thread.
 * onFrameDrawEnd paces frames by posting a delayed render on the view's handler, and
 * mRenderRunnableRun marks that one render is pending. The constructor starts a shared thread for
 * native audio setup and waits until it has run. Static helpers play media.mp3 and event sounds,
 * tracking muted time so that unmuting seeks to where playback would have reached.
 */
package com.welrerio.flash;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class SwfPlayerController implements OnFrameDrawListener {
	static final String TAG = "SwfPlayer";
    /**
     * Uptime in ms at which the last animated frame began; onFrameDrawEnd subtracts it from now,
     * and a reset to 0 makes the next check render at once.
     */
    long mStartTime = 0;
    /**
     * Minimum ms between animated frames; the default of 40 gives 25 frames per second.
     */
    int mTimeSpan;
    /**
     * Last requested play mode; -1 until resetSwfPlayMode is first called.
     */
    int mMode;
    /**
     * Set by resetSwfPlayMode on any thread and cleared by onFrameDrawStart, so nativeChangeMode
     * always runs on the GL thread.
     */
    boolean mModeChange = false;
    GLSurfaceViewHolder mSurfaceView;
    String mSwfPath;
    
    static {
        System.loadLibrary("jniswfplayer");
    }
    
    /**
     * Blocks the caller until the shared SDL thread has set mThreadInit, then puts the shared
     * player state back to IDLE.
     */
    public SwfPlayerController(GLSurfaceViewHolder view) {
        mSurfaceView = view;
        Log.i(TAG, "mSDLThread " + mSDLThread + " mPlayerState=" + mPlayerState);
        // mSDLThread is static, so only the first controller, or the first one after destroy(),
        // starts the thread.
        if (mSDLThread == null) {
            mSDLThread = new Thread(new SDLMain(), "SDLThread");
            mSDLThread.start();
        }
        
        // SDLMain sets the flag under this same lock, so the notify cannot be missed, and the loop
        // also covers a thread that finished before wait was reached.
        synchronized (mSDLThread) {
			// 等待直至线程初始化成功
	        while (!mThreadInit) {
	            try {
	            	mSDLThread.wait();
	            } catch (InterruptedException ignored) {
	            }
	        }
		}
        
        mStartTime = 0;
        mTimeSpan = DEFAULT_TIME_INTERVAL;
        mPlayerState = PLAYER_STATE_IDLE;
        mMode = -1;
    }
    
    void setUpdateFPS(int fps) {
    	Log.i(TAG, "setUpdateFPS " + fps);
    	// Integer division, for example 30 fps gives 33 ms; fps of 0 throws ArithmeticException,
    	// and above 1000 gives 0, so every frame end renders at once.
    	mTimeSpan = 1000/fps;
    }
    
    public void resetSwfFile(String swf) {
    	// Clears the mp3 directory and all players before the new file starts.
    	initSound();
    	
    	Log.i(TAG, "resetSwfFile is called " + swf + " mswffile=" + mSwfPath);
    	synchronized (this) {
    		// A playing file goes to DESTROY, so the next draw tears it down on the GL thread and
    		// then re-enters INIT with the new path. A set but missing path is torn down the same
    		// way.
    		if (isValidSwf(mSwfPath)) {
    			// 当前是正常播放状态
    			/** 取消draw循环 */
    			removeRenderRunnable();
    			mPlayerState = PLAYER_STATE_DESTROY;
    		} else if (mSwfPath != null) {
    			Log.e(TAG, "should not enter into the case, swf file should be valid");
    			removeRenderRunnable();
    			mPlayerState = PLAYER_STATE_DESTROY;
    		} else {
    			removeRenderRunnable();
    			mPlayerState = PLAYER_STATE_INIT;
    		}
    		
    		// The new path is stored only after the branch above has judged the old one.
    		mSwfPath = swf;
    		mStartTime = 0;
		}
    	
    	/** 激活draw一次，开始播放新的Swf文件 */
    	if (mHandler != null) {
    		mHandler.post(new Runnable() {
				@Override
				public void run() {
					requestRender();
				}
    		});
    	}
    }
    
    /**
     * Only records the mode; it reaches native code at the next frame start and does not request
     * one.
     */
    public void resetSwfPlayMode(int mode) {
    	if (mMode != mode) {
    		mModeChange = true;
    		mMode = mode;
    	}
    }
    
    /**
     * Cancels a posted delayed render and clears the flag, otherwise onFrameDrawStart would keep
     * skipping draws.
     */
    private void removeRenderRunnable() {
        if (mHandler != null && mRenderRunnableRun) {
            mHandler.removeCallbacks(mRenderRunnable);
            mRenderRunnableRun = false;
        }
    }
    
    /** 中断或继续播放swf，参数play为true是继续播放，为false时中断 */
    public void controlSwfPlaying(boolean play) {
    	// Does nothing, not even a render, unless the current path names an existing file.
    	synchronized (this) {
    		if (isValidSwf(mSwfPath)) {
    			if (play) {
    				// RESUME draws exactly like PLAY in onFrameDrawStart.
    				mPlayerState = PLAYER_STATE_RESUME;
        			soundPlay();
    			} else {
    				mPlayerState = PLAYER_STATE_PAUSE;
        			soundStop();
    			}
    			
    			/** 激活draw循环 */
    			requestRender();
    		}
		}
    }
    
    /** SDL can only be initialized once jthough it can be reset a swf path repeatedly.
     * So wait the intialization be completed.
     */
    private static boolean mThreadInit = false;
    /**
     * Notifies waiters before calling nativeSDLAudioInit, so the constructor returns while native
     * audio setup may still be running.
     */
    class SDLMain implements Runnable {
        public void run() {
        	synchronized (mSDLThread) {
				mThreadInit = true;
				mSDLThread.notifyAll();
			}
        	Log.i("SDL", "SDL MAIN RUNNABLE");
    		nativeSDLAudioInit();
        }
    }
    
    /**
     * Reads the static flag without taking the thread lock.
     */
    public static boolean queryThreadInitStatus() {
    	return mThreadInit;
    }

    @Override
	public void onSetDisplaySize(int w, int h) {
    	Log.i(TAG, "onSetDisplaySize w=" + w + " height=" + h);
    	nativeSetDisplay(w, h);
    	synchronized (this) {
        	// Lets a paused player redraw one still frame at the new size.
        	mSurfaceChanged = true;
		}
    	requestRender();
	}
	
	@Override
	public void onFrameDrawStart() {
		// Requires that the holder given to the constructor is a GLSurfaceView; the cast throws
		// otherwise.
		if (mHandler == null) {
			/** cache the handler from GLSurfaceView */
			mHandler = ((GLSurfaceView)mSurfaceView).getHandler();
		}
		
		synchronized (this) {
			// Applied before the state switch, so a mode change takes effect even while IDLE.
			if (mModeChange) {
				mModeChange = false;
				nativeChangeMode(mMode);
			}

			switch (mPlayerState) {
			case PLAYER_STATE_IDLE:
				// Returns before mSurfaceChanged is cleared.
				return;
			case PLAYER_STATE_INIT:
				// Passes this controller as the native callback object; no frame is drawn on this
				// call, and because state becomes PLAY, onFrameDrawEnd asks for the next frame.
				nativeStart(this, mSwfPath , mp3FilePath+"/"+"media.mp3");
				mPlayerState = PLAYER_STATE_PLAY;
				break;
			case PLAYER_STATE_RESUME:
			case PLAYER_STATE_PLAY:
	    		/** draw one frame unless a delayed render is still pending */
	    		synchronized (mHandler) {
		            // A render requested from elsewhere while a paced render is still posted is
		            // skipped, so the frame rate never exceeds 1000/mTimeSpan.
		            if (!mRenderRunnableRun) {
		            	mStartTime = SystemClock.uptimeMillis();
						nativeDrawFrame(true, false);
		            } else {
		            	Log.w(TAG, "ignore draw because not fps floor");
		            }
				}
				break;
			case PLAYER_STATE_PAUSE:
				// Draws a still frame only after a size change; otherwise a paused player draws
				// nothing.
				if (mSurfaceChanged) {
					mSurfaceChanged = false;
					nativeDrawFrame(false, false);
				}
	    		return;
			case PLAYER_STATE_DESTROY:
				/** 确保取消draw循环  */
				removeRenderRunnable();
				
				/** 执行只能在opengl线程里面进行  */
				nativeDestroy();
				
				// destroySurface nulls the path first, so a destroy from there ends in IDLE, while
				// resetSwfFile leads to INIT and a fresh nativeStart.
				if (isValidSwf(mSwfPath)) {
					mPlayerState = PLAYER_STATE_INIT;
				} else {
					mPlayerState = PLAYER_STATE_IDLE;
				}
				break;
			default:                            
				break;
			}
			
			// Reached only by INIT, PLAY, RESUME, DESTROY and unknown states; the returning cases
			// skip it.
			mSurfaceChanged = false;
		}
	}
	
	@Override
	public void onFrameDrawEnd() {
		// mPlayerState is volatile and read here without the instance lock.
		if (mHandler == null || mPlayerState == PLAYER_STATE_DESTROY || mPlayerState == PLAYER_STATE_IDLE 
				|| mPlayerState == PLAYER_STATE_PAUSE) {
			return;
		}
		
		/** 延时调用requestRender，激活mRenderRunnable，用以控制播放帧率 */
        synchronized (mHandler) {
            if (!mRenderRunnableRun) {
            	// Example with mTimeSpan 40: a frame started at 1000 and ending at 1015 gives 15,
            	// so a render is posted 25 ms later at 1040; ending at 1045 renders at once.
            	long timePast = SystemClock.uptimeMillis() - mStartTime;
            	if (timePast >= mTimeSpan) {
            		this.requestRender();
            	} else {
            		if (mHandler != null) {
            			mRenderRunnableRun = true;
            			mHandler.postDelayed(mRenderRunnable, mTimeSpan - timePast);
            		}
            	}
            }
		}
	}
	
	/**
	 * Nulling the path makes the next draw destroy native state and settle in IDLE until
	 * resetSwfFile supplies a new file.
	 */
	public void destroySurface() {
		/** 当GLSurfaceView被销毁时修改状态，使GLSurfaceView被重生后，进入DESTROY状态 */ 
		synchronized (this) {
			mSwfPath = null;
			mPlayerState = PLAYER_STATE_DESTROY;
		}
		this.requestRender();
	}
	
	private void initInThread() {
	}
	
	private void requestRender() {
        mSurfaceView.requestRender();
	}
	
	/**
	 * Only a non-empty path to an existing regular file counts; directories and missing files
	 * return false.
	 */
	private boolean isValidSwf(String path) {
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.isFile()) {
				return true;
			}
		}
		
		return false;
	}

	public static native void nativeChangeMode(int mode);
	public static native void nativeSDLAudioInit();
	public static native void nativeSetWallpaperOffset(float percent);
	public static native void nativeStart(Object sw, String swfPath, String mp3Path);
	public static native void nativeOnKeyEvent(int unicodeChar, int keyCode);
	public static native void nativeOnTouchEvent(int action, int pointerId, float x, float y);
	public static native boolean nativeDrawFrame(boolean isAnimation, boolean isIdle);
	public static native void nativeDestroy();
	public static native void nativeSetDisplay(int w, int h);
	private static native void nativePause();
	private static native void nativeResume();
	public static native void nativeRunAudioThread();
    
    
    // EGL functions
    public static boolean createGLContext(int majorVersion, int minorVersion) {
    	/** 不用初始化 */
        return true;
    }
    
    /**
     * A no-op because GLSurfaceView owns the context and swaps buffers itself.
     */
    public static void flipBuffers() {
    	/** 不用初始化 */
    }
    

    // Audio
    
    private static Thread mAudioThread;
    /**
     * Holds the last buffer returned by audioInit, shared across calls.
     */
    private static Object buf;
    
    /**
     * Raises desiredFrames to the platform minimum, rounded up to whole frames, starts the native
     * audio thread and returns a sample buffer.
     */
    public static Object audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
        int channelConfig = isStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        // Bytes per frame, from 1 for 8-bit mono to 4 for 16-bit stereo.
        int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);
       
        // Let the user pick a larger buffer if they really want -- but ye
        // gods they probably shouldn't, the minimums are horrifyingly high
        // latency already
        desiredFrames = Math.max(desiredFrames, (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);

        audioStartThread();
        if (is16Bit) {
            // Length counts samples, not bytes: frames times channels, so 3536 stereo frames give
            // short[7072].
            buf = new short[desiredFrames * (isStereo ? 2 : 1)];
        } else {
            buf = new byte[desiredFrames * (isStereo ? 2 : 1)];
        }
        return buf;
    }
    
    /**
     * Each call replaces mAudioThread, so audioQuit joins only the latest thread.
     */
    public static void audioStartThread() {
        mAudioThread = new Thread(new Runnable() {
            public void run() {
            	Log.i("SDL", "SDL AUDIO TRACK ALWAYS PLAY");
                nativeRunAudioThread();
            }
        });

        // I'd take REALTIME if I could get it!
        mAudioThread.setPriority(Thread.MAX_PRIORITY);
        mAudioThread.start();
    }

    public static void audioWriteShortBuffer(short[] buffer) {
    	String path = mp3FilePath + "/" + "media.mp3";
    	File file = new File(path);
    	// mCount gates creation, so only the first call after initSound, and only once media.mp3
    	// exists, builds the background player; later calls do nothing.
    	if (file.exists() && mCount == 0) {
    		mMediaPlayer = createMediaPlayer(file);
    		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
        		
        		@Override
        		public void onCompletion(MediaPlayer mp) {
        			// Releases the finished player and clears the reference so pause, resume and
        			// initSound skip it.
        			mp.release();
        			mMediaPlayer = null;
        		}
        	});
        	if (mIsPlaySound) {
        		mMediaPlayer.start();
        	} else {
        		// Marks when playback would have begun while muted, so isPlaySound(true) can seek
        		// forward by the elapsed time.
        		mMediaPlayerTime = System.currentTimeMillis();
        	}
        	mCount++;
    	}
    	
    	
}
    
    /**
     * playCount is the number of replays after the first play, so 2 plays the sound three times:
     * completions at counts 0 and 1 restart it, and the one at count 2 releases it.
     */
    public static void eventSoundPlay(String path, int playCount) {
    	File file = new File(path);
    	// The counters are shared by all event sounds and reset even when the file is missing.
    	mPlayCount = 0;
    	repeateCount = playCount;
    	if (file.exists()) {
    		mRunEventMediaPlayer = createMediaPlayer(file);
    		if (mEventSoundMedia == null) {
    			mEventSoundMedia = new HashMap<String, MediaPlayer>();
			}
    		// A second sound for the same path replaces and releases the earlier player.
    		MediaPlayer earlier = mEventSoundMedia.put(path, mRunEventMediaPlayer);
    		if (earlier != null) {
    			earlier.release();
    		}
    		mRunEventMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
    			
    			@Override
    			public void onCompletion(MediaPlayer mp) {
    				// The counters belong to the newest player; an earlier one ends here.
    				if (mp == mRunEventMediaPlayer && mPlayCount < repeateCount) {
    					mp.start();
    					mPlayCount++;
    				} else {
    					mp.release();
    					// Removes the map entry only if it still points at this player, since a
    					// newer player for the same path may have replaced it.
    					if (mEventSoundMedia.get(path) == mp) {
    						mEventSoundMedia.remove(path);
    					}
    					if (mRunEventMediaPlayer == mp) {
    						mRunEventMediaPlayer = null;
    					}
    				}
    			}
    		});
    		if (mIsPlaySound) {
    			mRunEventMediaPlayer.start();
    		} else {
    			mEventMediaPlayerTime = System.currentTimeMillis();
    		}
    	}
    }
    
    /**
     * Only a player that is playing is stopped; while muted, players stay paused in the map until
     * initSound releases them.
     */
    public static void eventSoundStop(String path) {
    	if (mIsPlaySound && mEventSoundMedia != null) {
    		MediaPlayer player = mEventSoundMedia.get(path);
    		if (player != null && player.isPlaying()) {
    			player.stop();
    			player.release();
    			mEventSoundMedia.remove(path);
    			if (mRunEventMediaPlayer == player) {
    				mRunEventMediaPlayer = null;
    			}
    		}
    	}
    }
    
    public static void audioWriteByteBuffer(byte[] buffer) {
    	String path = mp3FilePath + "/" + "media.mp3";
    	File file = new File(path);
    	// Same one-time creation as audioWriteShortBuffer, gated by mCount.
    	if (file.exists() && mCount == 0) {
    		mMediaPlayer = createMediaPlayer(file);
    		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
    			
    			@Override
    			public void onCompletion(MediaPlayer mp) {
    				mp.release();
    				mMediaPlayer = null;
    			}
    		});
    		if (mIsPlaySound) {
    			mMediaPlayer.start();
    		} else {
    			mMediaPlayerTime = System.currentTimeMillis();
    		}
    		mCount++;
    	}
    	
    }

    /**
     * join blocks until nativeRunAudioThread returns, then all sound state is cleared.
     */
    public static void audioQuit() {
    	if (mAudioThread != null) {
    		try {
    			mAudioThread.join();
    		} catch(Exception e) {
    			Log.v("SDL", "Problem stopping audio thread: "+e);
    		}
    		mAudioThread = null;
    	}
    	
    	initSound();
    }
    
    public static void initSound() {
    	// 清除mp3文件，停止mediaplayer
    	File file = new File(mp3FilePath);
    	if (file.exists()) {
    		// deleteFile removes files recursively but leaves the directories themselves.
    		deleteFile(file);
    	}
    	// The event player is also held in the map, so the loop below releases it.
    	mRunEventMediaPlayer = null;
    	if (mEventSoundMedia != null) {
    		for (MediaPlayer player : mEventSoundMedia.values()) {
    			player.release();
    		}
    		mEventSoundMedia.clear();
    	}
    	if (mMediaPlayer != null) {
    		mMediaPlayer.stop();
    		mMediaPlayer.release();
    		mMediaPlayer = null;
    	}
    	mMediaPlayerTime = 0;
        mPauseStartTime = 0;
        mBackSoundPausePosition = 0;
        mEventSoundPausePosition = 0;
        mInvisiableTime = 0;
        mEventMediaPlayerTime = 0;
    	// Back to 0 so the next audio write creates a new background player.
    	mCount = 0;
    }

    //////////////////////////////////////////////////////////////
    ///////////////////////   SOUND   ////////////////////////////
    //////////////////////////////////////////////////////////////
    
    public static String mp3FilePath = "";
    /**
     * Background player for media.mp3; null when absent, finished or cleared.
     */
    public static MediaPlayer mMediaPlayer = null;
    /**
     * Zero until the background player has been created since the last initSound.
     */
    static int mCount = 0;
    private static long mMediaPlayerTime = 0;
    private static int mPlayCount = 0;
    private static int repeateCount = 0;
    private static HashMap<String, MediaPlayer> mEventSoundMedia = null;
    private static MediaPlayer mRunEventMediaPlayer = null;
    /**
     * Global sound switch; while false, players stay paused and elapsed time is tracked instead.
     */
    private static boolean mIsPlaySound = true;
    /**
     * When the current muted or paused stretch began.
     */
    private static long mPauseStartTime = 0;
    private static int mBackSoundPausePosition = 0;
    private static int mEventSoundPausePosition = 0;
    /**
     * Paused time that soundPlay added up while muted; it is subtracted on unmute because the
     * animation was not advancing then.
     */
    private static long mInvisiableTime = 0;
    private static long mEventMediaPlayerTime = 0;
    
    /**
     * Unmuting seeks to the saved position plus time since mute minus paused time: muted at 5000
     * ms position, unmuted 3000 ms later with mInvisiableTime 1000, it seeks to 7000.
     */
    public static void isPlaySound(boolean isPlaySound) {
    	mIsPlaySound= isPlaySound;
    	long time = System.currentTimeMillis();
    	// A pause counts as muted time only from the mute on, even one that began before it.
    	mPauseStartTime = time;
    	if (mMediaPlayer != null) {
    		if (mIsPlaySound) {
    			int playTime = (int) (time - mInvisiableTime - mMediaPlayerTime);
    			mMediaPlayer.seekTo(mBackSoundPausePosition + playTime);
    			mMediaPlayer.start();
    		} else {
    			mBackSoundPausePosition = mMediaPlayer.getCurrentPosition();
    			mMediaPlayer.pause();
    			mMediaPlayerTime = time;
    		}
    	}
    	if (mRunEventMediaPlayer != null) {
    		if (mIsPlaySound) {
    			int playTime = (int) (time - mInvisiableTime - mEventMediaPlayerTime);
    			mRunEventMediaPlayer.seekTo(mEventSoundPausePosition + playTime);
    			mRunEventMediaPlayer.start();
    		} else {
    			mEventSoundPausePosition = mRunEventMediaPlayer.getCurrentPosition();
    			mRunEventMediaPlayer.pause();
    			mEventMediaPlayerTime = time;
    		}
    	}
    	
    }
    
    public static void soundPlay() {
		if (mIsPlaySound) {
			// controlSwfPlaying sets RESUME before calling this, so the PAUSE check matters only
			// for other callers.
			if (mPlayerState != PLAYER_STATE_PAUSE) {
				if (mMediaPlayer != null) {
					mMediaPlayer.start();
				}
				if (mRunEventMediaPlayer != null) {
					mRunEventMediaPlayer.start();
				}
			}
			// With sound on, earlier muted pause time no longer applies.
			mInvisiableTime = 0;
		} else {
			// Adds the pause that just ended, measured from soundStop or the mute.
			mInvisiableTime += System.currentTimeMillis() - mPauseStartTime;
		}
    }
    
    public static void soundStop() {
		if (mIsPlaySound) {
			if (mMediaPlayer != null) {
	    		mMediaPlayer.pause();
	    	}
	    	if (mRunEventMediaPlayer != null) {
	    		mRunEventMediaPlayer.pause();
	    	}
		} else {
			// While muted there is nothing to pause, so only the start of the pause is noted.
			mPauseStartTime = System.currentTimeMillis();
		}
    	
    }
    
    /** Player state, used for drawing controller */
    private static final int PLAYER_STATE_IDLE = 0;
    private static final int PLAYER_STATE_INIT = 1;
    private static final int PLAYER_STATE_PLAY = 2;
    private static final int PLAYER_STATE_PAUSE = 3;
    private static final int PLAYER_STATE_RESUME = 4;
    private static final int PLAYER_STATE_DESTROY = 5;
    
    
    /**
     * Static and volatile: shared by every controller and read without a lock in onFrameDrawEnd.
     */
    private static volatile int mPlayerState = PLAYER_STATE_IDLE;
    private static final float RADIO_DRAW_NEXT = 0.85f;
    private static final int DEFAULT_TIME_INTERVAL = 40;
    private static Thread mSDLThread;
    /**
     * Null until the first onFrameDrawStart fetches it from the view.
     */
    Handler mHandler;
    HandlerThread mHandlerThread;
    
    /**
     * Re-checks the flag under the lock so that a post cancelled by removeRenderRunnable, yet
     * already running, does not render.
     */
    private Runnable mRenderRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (mHandler) {
                if (mRenderRunnableRun) {
                    requestRender();
                    mRenderRunnableRun = false;
                }
            }
        }
    };
    
    /**
     * True while one delayed render is posted; guarded by the mHandler lock in the draw paths.
     */
    boolean mRenderRunnableRun = false;
    /**
     * Set on a size change and consumed at the next frame start.
     */
    boolean mSurfaceChanged = false;
    
    /**
     * Waits for SDLMain.run to finish, then clears the thread; mThreadInit stays true, so a later
     * constructor starts a new thread without waiting for it.
     */
    protected void destroy() {
        Log.v("SDL", "onDestroy()");
        if (mSDLThread != null) {
            try {
                mSDLThread.join();
            } catch(Exception e) {
                Log.v("SDL", "Problem stopping thread: " + e);
            }
            mSDLThread = null;
        }
    }
    
    /**
     * Prepares synchronously from the file's descriptor; on any failure the error is printed and
     * an unprepared player is returned.
     */
    private static MediaPlayer createMediaPlayer(File f) {
    	MediaPlayer mPlayer = new MediaPlayer();

            mPlayer.setOnErrorListener(new OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        Log.e(this.getClass().getName(), "Error in MediaPlayer: (" + what + ") with extra (" + extra + ")" );
                        // Returning false lets MediaPlayer go on to call the completion listener,
                        // which releases the player.
                        return false;
                    }
                    });

            FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				mPlayer.setDataSource(fis.getFD());

			    mPlayer.prepare();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The stream is closed whether or not prepare succeeded.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
        
        return mPlayer;
    }
    
    /**
     * Recurses into directories, deleting their files but not the directories themselves.
     */
    public static void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            }else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                	deleteFile(files[i]);
                }
            }
        } else {
            System.out.println("所删除的文件不存在！"+'\n');
        }
    }
}
