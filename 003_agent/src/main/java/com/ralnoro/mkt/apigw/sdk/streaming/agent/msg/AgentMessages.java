package com.ralnoro.mkt.apigw.sdk.streaming.agent.msg;

/**
 * Holds string keys only; the values they map to are resolved elsewhere, so renaming a key string
 * breaks every lookup that uses it.
 */
public class AgentMessages {

    /**
     * Keys for gateway and agent version information.
     */
    public static final String GATEWAY_VERSION = "gateway.version";
    public static final String AGENT_VERSION = "agent.version";

    /**
     * Keys used to compare the agent version to see if it is supported, has a warning, or is not supported.
     */
    public static final String AGENT_SUPPORTED_VERSIONS = "agent.supported.versions";
    public static final String AGENT_WARNING_VERSIONS = "agent.warning.versions";
    public static final String AGENT_VERSION_COMPATIBILITY = "agent.version.compatibility";

    /**
     * Keys of the messages used to relay the agent version status.
     */
    public static final String AGENT_VERSION_STATUS_SUPPORTED = "agent.version.status.supported";
    public static final String AGENT_VERSION_STATUS_WARNING = "agent.version.status.warning";
    public static final String AGENT_VERSION_STATUS_UNSUPPORTED = "agent.version.status.unsupported";
    /**
     * Used when the agent version cannot be classified, separate from the three status keys above.
     */
    public static final String AGENT_VERSION_UNKNOWN = "agent.version.unknown";

}
