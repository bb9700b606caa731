package com.brinotra.forshared;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brinotra.forshared.activity.MainActivity;
import com.brinotra.forshared.utils.SmartLogin;
import com.brinotra.forshared.utils.SmartPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

import static org.robolectric.Shadows.shadowOf;

/** Waiting for background work under the paused main looper. */
public final class TestSupport {
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (true) {
            main.idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() - deadline > 0) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    public static void idleFor(long millis) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (System.nanoTime() < end) {
            main.idle();
            Thread.sleep(5);
        }
    }

    /** A token from the app server through the app's own SmartLogin, as the startup chain gets it. */
    public static void login(Context context) throws InterruptedException {
        SmartPreferences prefs = new SmartPreferences(context);
        if (!prefs.get_oauth_token().isEmpty()) return;
        new SmartLogin(context, false);
        waitFor("token", () -> !prefs.get_oauth_token().isEmpty());
    }

    /** Starts the stand-ins and the app as far as the signature check, then gets a token as the chain behind it would. */
    public static Application startBehindCheck() throws InterruptedException {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        login(app);
        return app;
    }

    /** The row view at a position, the list laid out on a full screen. */
    public static View row(RecyclerView list, int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Lays the list out scrolled to its end and tells its scroll listeners it came to rest there. */
    public static void scrollToEnd(RecyclerView recyclerView) {
        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
        layout(recyclerView);
        List<RecyclerView.OnScrollListener> listeners = ReflectionHelpers.getField(recyclerView, "mScrollListeners");
        for (RecyclerView.OnScrollListener listener : listeners) {
            listener.onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
        }
    }

    private TestSupport() {}
}
