/*
 * Application subclass that installs multidex, keeps the app context and resources in statics,
 * then runs startup tasks and component init. It tracks foreground state by counting started
 * activities and tells the static stateListener true when the count goes from 0 to 1 and false
 * when it returns to 0. setAnalyticsDisabled switches tracking off or on, and persists only the
 * opt-out.
 */
package com.mivorio.dev710560.app877001;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MivorioApplication extends AirBopApplication {
    /**
     * Null until onCreate runs; a disable before then stops tracking but skips saving the
     * preference.
     */
    private static Context appContext;
    private static Resources appResources;
    /**
     * When one activity launches another, the new one starts before the old one stops, so the
     * count stays above zero and no background event fires.
     */
    public int startedActivityCount = 0;
    public interface StateListener {
        void onStateChanged(boolean inForeground);
    }

    /**
     * Disabling writes enable_analytics_fa as false; enabling leaves that stored preference as it
     * is and creates the FirebaseAnalytics instance.
     */
    static void setAnalyticsDisabled(boolean disabled) {
        if (disabled) {
            TrackingManager.disable();
            Context context = appContext;
            if (context != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (preferences != null) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("enable_analytics_fa", false);
                    edit.apply();
                }
                return;
            }
            return;
        }
        TrackingManager.enable(appContext);
        Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, makes classes from secondary dex files loadable for
        // the rest of startup.
        MultiDex.install(this);
    }

    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public final void onActivityDestroyed(Activity activity) {
            }

            public final void onActivityPaused(Activity activity) {
            }

            public final void onActivityResumed(Activity activity) {
            }

            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public final void onActivityStarted(Activity activity) {
                MivorioApplication.this.startedActivityCount++;
                // The listener is read at event time, so one assigned after onCreate still gets
                // later transitions.
                if (MivorioApplication.this.startedActivityCount == 1 && MivorioApplication.stateListener != null) {
                    MivorioApplication.stateListener.onStateChanged(true);
                }
            }

            public final void onActivityStopped(Activity activity) {
                MivorioApplication.this.startedActivityCount--;
                if (MivorioApplication.this.startedActivityCount == 0 && MivorioApplication.stateListener != null) {
                    MivorioApplication.stateListener.onStateChanged(false);
                }
            }
        });
        // Both statics are set before StartupTasks.run and AppComponents.init are called, so
        // getAppContext is non-null during them.
        appResources = getResources();
        appContext = getApplicationContext();
        StartupTasks.run();
        AppComponents.init(this);
    }
    /**
     * A single static slot: assigning a new listener replaces the previous one.
     */
    public static StateListener stateListener;
    public static Context getAppContext() {
        return appContext;
    }
}
