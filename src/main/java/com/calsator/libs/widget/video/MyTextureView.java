/*
 * A TextureView that, once setVideoSize gives positive dimensions, shrinks one side of its normal
 * measurement so the view keeps the video's aspect ratio inside the space it would otherwise take;
 * until then it measures like a plain TextureView.
 */
package com.calsator.libs.widget.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 按视频宽高比测量的TextureView
 */
public class MyTextureView extends TextureView {
    private int mVideoWidth;
    private int mVideoHeight;

    public MyTextureView(Context context) {
        super(context);
    }

    public MyTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置视频宽高，重新测量
     */
    public void setVideoSize(int width, int height) {
        this.mVideoWidth = width;
        this.mVideoHeight = height;
        // requestLayout makes onMeasure run again with the new ratio.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 视频宽高未知时按默认测量
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // 在测量范围内保持视频宽高比
        if (mVideoWidth * height > width * mVideoHeight) {
            height = width * mVideoHeight / mVideoWidth;
        } else {
            width = height * mVideoWidth / mVideoHeight;
        }
        // Neither side grows past the default measurement, so the view never exceeds the space its
        // parent allowed.
        setMeasuredDimension(width, height);
    }
}
