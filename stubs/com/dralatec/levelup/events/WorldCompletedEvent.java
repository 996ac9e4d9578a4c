// Stand-in for the maker's LevelUp module (not available here): a bus event that it posts.
package com.dralatec.levelup.events;

public class WorldCompletedEvent {
    public final String WorldId;

    public WorldCompletedEvent(String worldId) {
        this.WorldId = worldId;
    }
}
