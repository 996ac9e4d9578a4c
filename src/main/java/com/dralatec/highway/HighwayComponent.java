/*
 * Defines the operations every highway component supports: starting up, reacting to requested
 * metadata, holding back events, sending that metadata, and adding extra data to event JSON.
 */
package com.dralatec.highway;

import java.util.List;

import org.json.JSONObject;

public interface HighwayComponent {
    public void onStart();
    public void checkNeeded(List<String> needs);
    public boolean shouldPreventEvents();
    public boolean trySendNeededMeta();
    public void addExtraInfoToHWJSON(JSONObject hwEventJSON);
}
