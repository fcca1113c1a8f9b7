/*
 * Base activity that registers itself with the default EventBus in onCreate and unregisters in
 * onDestroy, so subclasses get events only while they exist.
 */
package com.calsator.libs.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

/**
 * 广告页面基类，负责EventBus的注册与注销
 */
public class AdBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
