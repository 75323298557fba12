/*
 * Keeps a static set of HandlerWrapper instances, which join and leave through HandlerWrapper, and
 * broadcasts each numbered message to all of them.
 */
package com.garrevan.base.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each message to every registered {@link HandlerWrapper}, on the main thread.
 */
public class MessageCenter {
    /**
     * Copy-on-write, so a send iterates a snapshot and may run on any thread while wrappers join
     * or leave.
     */
    private static final List<HandlerWrapper> wrappers = new CopyOnWriteArrayList<>();

    static void register(HandlerWrapper wrapper) {
        if (!wrappers.contains(wrapper)) {
            wrappers.add(wrapper);
        }
    }

    static void unregister(HandlerWrapper wrapper) {
        wrappers.remove(wrapper);
    }

    public static void sendMsg(int what) {
        sendMsg(what, null);
    }

    public static void sendMsg(int what, Object obj) {
        for (HandlerWrapper wrapper : wrappers) {
            // Each wrapper gets its own Message, since one Message cannot be queued on two
            // handlers.
            wrapper.handler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
