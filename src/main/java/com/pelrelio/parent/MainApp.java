/*
 * Application class that extends the multidex base and adds no setup of its own.
 */
package com.pelrelio.parent;

public class MainApp extends androidx.multidex.MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        getApplicationContext();
    }
}
