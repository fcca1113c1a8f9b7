/*
 * A video view that inflates a layout holding a texture view, cover image, progress bar and start
 * button, and hands playback to a VideoMediaImpl while taking that player's events through its own
 * MyVideoListener methods. A call to load made before the texture's surface exists keeps the URL,
 * and prepare runs later from onSurfaceTextureAvailable. Once prepared, the cover and spinner are
 * hidden and playback starts by itself. The host is expected to forward its lifecycle through
 * onPause, onResume and onDestroy. Completion, errors and container clicks are passed on to the
 * OnVideoCallbackListener given to load.
 */
package com.calsator.libs.widget.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calsator.libs.R;
import com.calsator.libs.util.Logger;

public class MyVideoView extends FrameLayout implements View.OnClickListener, MyVideoListener {
    private final String TAG = MyVideoView.class.getSimpleName();


    private Context mContext;
    private MyTextureView mTextureView;
    private SurfaceTexture mSurfaceTexture;
    private VideoMediaImpl mVideoMediaImpl;
    private ProgressBar mProgressBar;
    private OnVideoCallbackListener mListener;
    // set when load() is called before the surface exists; prepare then runs once it is available
    private boolean isLoad = false;
    /**
     * True only when onPause actually paused a playing video, so onResume restarts playback just
     * in that case; onCompletion clears it so a finished clip is not replayed on resume.
     */
    private boolean isResumePlay = false;
    private String mVideoUrl;
    private ImageView mIvCover;
    private FrameLayout mVideoContainer;
    private ImageView mIvStart;

    public MyVideoView(@NonNull Context context) {
        super(context);
        initView(context, null);
    }

    public MyVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }


    public MyVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        Logger.debug(TAG, "initView");
        mContext = context;
        inflate(context, R.layout.qys_my_video_view, this);
        mTextureView = findViewById(R.id.v_texture);

        mProgressBar = findViewById(R.id.v_progress);
        mIvCover = findViewById(R.id.iv_conver);
        mVideoContainer = findViewById(R.id.video_container);
        mIvStart = findViewById(R.id.bn_start);
        // The start button stays hidden until onPause pauses a playing video, and start hides it
        // again.
        mIvStart.setVisibility(View.GONE);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        mVideoContainer.setOnClickListener(this);

        // One player is created per view and reused by every later load; it is given this view,
        // which implements MyVideoListener.
        mVideoMediaImpl = new VideoMediaImpl(this);


    }


    /**
     * The listener passed in replaces any earlier one, and the spinner is shown until onPrepared,
     * onError or onPrepareErrorUi hides it.
     */
    public void load(String url, final OnVideoCallbackListener listener) {
        this.mListener = listener;
        this.mVideoUrl = url;
        mProgressBar.setVisibility(VISIBLE);
        if (mSurfaceTexture != null) {
            isLoad = false;
            mVideoMediaImpl.prepare(mVideoUrl, mSurfaceTexture, this.mListener);
        } else {
            isLoad = true;
        }
    }

    public ImageView getCoverView() {
        return mIvCover;
    }

    public void start() {
        // The isPlaying guard keeps a second call from restarting a player that is already
        // running.
        if (!mVideoMediaImpl.isPlaying()) {
            mIvStart.setVisibility(GONE);
            mVideoMediaImpl.start();
        }
    }

    public void onResume() {
        if (isResumePlay && !mVideoMediaImpl.isPlaying()) {
            start();
        }
    }
    public boolean isPlaying(){
       return mVideoMediaImpl.isPlaying();
    }

    public void onPause() {
        // Pausing records that playback was running, so a pause of an idle or finished player
        // leaves onResume with nothing to restart.
        if (mVideoMediaImpl.isPlaying()) {
            isResumePlay = true;
            mIvStart.setVisibility(VISIBLE);
            mVideoMediaImpl.pause();
        } else {
            isResumePlay = false;
        }
    }

    public void setSoundOpen(boolean isOpen) {
        mVideoMediaImpl.setVolume(isOpen);
    }

    /**
     * Dropping the surface reference means the next onSurfaceTextureAvailable stores the fresh
     * surface instead of reattaching the old one.
     */
    public void onDestroy() {
        mVideoMediaImpl.release();
        if (mSurfaceTexture != null) {
            mSurfaceTexture = null;
        }
    }

    @Override
    public void onPrepareErrorUi() {
        mProgressBar.setVisibility(GONE);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        Logger.debug(TAG,"onBufferingUpdate:"+percent+"="+Thread.currentThread().getName());
    }

    @Override
    public void onCompletion() {
        Logger.debug(TAG,"onCompletion:");
        isResumePlay = false;
        if (mListener != null) {
            mListener.onCompletion();
        }
    }

    @Override
    public void onError(int what, int extra) {
        Logger.debug(TAG,"onError:"+what+"="+extra);
        // The player is released on any error, and hiding the spinner lets container clicks reach
        // the listener again; the listener gets a fixed message rather than the numeric codes.
        mVideoMediaImpl.release();
        mProgressBar.setVisibility(GONE);
        if (mListener != null) {
            mListener.onError("播放异常");
        }
    }

    @Override
    public void onInfo(int what, int extra) {
        Logger.debug(TAG,"onInfo:"+what);

    }

    @Override
    public void onPrepared() {
        Logger.debug(TAG,"onPrepared:"+Thread.currentThread().getName());
        mIvCover.setVisibility(View.GONE);
        mProgressBar.setVisibility(GONE);
        // Playback starts as soon as preparation finishes, with no call to start needed from the
        // caller.
        if (!mVideoMediaImpl.isPlaying()) {
            mVideoMediaImpl.start();
        }
    }

    @Override
    public void onSeekComplete() {
        Logger.debug(TAG,"onSeekComplete");

    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        Logger.debug(TAG,"onVideoSizeChanged:"+width+"="+height);
        if (mTextureView != null) {
            // The reported video size is handed to the texture view whenever the player announces
            // it.
            mTextureView.setVideoSize(width, height);
        }
    }

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int widthSize, int heightSize) {
            Logger.debug(TAG, "onSurfaceTextureAvailable");
            // The first surface is stored, and a load that was waiting on it is prepared now with
            // the URL and listener saved by load.
            if (mSurfaceTexture == null) {
                mSurfaceTexture = surfaceTexture;
                if (isLoad) {
                    mVideoMediaImpl.prepare(mVideoUrl, mSurfaceTexture, mListener);
                }
            } else {
                // reattach the retained surface so playback keeps its output
                mTextureView.setSurfaceTexture(mSurfaceTexture);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Logger.debug(TAG, "onSurfaceTextureSizeChanged:" + width + "=" + height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Logger.debug(TAG, "onSurfaceTextureDestroyed");
            // Returning false tells TextureView not to release the SurfaceTexture, which keeps the
            // retained surface usable for the reattach in onSurfaceTextureAvailable.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.video_container) {
            bnVideo();
        }
    }

    // clicks are only forwarded once loading has finished
    private void bnVideo() {
        // The spinner goes GONE in onPrepared, onError and onPrepareErrorUi, so a click also
        // passes through after a failed load.
        if (mProgressBar.getVisibility() == GONE) {
            if (mListener != null) {
                mListener.onClick();
            }
        }
    }
}
