/*
 * Checks a model against the cached product categories; a null model never counts as supported.
 */
package com.garrevan.garrevan.helper;

import com.garrevan.base.DataCache;

public class ModelChecker {
    /**
     * A model is supported when a category of the product data has it.
     */
    public static boolean isSupported(String model) {
        return model != null && DataCache.getInstance().getCategory(model) != null;
    }
}
