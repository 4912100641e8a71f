/*
 * Keeps the running Application in static fields during onCreate, so code without a Context can
 * reach it, its application context and the single AVMPSigner it builds there.
 */
package com.galvovex.yunganzi;

import android.app.Application;
import android.content.Context;

import com.galvovex.yunganzi.stub.AVMPSigner;

/**
 * The start: Android creates it from the manifest before anything else runs.
 */
public class ReaderApplication extends Application {

    /**
     * Both statics stay null until onCreate runs, so anything that reads them earlier gets null.
     */
    public static Context applicationContext;

    private static ReaderApplication instance;

    private AVMPSigner avmp;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationContext = getApplicationContext();
        avmp = new AVMPSigner();
    }

    public static ReaderApplication getInstace() {
        return instance;
    }

    public AVMPSigner getAVMP() {
        return avmp;
    }
}
