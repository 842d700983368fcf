package com.mibenix.taxiseguro.taxsur.driver;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application class. The screens report each pause and resume here, so it knows whether one
 * of them is in the foreground. It also sets up Universal Image Loader, which the dashboard and
 * the taximeter use to show images.
 */
public class MyApplication extends Application {

    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
