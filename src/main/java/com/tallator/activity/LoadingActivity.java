/*
 * Splash screen. It first applies the saved language choice, then shows the loading layout and
 * opens MainActivity after 1.5 seconds. A stored "true" picks English and "false" picks Simplified
 * Chinese; with no stored value the device locale is left alone. A background thread waits, then
 * posts message 0 to a handler on the main thread, and that handler finishes this screen and
 * starts MainActivity.
 */
package com.tallator.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.calvavik.nvdemo.R;

import java.util.Locale;

public class LoadingActivity extends Activity {
    private Thread splashThread;

    /**
     * The handler is created on the main thread, so finish and startActivity run on the UI thread.
     * Returning true marks the message as handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                finish();
                Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
                startActivity(intent);
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference file and its key are both "isEnglish". When the key is missing, "default"
        // is returned and the locale is not changed.
        SharedPreferences localLanguage = getSharedPreferences("isEnglish", MODE_PRIVATE);
        String isEnglish = localLanguage.getString("isEnglish", "default");
        if (isEnglish.equals("default")) {
            getResources().getConfiguration().locale.getLanguage();
        } else if (isEnglish != null && isEnglish.equals("true")) {
            setLocale(Locale.ENGLISH);
        } else if (isEnglish != null && isEnglish.equals("false")) {
            setLocale(Locale.SIMPLIFIED_CHINESE);
        }
        // The locale must be set before the layout is inflated, or its strings would resolve in
        // the previous language.
        setContentView(R.layout.activity_loading);
        scheduleMainStart();
    }

    private void scheduleMainStart() {
        // The wait runs on its own thread so the splash stays responsive. An interrupt from
        // onDestroy lands in the catch block, so message 0 is never sent.
        splashThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                    handler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        splashThread.start();
    }

    /**
     * Back or a rotation ends this screen within the delay: its wait and any message already sent
     * are dropped, so only the screen still shown opens MainActivity.
     */
    @Override
    protected void onDestroy() {
        splashThread.interrupt();
        handler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Changes the resources' configuration in place and pushes it back with updateConfiguration,
     * so later resource lookups in this process use the new locale.
     */
    private void setLocale(Locale locale) {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }
}
