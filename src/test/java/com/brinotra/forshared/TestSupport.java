package com.brinotra.forshared;

import android.content.Context;
import android.os.Looper;

import com.brinotra.forshared.utils.SmartLogin;
import com.brinotra.forshared.utils.SmartPreferences;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

    private TestSupport() {}
}
