/*
 * A tree node whose parent link is set apart from its live children list. A null old model is
 * stored as an empty string.
 */
package com.zcyun.ralvitra.bean.export;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in cloud SDK bean: one node of the product category tree.
 */
public class Category {
    private String name;
    private String modelId;
    private String oldModel = "";
    private String type;
    private List<Category> children = new ArrayList<>();
    private Category parent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getOldModel() {
        return oldModel;
    }

    public void setOldModel(String oldModel) {
        this.oldModel = oldModel == null ? "" : oldModel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Category> getChildren() {
        return children;
    }

    public Category getParent() {
        return parent;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }
}
