package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

/**
 * A content management system that the agent serves: read from cms-configuration.json or from the
 * gateway's contentManagementSystems, and sent to CI360 in contentSystems/systems. className names
 * the CMSInterface implementation that the CMSProcessor loads for it.
 */
public class CMSSystemAgentRep {

	/**
	 * Identifies the system in what is sent to CI360 in contentSystems/systems.
	 */
	private String id;
	private String className;
	private String name;
	/**
	 * Both flags are false unless the configuration sets them.
	 */
	private boolean supportSearch;
	private boolean supportFolders;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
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
