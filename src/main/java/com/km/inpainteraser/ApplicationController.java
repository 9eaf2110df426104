package com.km.inpainteraser;

import android.app.Application;

import b.e.a.a.b.d.b_2;
import b.e.a.b.c_2;
import b.e.a.b.j.d;
import b.e.a.c.e;

/**
 * onCreate runs once per process before any activity starts, so everything configured here is
 * ready before the first screen.
 */
public class ApplicationController extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        e.e(getApplicationContext(), "UniversalImageLoader/Cache");
        c_2.a_2 optionsBuilder = new c_2.a_2();
        optionsBuilder.C(R.drawable.loading);
        optionsBuilder.u();
        optionsBuilder.w();
        optionsBuilder.z(d.EXACTLY);
        // The display options are built first because the config builder below takes them as its
        // defaults.
        c_2 displayOptions = optionsBuilder.t();
        b.e.a.b.d imageLoader = b.e.a.b.d.g();
        b.e.a.b.e.a_2 configBuilder = new b.e.a.b.e.a_2(getApplicationContext());
        configBuilder.A(5);
        configBuilder.B(4);
        configBuilder.v();
        configBuilder.z(new b.e.a.a.b.d.d());
        configBuilder.z(new b_2(10485760));
        configBuilder.w(new b.e.a.a.a.c.b_2());
        configBuilder.u(displayOptions);
        imageLoader.h(configBuilder.t());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
