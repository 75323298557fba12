/*
 * Binds a callback to a main-looper Handler, so MessageCenter messages reach it on the UI thread
 * whatever thread sent them.
 */
package com.garrevan.base.core;

import android.os.Handler;
import android.os.Looper;

/**
 * A main-thread handler that receives the messages of {@link MessageCenter} while it is added.
 */
public class HandlerWrapper {
    final Handler handler;

    public HandlerWrapper(Handler.Callback callback) {
        handler = new Handler(Looper.getMainLooper(), callback);
    }

    public void addSelf(HandlerWrapper wrapper) {
        MessageCenter.register(wrapper);
    }

    public void removeSelf(HandlerWrapper wrapper) {
        MessageCenter.unregister(wrapper);
        // Drops messages already queued for the given wrapper, so none reach its callback after
        // removal.
        wrapper.handler.removeCallbacksAndMessages(null);
    }
}
