/*
 * Returns exactly what IntentRouter.createIntent gives for the same name.
 */
package com.garrevan.garrevan.adapter;

import android.content.Intent;

/**
 * Hands on to {@link IntentRouter}.
 */
public class IntentFactory {
    public static Intent createIntent(String name) {
        return IntentRouter.createIntent(name);
    }
}
