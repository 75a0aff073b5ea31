/*
 * A HandlerThread that starts itself on construction, so callers can take its looper straight
 * away.
 */
package com.dorrezo.moxiworld;

import android.os.HandlerThread;

/**
 * Looper thread for background queries; it is running once built, so getLooper() can be handed
 * to a Handler at once. quit() ends it.
 */
public class Worker extends HandlerThread {

    public Worker(String name) {
        super(name);
        start();
    }
}
