// Stand-in for the maker's LevelUp module (not available here): a world's (or level's) stored
// state.
package com.dralatec.levelup.data;

public class WorldStorage {

    public static boolean isCompleted(String worldId) {
        return Boolean.parseBoolean(LevelUpValues.get("world", worldId, "completed"));
    }

    public static String getAssignedReward(String worldId) {
        return LevelUpValues.get("world", worldId, "assignedReward");
    }
}
