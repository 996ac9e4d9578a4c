// Stand-in for the maker's LevelUp module (not available here): a bus event that it posts.
package com.dralatec.levelup.events;

public class ScoreRecordReachedEvent {
    public final String ScoreId;

    public ScoreRecordReachedEvent(String scoreId) {
        this.ScoreId = scoreId;
    }
}
