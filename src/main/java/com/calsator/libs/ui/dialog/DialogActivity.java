/*
 * Shows a centered, screen-wide dialog-styled activity for the AdvertModel passed under
 * EXTRA_BEAN. One button just closes it; the other hands the model to AdvertDownloader and then
 * closes. WebAdActivity opens it when the page requests an APK but no network is available.
 */
package com.calsator.libs.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.calsator.libs.R;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.b.AdvertDownloader;
import com.calsator.libs.util.ScreenUtils;

public class DialogActivity extends Activity implements View.OnClickListener {

    public static final String EXTRA_BEAN = "bean";
    private AdvertModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qys_dialog_plugin);
        Intent intent = getIntent();
        model = (AdvertModel) intent.getSerializableExtra(EXTRA_BEAN);
        getWindow().setGravity(Gravity.CENTER);
        // Width is set to the full screen width, and the attributes are written back so the change
        // takes effect.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ScreenUtils.getScreenWidth();
        getWindow().setAttributes(params);
        initView();
    }

    private void initView() {
        findViewById(R.id.ad_btn1_tv).setOnClickListener(this);
        findViewById(R.id.ad_btn2_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ad_btn1_tv) {
            finish();
        } else if (id == R.id.ad_btn2_tv) {
            // Downloads the model read in onCreate, then closes the activity.
            AdvertDownloader.getInstance().downloadAdvert(model);
            finish();
        }
    }
}
