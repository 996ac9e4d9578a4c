// Stand-in for the maker's LevelUp module (not available here): a bus event that it posts.
package com.dralatec.levelup.events;

public class MissionCompletionRevokedEvent {
    public final String MissionId;

    public MissionCompletionRevokedEvent(String missionId) {
        this.MissionId = missionId;
    }
}
