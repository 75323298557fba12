/*
 * Loads the product's category tree from a bundled JSON asset, parses it recursively into
 * parent-linked Category objects and caches the root. getRootCategory loads lazily on first use.
 * initCategoryData replaces the tree and reports the outcome through MessageCenter. The list
 * getters flatten the cached tree again on each call. Every read and swap of root holds this
 * object's lock, so callers see either the whole old tree or the whole new one.
 */
package com.garrevan.base;

import com.garrevan.base.core.MessageCenter;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.AppData;
import com.zcyun.ralvitra.bean.export.Category;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The product's category tree, read from the asset products/<code>/<code>.json.
 */
public class DataManager {
    private static final DataManager instance = new DataManager();
    private Category root;

    public static DataManager getInstance() {
        return instance;
    }

    public synchronized Category getRootCategory() {
        if (root == null) {
            try {
                root = load(AppConfig.productCode);
            } catch (IOException | JSONException e) {
                // The empty root stays cached, so later calls do not retry and both list getters
                // return empty lists until initCategoryData succeeds.
                root = new Category();
            }
        }
        return root;
    }

    /**
     * Every category below the root, each linked to its parent.
     */
    public synchronized List<Category> getAllCategories() {
        List<Category> all = new ArrayList<>();
        // Pre-order walk that leaves out the root: for a root whose child A has children B and C,
        // the list is A, B, C.
        collect(getRootCategory(), all, false);
        return all;
    }

    /**
     * The leaves: the categories a device can be added as.
     */
    public synchronized List<Category> getSearchCategories() {
        List<Category> leaves = new ArrayList<>();
        // The same walk keeps only nodes without children, so the example above gives B and C; A
        // is skipped but still descended into.
        collect(getRootCategory(), leaves, true);
        return leaves;
    }

    public void initCategoryData(String productCode, boolean notify) {
        try {
            // Reads and parses outside the lock, so readers wait only for the swap, and root is
            // only ever replaced by a fully built tree.
            Category loaded = load(productCode);
            synchronized (this) {
                root = loaded;
            }
            if (notify) {
                MessageCenter.sendMsg(2099);
            }
        } catch (IOException | JSONException e) {
            // A failed load keeps the previous tree; 2099 is sent only on success and 2018 carries
            // the exception message.
            if (notify) {
                MessageCenter.sendMsg(2018, e.getMessage());
            }
        }
    }

    public void reloadCategoryData() {
        initCategoryData(AppConfig.productCode, true);
    }

    /**
     * Writes the node and its whole subtree recursively; parent links are not written, so the
     * output has no cycles.
     */
    public JSONObject toJson(Category category) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", category.getName());
            json.put("modelId", category.getModelId());
            json.put("oldModel", category.getOldModel());
            json.put("type", category.getType());
            JSONArray children = new JSONArray();
            for (Category child : category.getChildren()) {
                children.put(toJson(child));
            }
            json.put("children", children);
        } catch (JSONException e) {
            // Rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
        return json;
    }

    private Category load(String productCode) throws IOException, JSONException {
        // For productCode "garrevan" this is products/garrevan/garrevan.json, relative to the
        // assets root.
        String path = "products" + File.separator + productCode + File.separator + productCode + ".json";
        try (InputStream in = AppData.appContext.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at end of stream, which ends the copy; the whole file is buffered
            // before decoding so a multi-byte UTF-8 character is never split across reads.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return parse(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)), null);
        }
    }

    private Category parse(JSONObject json, Category parent) throws JSONException {
        Category category = new Category();
        // An absent name or modelId becomes null, and an absent oldModel or type becomes an empty
        // string.
        category.setName(json.optString("name", null));
        category.setModelId(json.optString("modelId", null));
        category.setOldModel(json.optString("oldModel", ""));
        category.setType(json.optString("type", ""));
        category.setParent(parent);
        JSONArray children = json.optJSONArray("children");
        // With no children array the node is a leaf. A child entry that is not an object throws
        // JSONException and fails the whole load.
        for (int i = 0; children != null && i < children.length(); i++) {
            category.getChildren().add(parse(children.getJSONObject(i), category));
        }
        return category;
    }

    private void collect(Category parent, List<Category> out, boolean leavesOnly) {
        for (Category child : parent.getChildren()) {
            if (!leavesOnly || !child.hasChildren()) {
                out.add(child);
            }
            collect(child, out, leavesOnly);
        }
    }
}
