package com.pelrelio.parent;

public class MainApp extends c.p.b {

    @Override
    public void onCreate() {
        super.onCreate();
        // The returned context is not used.
        getApplicationContext();
    }
}
