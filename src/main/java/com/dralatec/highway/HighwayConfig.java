/*
 * Holds what the Highway client needs to reach its server: the game and environment keys, a base
 * URL that starts at the default and can be replaced, an optional country code, and the components
 * in the order they were added. The endpoint getters build each request URL from the current base
 * at every call, so a setUrl made after construction redirects every later request. keyEvent names
 * the storage keys under which cached events are kept.
 */
package com.dralatec.highway;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys, server URL and components that DralatecHighway works with. Made by
 * HighwayConfigFactory.
 */
public class HighwayConfig {

    private static final String DEFAULT_URL = "https://highway.dralatec.com";
    private static final String EVENT_KEY_PREFIX = "highway.event.";

    private String mGameKey;
    private String mEnvKey;
    /**
     * Each endpoint getter appends its path with a leading slash, so a base URL set with a
     * trailing slash yields a doubled slash.
     */
    private String mUrl = DEFAULT_URL;
    private String mCountryCode = null;
    private List<HighwayComponent> mHighwayComponents = new ArrayList<HighwayComponent>();

    public HighwayConfig(String gameKey, String envKey) {
        mGameKey = gameKey;
        mEnvKey = envKey;
    }

    /**
     * @param uuid the event's uuid, or "*" for the query that matches every cached event
     * @return the KeyValueStorage key of a cached event
     */
    public static String keyEvent(String uuid) {
        return EVENT_KEY_PREFIX + uuid;
    }

    public void addComponent(HighwayComponent highwayComponent) {
        mHighwayComponents.add(highwayComponent);
    }

    /**
     * Returns the list itself, not a copy, so components added through it or through addComponent
     * are seen by every holder of this config.
     */
    public List<HighwayComponent> getHighwayComponents() {
        return mHighwayComponents;
    }

    public String getGameKey() {
        return mGameKey;
    }

    public String getEnvKey() {
        return mEnvKey;
    }

    /**
     * @return the country code to send, or null to let DralatecHighway detect it
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    /**
     * @return the Highway server's base URL
     */
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getFullUrlConnect() {
        return mUrl + "/connect";
    }

    public String getFullUrlMeta() {
        return mUrl + "/meta";
    }

    public String getFullUrlFastlane() {
        return mUrl + "/fastlane";
    }

    public String getFullUrlTouch() {
        return mUrl + "/touch";
    }
}
