/*
 * Describes one content system as a plain bean: its id and name, and whether it supports search
 * and folders.
 */
package com.ralnoro.mkt.agent.sdk;

/**
 * A content management system that the agent serves, as sent to CI360 in contentSystems/systems.
 */
public class CMSSystemRep {

    private String id;
    private String name;
    /**
     * Defaults to false until it is set.
     */
    private boolean supportSearch;
    private boolean supportFolders;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSupportSearch() {
        return supportSearch;
    }

    public void setSupportSearch(boolean supportSearch) {
        this.supportSearch = supportSearch;
    }

    public boolean isSupportFolders() {
        return supportFolders;
    }

    public void setSupportFolders(boolean supportFolders) {
        this.supportFolders = supportFolders;
    }
}
