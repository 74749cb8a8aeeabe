/* Stand-in for the Dailymotion player SDK (com.dailymotion.android.player.sdk), which no served registry has: called members only. */
package com.dailymotion.android.player.sdk.events;

/** An event of the player, known by its name (e.g. "apiready", "video_start", "pause"). */
public class PlayerEvent {
    private final String name;

    public PlayerEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
