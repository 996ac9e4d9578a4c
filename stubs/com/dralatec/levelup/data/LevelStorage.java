// Stand-in for the maker's LevelUp module (not available here): a level's stored progress.
package com.dralatec.levelup.data;

public class LevelStorage {

    public static int getTimesStarted(String levelId) {
        return (int) LevelUpValues.getNumber("level", levelId, "timesStarted");
    }

    public static int getTimesPlayed(String levelId) {
        return (int) LevelUpValues.getNumber("level", levelId, "timesPlayed");
    }

    public static int getTimesCompleted(String levelId) {
        return (int) LevelUpValues.getNumber("level", levelId, "timesCompleted");
    }

    public static long getFastestDurationMillis(String levelId) {
        return (long) LevelUpValues.getNumber("level", levelId, "fastestDuration");
    }

    public static long getSlowestDurationMillis(String levelId) {
        return (long) LevelUpValues.getNumber("level", levelId, "slowestDuration");
    }
}
