/*
 * Reports level-up progress to the highway. Each @Subscribe handler turns a level-up bus event
 * into a named "lu_" event, reading its fields from the level, mission, score and world storage,
 * and sends it through sendEvent. When the server's needs list contains "levelupModel", the stored
 * model JSON is sent as metadata. That send happens once per setting of an initialized flag in the
 * "store.prefs" shared preferences. getCurrentComponentState walks the stored model's world tree
 * to count completed and played worlds, levels and missions for the conversion stats.
 */
package com.dralatec.highway.components;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.levelup.data.MissionStorage;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.levelup.data.WorldStorage;
import com.dralatec.levelup.events.GateOpenedEvent;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.levelup.events.MissionCompletedEvent;
import com.dralatec.levelup.events.MissionCompletionRevokedEvent;
import com.dralatec.levelup.events.ScoreRecordChangedEvent;
import com.dralatec.levelup.events.ScoreRecordReachedEvent;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;
import com.dralatec.levelup.events.WorldCompletedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelUpHighwayComponent extends AbstractHighwayComponent {
    private static final String TAG = "DRALATEC/LevelUpHighwayComponent";

    private static final String META_LEVELUP_MODEL = "levelupModel";
    /**
     * Preference key for the flag that says the model may be sent; retrieveComponentMeta reads it
     * and then clears it.
     */
    private static final String META_LEVELUP_INITIALIZED = "com.dralatec.HWMetaLevelUp";

    private static final String EVENT_GATE_OPENED = "lu_gate_opened";
    private static final String EVENT_LEVEL_ENDED = "lu_level_ended";
    private static final String EVENT_LEVEL_STARTED = "lu_level_started";
    private static final String EVENT_MISSION_COMPLETED = "lu_mission_completed";
    private static final String EVENT_MISSION_COMPLETION_REVOKED = "lu_mission_completion_revoked";
    private static final String EVENT_SCORE_RECORD_CHANGED = "lu_score_record_changed";
    private static final String EVENT_SCORE_RECORD_REACHED = "lu_score_record_reached";
    private static final String EVENT_WORLD_ASSIGNED_REWARD = "lu_world_assigned_reward";
    private static final String EVENT_WORLD_COMPLETED = "lu_world_completed";
    private static final String EVENT_LEVEL_UP_INITIALIZED = "lu_init";

    /**
     * Overwrites the flag on every call, so a later needs list without "levelupModel" cancels a
     * pending send.
     */
    @Override
    public void checkNeeded(List<String> needs) {
        if (needs.contains(META_LEVELUP_MODEL)) {
            mIHaveNeeds = true;
        } else {
            mIHaveNeeds = false;
        }
    }

    /**
     * Returns null, so that trySendNeededMeta sends nothing, when the flag is false, the model is
     * missing or reading the preferences throws.
     */
    @Override
    protected JSONObject retrieveComponentMeta() {
        JSONObject data = null;

        String levelUpModel = KeyValueStorage.getValue("dralatec.levelup.model");
        SharedPreferences prefs;
        try {
            prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
            // Both the flag and a stored model are required; either one missing stops the send.
            if (!prefs.getBoolean(LevelUpHighwayComponent.META_LEVELUP_INITIALIZED, false) || levelUpModel == null) {
                return data;
            }
        } catch (Exception ex) {
            DralatecUtils.LogError(TAG, "Something happen when tried to get levelup initialization status for HW. error: " + ex.getMessage());
            return data;
        }

        // the model is sent only once, so clear the flag before sending it
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(LevelUpHighwayComponent.META_LEVELUP_INITIALIZED, false);
        prefsEditor.commit();

        // The flag is already committed as false here. If the model string fails to parse, the
        // object stays empty and is returned anyway, not null.
        data = new JSONObject();
        try {
            data.put(META_LEVELUP_MODEL, new JSONObject(levelUpModel));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unexpected error while trying to put meta-data into json object.");
        }

        return data;
    }

    /**
     * Any missing key or malformed value in the model throws JSONException, and then the whole
     * result is null rather than partial.
     */
    @Override
    protected JSONObject getCurrentComponentState() {
        JSONObject conStats = null;

        String modelJSONStr = KeyValueStorage.getValue("dralatec.levelup.model");
        DralatecUtils.LogError(TAG, "model: " + modelJSONStr);

        if (modelJSONStr == null) {
            return null;
        }

        try {
            JSONObject modelJSON = new JSONObject(modelJSONStr);

            // The model must have a "mainWorld" object, which is the root of the tree that is
            // walked.
            JSONObject mainWorldJSON = modelJSON.getJSONObject("mainWorld");

            int completedWorlds = 0;
            int completedLevels = 0;
            int playedLevels = 0;
            int totalTimesCompletedLevels = 0;
            int totalTimesPlayedLevels = 0;
            JSONObject timesCompletedEachLevel = new JSONObject();
            JSONObject timesPlayedEachLevel = new JSONObject();

            // The list holds the main world itself plus every nested world, depth first, so the
            // main world counts toward completedWorlds too.
            List<JSONObject> worldJSONs = getWorlds(mainWorldJSON);
            for (JSONObject worldJSON : worldJSONs) {
                DralatecUtils.LogError(TAG, "world: " + worldJSON.getString("itemId"));
                // Levels are nodes of the same tree, so a completed level counts in both
                // completedWorlds and completedLevels. For example, an incomplete main world
                // holding two levels, one completed, gives completedWorlds 1 and completedLevels
                // 1.
                if (WorldStorage.isCompleted(worldJSON.getString("itemId"))) {
                    completedWorlds++;

                    if (worldJSON.getString("className").equals("Level")) {
                        completedLevels++;
                        int timesCompletedLevel = LevelStorage.getTimesCompleted(worldJSON.getString("itemId"));

                        totalTimesCompletedLevels += timesCompletedLevel;
                        timesCompletedEachLevel.put(worldJSON.getString("itemId"), timesCompletedLevel);
                    }
                }

                // Play counts cover every level, completed or not. With L1 played 3 times and L2
                // played 0 times, playedLevels is 1, the total is 3 and levels is {"L1":3,"L2":0}.
                if (worldJSON.getString("className").equals("Level")) {
                    int timesPlayedLevel = LevelStorage.getTimesPlayed(worldJSON.getString("itemId"));
                    if (timesPlayedLevel > 0) {
                        playedLevels++;
                    }

                    totalTimesPlayedLevels += timesPlayedLevel;
                    timesPlayedEachLevel.put(worldJSON.getString("itemId"), timesPlayedLevel);
                }
            }

            // Missions are gathered from the whole tree, including the main world's own missions.
            List<JSONObject> missionJSONs = getMissions(mainWorldJSON);
            int completedMissions = 0;
            for (JSONObject missionJSON : missionJSONs) {
                if (MissionStorage.isCompleted(missionJSON.getString("itemId"))) {
                    completedMissions++;
                }
            }

            // The result has the shape {completedWorlds, completedLevels, playedLevels,
            // timesCompletedLevels:{total, levels}, timesPlayedLevels:{total, levels},
            // completedMissions}.
            conStats = new JSONObject();
            JSONObject timesCompletedLevels = new JSONObject();
            timesCompletedLevels.put("total", totalTimesCompletedLevels);
            timesCompletedLevels.put("levels", timesCompletedEachLevel);
            JSONObject timesPlayedLevels = new JSONObject();
            timesPlayedLevels.put("total", totalTimesPlayedLevels);
            timesPlayedLevels.put("levels", timesPlayedEachLevel);

            conStats.put("completedWorlds", completedWorlds);
            conStats.put("completedLevels", completedLevels);
            conStats.put("playedLevels", playedLevels);
            conStats.put("timesCompletedLevels", timesCompletedLevels);
            conStats.put("timesPlayedLevels", timesPlayedLevels);
            conStats.put("completedMissions", completedMissions);

        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "couldn't parse model JSON. error: " + e.getLocalizedMessage());
            conStats = null;
        }

        return conStats;
    }

    /**
     * Pre-order walk. The node is added before its "worlds" array is read, so a node without that
     * array is still returned, as a leaf, with an error logged. Each recursive call catches its
     * own errors, so one bad child does not drop its siblings that were already collected.
     */
    private static List<JSONObject> getWorlds(JSONObject worldJSON) {
        List<JSONObject> worlds = new ArrayList<JSONObject>();

        try {
            worlds.add(worldJSON);

            JSONArray worldsArr = worldJSON.getJSONArray("worlds");
            for (int i = 0; i < worldsArr.length(); i++) {
                JSONObject innerWorldJSON = worldsArr.getJSONObject(i);
                worlds.addAll(getWorlds(innerWorldJSON));
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "couldn't get something from worldJSON. error: " + e.getLocalizedMessage());
        }

        return worlds;
    }

    /**
     * A node's "missions" array is read before its "worlds" array. A node without "missions"
     * therefore contributes nothing, and its child worlds are not visited.
     */
    private static List<JSONObject> getMissions(JSONObject worldJSON) {
        List<JSONObject> missions = new ArrayList<JSONObject>();

        try {
            JSONArray missionJSONs = worldJSON.getJSONArray("missions");
            for (int i = 0; i < missionJSONs.length(); i++) {
                missions.add(missionJSONs.getJSONObject(i));
            }

            JSONArray worldsArr = worldJSON.getJSONArray("worlds");
            for (int i = 0; i < worldsArr.length(); i++) {
                JSONObject innerWorldJSON = worldsArr.getJSONObject(i);
                missions.addAll(getMissions(innerWorldJSON));
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "couldn't get something from worldJSON. error: " + e.getLocalizedMessage());
        }

        return missions;
    }

    /**
     * Every handler follows this pattern: it fills extraObj, logs a JSON failure without
     * rethrowing, and still sends the event with whatever fields were put before the failure.
     */
    @Subscribe
    public void onGateOpenedEvent(GateOpenedEvent gateOpenedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", gateOpenedEvent.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GATE_OPENED);
        }

        sendEvent(EVENT_GATE_OPENED, extraObj);
    }

    @Subscribe
    public void onLevelEndedEvent(LevelEndedEvent levelEndedEvent) {
        // Completion is read from WorldStorage using the level id, since levels are nodes of the
        // world tree. The durations come from the LevelStorage methods whose names end in
        // "Millis".
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", levelEndedEvent.LevelId);
            extraObj.put("isCompleted", WorldStorage.isCompleted(levelEndedEvent.LevelId));
            extraObj.put("timesPlayed", LevelStorage.getTimesPlayed(levelEndedEvent.LevelId));
            extraObj.put("timesStarted", LevelStorage.getTimesStarted(levelEndedEvent.LevelId));
            extraObj.put("fastestDuration", LevelStorage.getFastestDurationMillis(levelEndedEvent.LevelId));
            extraObj.put("slowestDuration", LevelStorage.getSlowestDurationMillis(levelEndedEvent.LevelId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LEVEL_ENDED);
        }

        sendEvent(EVENT_LEVEL_ENDED, extraObj);
    }

    @Subscribe
    public void onLevelStartedEvent(LevelStartedEvent levelStartedEvent) {
        // Unlike the ended event, this one carries no isCompleted field.
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", levelStartedEvent.LevelId);
            extraObj.put("timesPlayed", LevelStorage.getTimesPlayed(levelStartedEvent.LevelId));
            extraObj.put("timesStarted", LevelStorage.getTimesStarted(levelStartedEvent.LevelId));
            extraObj.put("fastestDuration", LevelStorage.getFastestDurationMillis(levelStartedEvent.LevelId));
            extraObj.put("slowestDuration", LevelStorage.getSlowestDurationMillis(levelStartedEvent.LevelId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LEVEL_STARTED);
        }

        sendEvent(EVENT_LEVEL_STARTED, extraObj);
    }

    @Subscribe
    public void onMissionCompletedEvent(MissionCompletedEvent missionCompletedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            // The completed and revoked events carry the same fields; after a revoke, isCompleted
            // reflects the stored state.
            extraObj.put("id", missionCompletedEvent.MissionId);
            extraObj.put("isCompleted", MissionStorage.isCompleted(missionCompletedEvent.MissionId));
            extraObj.put("timesCompleted", MissionStorage.getTimesCompleted(missionCompletedEvent.MissionId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MISSION_COMPLETED);
        }

        sendEvent(EVENT_MISSION_COMPLETED, extraObj);
    }

    @Subscribe
    public void onMissionCompletionRevokedEvent(MissionCompletionRevokedEvent missionCompletionRevokedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", missionCompletionRevokedEvent.MissionId);
            extraObj.put("isCompleted", MissionStorage.isCompleted(missionCompletionRevokedEvent.MissionId));
            extraObj.put("timesCompleted", MissionStorage.getTimesCompleted(missionCompletionRevokedEvent.MissionId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MISSION_COMPLETION_REVOKED);
        }

        sendEvent(EVENT_MISSION_COMPLETION_REVOKED, extraObj);
    }

    @Subscribe
    public void onScoreRecordChangedEvent(ScoreRecordChangedEvent scoreRecordChangedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            // The changed and reached events carry the same fields: the latest score and the
            // record score for that score id.
            extraObj.put("id", scoreRecordChangedEvent.ScoreId);
            extraObj.put("latestScore", ScoreStorage.getLatestScore(scoreRecordChangedEvent.ScoreId));
            extraObj.put("recordScore", ScoreStorage.getRecordScore(scoreRecordChangedEvent.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_SCORE_RECORD_CHANGED);
        }

        sendEvent(EVENT_SCORE_RECORD_CHANGED, extraObj);
    }

    @Subscribe
    public void onScoreRecordReachedEvent(ScoreRecordReachedEvent scoreRecordReachedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", scoreRecordReachedEvent.ScoreId);
            extraObj.put("latestScore", ScoreStorage.getLatestScore(scoreRecordReachedEvent.ScoreId));
            extraObj.put("recordScore", ScoreStorage.getRecordScore(scoreRecordReachedEvent.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_SCORE_RECORD_REACHED);
        }

        sendEvent(EVENT_SCORE_RECORD_REACHED, extraObj);
    }

    @Subscribe
    public void onWorldAssignedRewardEvent(WorldAssignedRewardEvent worldAssignedRewardEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            // This event uses the key "worldId" instead of "id", next to the reward that is
            // assigned.
            extraObj.put("worldId", worldAssignedRewardEvent.WorldId);
            extraObj.put("rewardId", WorldStorage.getAssignedReward(worldAssignedRewardEvent.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_WORLD_ASSIGNED_REWARD);
        }

        sendEvent(EVENT_WORLD_ASSIGNED_REWARD, extraObj);
    }

    @Subscribe
    public void onWorldCompletedEvent(WorldCompletedEvent worldCompletedEvent) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("id", worldCompletedEvent.WorldId);
            extraObj.put("isCompleted", WorldStorage.isCompleted(worldCompletedEvent.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_WORLD_COMPLETED);
        }

        sendEvent(EVENT_WORLD_COMPLETED, extraObj);
    }

    /**
     * Sends an empty extra object. If the model is still needed, sendEvent first starts the
     * metadata send, so the model goes out before "lu_init".
     */
    @Subscribe
    public void onLevelUpInitializedEvent(LevelUpInitializedEvent levelUpInitializedEvent) {
        JSONObject extraObj = new JSONObject();
        sendEvent(EVENT_LEVEL_UP_INITIALIZED, extraObj);
    }

}
