// Stand-in for the maker's LevelUp module (not available here): a bus event that it posts.
package com.dralatec.levelup.events;

public class LevelEndedEvent {
    public final String LevelId;

    public LevelEndedEvent(String levelId) {
        this.LevelId = levelId;
    }
}
