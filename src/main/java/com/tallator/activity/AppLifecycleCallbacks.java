/*
 * Counts the activities that are started but not yet stopped, and from that count tracks whether
 * the app is in the background, by acting as the application's activity lifecycle callbacks. Start
 * and stop move the counter. When a stop brings it to zero, the app is marked as in the background
 * and the stop time is recorded, and the next resume clears both. Creating and destroying any
 * activity are passed on to the app object as cancelExit and delayExitOnDestroy calls.
 */
package com.tallator.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Description: 监听Activity生命周期
 * <p/>
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String logTag = AppLifecycleCallbacks.class.getSimpleName();

    /**
     * Wall-clock milliseconds at which the count last dropped to zero; 0 once any activity
     * resumes.
     */
    public long stoppedAtMillis = 0;
    // 已启动（未停止）的Activity数量
    public int activeActivityCount = 0;
    public boolean appVisible = true;
    // 判断程序是否处于后台
    public boolean inBackground = true;

    Applications app;

    /**
     * app may be null; each callback that uses it checks first.
     */
    public AppLifecycleCallbacks(Applications app) {
        this.app = app;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (app != null) {
            app.cancelExit();
        }

        Log.d(logTag, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(logTag, "onActivityStarted - " + activity.getClass().getName());

        activeActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(logTag, "onActivityResumed");

        inBackground = false;
        stoppedAtMillis = 0;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(logTag, "onActivityPaused");

    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(logTag, "onActivityStopped");
        // Paired with the increment in onActivityStarted. When moving from one activity to
        // another, the new one starts before the old one stops, so the count goes 1, 2, 1 and
        // never reaches zero.
        activeActivityCount--;
        if (activeActivityCount == 0) {
            // 表示App进入后台
            inBackground = true;
            stoppedAtMillis = System.currentTimeMillis();
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(logTag, "onActivitySaveInstanceState");

    }


    @Override
    public void onActivityDestroyed(Activity activity) {
        if (app != null) {
            app.delayExitOnDestroy();
        }

        Log.d(logTag, "onActivityDestroyed");
    }

}
