/*
 * Wraps an Android MediaPlayer so that it is built, driven and released on its own HandlerThread,
 * while player events are passed back through a handler bound to the thread that built this
 * object. prepare tears down any earlier player and thread before init starts a new thread and
 * begins asynchronous preparation there. start, pause, stop and setVolume post their player calls
 * to that thread. Player callbacks land on this object, are logged and are reposted to
 * MyVideoListener. OnVideoCallbackListener hears start, pause, load errors and progress. A Timer
 * task polls the player and reports a rising percentage held in mCurrentPlayProgress, which
 * prepare, completion, error and release reset to -1.
 */
package com.calsator.libs.widget.video;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.calsator.libs.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class VideoMediaImpl implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private final static String TAG = VideoMediaImpl.class.getSimpleName();

    /**
     * Assigned on the worker thread inside init's runnable, but cleared on the calling thread by
     * prepare and release, so it stays null until that runnable has run.
     */
    private MediaPlayer mediaPlayer;
    private MyVideoListener myVideoListener;
    /**
     * Each init starts a new thread; prepare and release quit it after its player is released, so
     * every player has its own looper.
     */
    private HandlerThread mMediaHandlerThread;
    private Handler mMediaHandler;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructed this
     * object; every listener call below goes through it.
     */
    private Handler handler = new Handler();
    private SurfaceTexture mSurfaceTexture;
    private OnVideoCallbackListener mListener;

    protected Timer mPlayTimer;
    protected ProgressTimerTask mProgressTimerTask;
    /**
     * Highest percentage reported for the current playback; -1 means none yet, so a first tick at
     * 0% still reports because 0 > -1.
     */
    private int mCurrentPlayProgress = -1;

    public VideoMediaImpl(MyVideoListener myVideoListener) {
        this.myVideoListener = myVideoListener;
    }


    /**
     * Progress state is cleared first, so the new stream starts reporting from zero, whatever the
     * previous one reached.
     */
    protected void prepare(final String url, final SurfaceTexture surfaceTexture, final OnVideoCallbackListener listener) {
        resetCurrentProgress();
        cancelProgressTimer();
        // An existing player is torn down on its own handler thread, even one that init's runnable
        // has yet to make there. Only after that thread quits is init posted back to the handler,
        // so the old and new players never overlap.
        if (mMediaHandler != null && mMediaHandlerThread != null) {
            // release the previous player on its own thread, then init the new one on the main thread
            final HandlerThread tmpHandlerThread = mMediaHandlerThread;
            // Captured before the fields are cleared below, because the posted runnable runs later
            // and would otherwise read null.
            final MediaPlayer mainMediaPlayer = mediaPlayer;
            mSurfaceTexture = null;
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    releasePlayer(mainMediaPlayer);
                    tmpHandlerThread.quit();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            init(url, surfaceTexture, listener);
                        }
                    });
                }
            });
            // With these cleared, start, pause, stop and setVolume do nothing until init assigns
            // the new handler and its runnable creates the player.
            mediaPlayer = null;
            mMediaHandler = null;
        } else {
            init(url, surfaceTexture, listener);
        }
    }

    private void init(final String playUrl, final SurfaceTexture texture, OnVideoCallbackListener listener) {
        mSurfaceTexture = texture;
        mListener = listener;
        mMediaHandlerThread = new HandlerThread("MyVideo");
        mMediaHandlerThread.start();
        mMediaHandler = new Handler(mMediaHandlerThread.getLooper());
        mMediaHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setLooping(false);

                    mediaPlayer.setOnPreparedListener(VideoMediaImpl.this);
                    mediaPlayer.setOnCompletionListener(VideoMediaImpl.this);
                    mediaPlayer.setOnBufferingUpdateListener(VideoMediaImpl.this);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                    mediaPlayer.setOnSeekCompleteListener(VideoMediaImpl.this);
                    mediaPlayer.setOnErrorListener(VideoMediaImpl.this);
                    mediaPlayer.setOnInfoListener(VideoMediaImpl.this);
                    mediaPlayer.setOnVideoSizeChangedListener(VideoMediaImpl.this);
                    // If this or any call above throws, the catch reports to both listeners on the
                    // handler's thread; the error text is the exception message, which can be
                    // null.
                    mediaPlayer.setDataSource(playUrl);
                    // Preparation finishes later through onPrepared, which this object receives
                    // because it was registered above.
                    mediaPlayer.prepareAsync();//准备异步
                    mediaPlayer.setSurface(new Surface(texture));
                } catch (Exception e) {
                    final String error = e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (myVideoListener != null) {
                                myVideoListener.onPrepareErrorUi();
                            }
                            if (mListener != null) {
                                mListener.onError("地址加载错误:" + error);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Full volume on both channels when isOpen is true, silence otherwise; a call made before the
     * player exists is dropped, not queued.
     */
    public void setVolume(final boolean isOpen) {
        if (mMediaHandler != null && mediaPlayer != null) {
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isOpen) {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    } else {
                        mediaPlayer.setVolume(0.0f, 0.0f);
                    }
                }
            });
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }


    /**
     * Player callbacks arrive on the player's looper thread; each one is reposted so
     * MyVideoListener runs on the handler's thread.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, final int percent) {
        Logger.log(TAG, "onBufferingUpdate:" + percent);
        handler.post(new Runnable() {
            @Override
            public void run() {
                myVideoListener.onBufferingUpdate(percent);
            }
        });
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.log(TAG, "onCompletion");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The timer is stopped and progress reset, so a replay starts reporting again from
                // 0%.
                myVideoListener.onCompletion();
                cancelProgressTimer();
                resetCurrentProgress();
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        Logger.log(TAG, "onError:" + what + "=" + extra);
        handler.post(new Runnable() {
            @Override
            public void run() {
                myVideoListener.onError(what, extra);
                cancelProgressTimer();
                resetCurrentProgress();
            }
        });

        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
        Logger.log(TAG, "onInfo:" + what + "=" + extra);
        handler.post(new Runnable() {
            @Override
            public void run() {
                myVideoListener.onInfo(what, extra);
            }
        });
        // Returning false marks the info as not handled by this object; the listener still
        // receives it.
        return false;
    }

    /**
     * 准备完成，异步操作
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.log(TAG, "onPrepared");
        handler.post(new Runnable() {
            @Override
            public void run() {
                myVideoListener.onPrepared();
            }
        });
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.log(TAG, "onSeekComplete");
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * 视频大小发生变化的回调
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
        Logger.log(TAG, "onVideoSizeChanged:" + width + "=" + height);
        handler.post(new Runnable() {
            @Override
            public void run() {
                myVideoListener.onVideoSizeChanged(width, height);
            }
        });

    }


    public boolean isPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return true;
        }
        return false;
    }

    /**
     * 获取当前播放进度
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            // Milliseconds are truncated to whole seconds, so 30500 ms gives 30.
            return mediaPlayer.getCurrentPosition() / 1000;
        }
        return 0;
    }

    /**
     * 获取视频总时长
     */
    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration() / 1000;
        }
        return 0;
    }

    /**
     * 开始播放
     */
    public void start() {
        // All three must be set, so a call made after prepare clears the fields and before init
        // replaces them does nothing.
        if (mediaPlayer != null && mMediaHandler != null && mMediaHandlerThread != null) {
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The timer and onStart are queued on the handler before the player starts on
                    // this thread; the progress task's isPlaying check skips any tick that runs
                    // before playback begins.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startProgressTimer();
                            if (mListener != null) {
                                mListener.onStart();
                            }
                        }
                    });
                    mediaPlayer.start();
                }
            });
        }
    }

    /**
     * 暂停播放
     */
    protected void pause() {
        if (mediaPlayer != null && mMediaHandler != null && mMediaHandlerThread != null) {
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The player pauses first, and only then are the timer cancelled and onPause
                    // sent, the reverse of the order in start.
                    mediaPlayer.pause();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressTimer();
                            if (mListener != null) {
                                mListener.onPause();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 停止播放
     */
    protected void stop() {
        if (mediaPlayer != null && mMediaHandler != null && mMediaHandlerThread != null) {
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike pause, no listener is told, and the progress high mark is kept.
                    cancelProgressTimer();
                    mediaPlayer.stop();
                }
            });
        }
    }

    /**
     * release
     */
    protected void release() {
        resetCurrentProgress();
        cancelProgressTimer();
        if (mMediaHandler != null && mMediaHandlerThread != null) {
            final HandlerThread tmpHandlerThread = mMediaHandlerThread;
            final MediaPlayer mainMediaPlayer = mediaPlayer;
            mSurfaceTexture = null;
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    releasePlayer(mainMediaPlayer);
                    tmpHandlerThread.quit();
                }
            });
            // Clears everything queued on the handler so far, such as listener calls the player
            // thread has already posted.
            handler.removeCallbacksAndMessages(null);
            mediaPlayer = null;
            mMediaHandler = null;
        }
    }

    /**
     * Runs on the player's thread, after init's runnable, so a player that it made after the field
     * was cleared is released here too.
     */
    private void releasePlayer(MediaPlayer mainMediaPlayer) {
        MediaPlayer tmpMediaPlayer = mainMediaPlayer;
        if (tmpMediaPlayer == null && mediaPlayer != null) {
            tmpMediaPlayer = mediaPlayer;
            mediaPlayer = null;
        }
        if (tmpMediaPlayer != null) {
            // The player is reset and its texture-backed surface detached before release frees it.
            tmpMediaPlayer.reset();
            tmpMediaPlayer.setSurface(null);
            tmpMediaPlayer.release();
        }
    }

    /**
     * A fresh Timer and task are made each time, because a cancelled Timer cannot schedule again;
     * the first tick runs at once, then every 120 ms on the Timer's own thread.
     */
    public void startProgressTimer() {
        cancelProgressTimer();
        mPlayTimer = new Timer();
        mProgressTimerTask = new ProgressTimerTask();
        mPlayTimer.schedule(mProgressTimerTask, 0, 120);
    }

    /**
     * The fields keep pointing at the cancelled objects; calling this again is harmless, since a
     * second cancel does nothing.
     */
    public void cancelProgressTimer() {
        if (mPlayTimer != null) {
            mPlayTimer.cancel();
        }
        if (mProgressTimerTask != null) {
            mProgressTimerTask.cancel();
        }
    }

    private void resetCurrentProgress() {
        mCurrentPlayProgress = -1;
    }

    public class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            // Read once: release and prepare may clear the field while this tick runs.
            MediaPlayer player = mediaPlayer;
            if (player == null || !player.isPlaying()) {
                return;
            }
            final int total = player.getDuration();
            // A zero or negative duration would break the division below, so the tick is skipped.
            if (total < 1) {
                return;
            }
            final int position = player.getCurrentPosition();
            // Rounded percentage: 30500 ms of 120000 gives 25.42, which rounds to 25.
            final int currentPlayProgress = Math.round(position * 1.0f * 100 / total);
            // Reports only when the percentage rises, so ticks within the same percent send
            // nothing, and after a backward seek nothing is sent until playback passes the old
            // high.
            if (currentPlayProgress > mCurrentPlayProgress) {
                mCurrentPlayProgress = currentPlayProgress;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            // Arguments are percent, seconds left and total seconds: 30500 of
                            // 120000 ms gives 25, 120 - 30 = 90 and 120. mCurrentPlayProgress is
                            // read when this runs, not when it was posted.
                            mListener.onProgress(mCurrentPlayProgress, total / 1000 - position / 1000, total / 1000);
                        }
                    }
                });
            }
        }
    }


}
