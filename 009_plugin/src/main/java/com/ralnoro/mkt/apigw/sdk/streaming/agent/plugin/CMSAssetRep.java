/*
 * Mutable bean for one node of a content-system tree: setters fill the plain fields, and child
 * nodes hang off it through a list that starts empty and grows with addChild.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * An asset or folder of a content management system, as sent by the agent to CI360 in contentSystems/data.
 */
public class CMSAssetRep {

    private String id;
    private String path;
    private String action;
    private String type;
    private String name;
    private boolean folder;
    /**
     * Initialised here so addChild works on a node that was just created.
     */
    private List<CMSAssetRep> children = new ArrayList<CMSAssetRep>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    /**
     * Returns the node's own list, not a copy, so changes made through it alter this node.
     */
    public List<CMSAssetRep> getChildren() {
        return children;
    }

    public void addChild(CMSAssetRep child) {
        this.children.add(child);
    }
}
