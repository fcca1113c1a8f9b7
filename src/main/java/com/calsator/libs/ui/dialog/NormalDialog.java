/*
 * A two-button dialog that shows a message and reports which button was pressed through
 * OnCallBackListener. The static factories set the listener and optional text on a new instance
 * before it is shown. onCreate then builds the views from those fields, so mDesc must be set
 * before the first show. Each button dismisses the dialog before calling the listener.
 */
package com.calsator.libs.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calsator.libs.R;

public class NormalDialog extends Dialog implements View.OnClickListener {

    private TextView mTvTitle, mBnLeft, mBnRight;
    private String mDesc;
    private OnCallBackListener mListener;

    public static NormalDialog getInstance(Context context, OnCallBackListener listener) {
        NormalDialog dialog = new NormalDialog(context);
        dialog.mListener = listener;
        return dialog;
    }

    public static NormalDialog getInstance(Context context, String desc, OnCallBackListener listener) {
        NormalDialog dialog = new NormalDialog(context);
        dialog.mListener = listener;
        dialog.mDesc = desc;
        return dialog;
    }


    public NormalDialog(Context context) {
        super(context, R.style.qys_transparent_style_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qys_dialog_advert_normal);
        initView();
    }

    private void initView() {
        mTvTitle = findViewById(R.id.tv_title);
        mBnLeft = findViewById(R.id.bn_left);
        mBnRight = findViewById(R.id.bn_right);
        // Null or empty text falls back to the qys_dialog_video string resource.
        if (TextUtils.isEmpty(mDesc)) {
            mTvTitle.setText(R.string.qys_dialog_video);
        } else {
            mTvTitle.setText(mDesc);
        }
        mBnLeft.setOnClickListener(this);
        mBnRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bn_left) {
            // Dismiss happens even with no listener; a null listener only means the press has no
            // further effect.
            NormalDialog.this.dismiss();
            if (mListener != null) {
                mListener.onLeft();
            }
        } else if (v.getId() == R.id.bn_right) {
            NormalDialog.this.dismiss();
            if (mListener != null) {
                mListener.onRight();
            }
        }
    }

    /**
     * Exactly one callback runs per button press, always after the dialog has been dismissed.
     */
    public interface OnCallBackListener {

        void onLeft();

        void onRight();
    }
}
