// Stand-in for the maker's LevelUp module (not available here): a mission's stored progress.
package com.dralatec.levelup.data;

public class MissionStorage {

    public static boolean isCompleted(String missionId) {
        return Boolean.parseBoolean(LevelUpValues.get("mission", missionId, "completed"));
    }

    public static int getTimesCompleted(String missionId) {
        return (int) LevelUpValues.getNumber("mission", missionId, "timesCompleted");
    }
}
