/*
 * A process-wide singleton whose getters build each endpoint URL by appending a fixed path to the
 * current base at call time. A setServer call therefore affects every URL asked for afterwards.
 */
package com.baidu.frontia.base.httpclient;

/**
 * The server's URLs. They all hang off one base address, which setServer changes, for instance to
 * point the library at a server on this machine.
 */
public class DomainManager {
    private static final String DEFAULT_SERVER = "https://frontia.baidu.com";

    private static DomainManager instance = new DomainManager();

    private String server = DEFAULT_SERVER;

    public static DomainManager get() {
        return instance;
    }

    /**
     * The base is used as given: one ending in "/" yields a URL such as "…//role".
     */
    public void setServer(String baseUrl) {
        server = baseUrl;
    }

    public String getRoleUrl() {
        return server + "/role";
    }

    public String getUserUrl() {
        return server + "/user";
    }

    public String getPushUrl() {
        return server + "/push";
    }

    public String getPluginUrl() {
        return server + "/plugin";
    }
}
