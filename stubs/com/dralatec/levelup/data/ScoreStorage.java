// Stand-in for the maker's LevelUp module (not available here): a score's stored values.
package com.dralatec.levelup.data;

public class ScoreStorage {

    public static double getLatestScore(String scoreId) {
        return LevelUpValues.getNumber("score", scoreId, "latest");
    }

    public static double getRecordScore(String scoreId) {
        return LevelUpValues.getNumber("score", scoreId, "record");
    }
}
