/*
 * Finds a category by model in the flattened tree from DataManager. Each call rebuilds that list
 * and returns the first category whose model id, or for the fallback whose old model, matches, or
 * null when none does.
 */
package com.garrevan.base;

import com.zcyun.ralvitra.bean.export.Category;

/**
 * Category look-ups by model over the product data.
 */
public class DataCache {
    private static final DataCache instance = new DataCache();

    public static DataCache getInstance() {
        return instance;
    }

    /**
     * model must not be null, since equals is called on it, and the root itself is never a
     * candidate.
     */
    public Category getCategory(String model) {
        for (Category category : DataManager.getInstance().getAllCategories()) {
            if (model.equals(category.getModelId())) {
                return category;
            }
        }
        return null;
    }

    public Category getCategoryFallback(String model) {
        for (Category category : DataManager.getInstance().getAllCategories()) {
            if (model.equals(category.getOldModel())) {
                return category;
            }
        }
        return null;
    }
}
