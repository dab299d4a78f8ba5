/*
 * Stores the running Application in a static field during onCreate, so code without a Context can
 * reach it.
 */
package com.example.cg_app;

import android.app.Application;

public class MyApplication extends Application {

    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

    }

    public static MyApplication getInstance() {
        return instance;
    }
}
