package com.ralrotra.gendaphool.fauz;

import android.app.Application;

/**
 * The app, which makes its connectivity state known to NetworkUtils before any component starts.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs first, since NetworkUtils.isConnected needs the service set.
        NetworkUtils.init(this);
    }
}
