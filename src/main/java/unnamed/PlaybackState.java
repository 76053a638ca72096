package unnamed;

/**
 * Counters shared by the heartbeat and the players.
 */
public final class PlaybackState {
    /** CheckACK rounds in a row that failed. */
    public static int heartBeatFailures;
    public static int matchIndex;
    public static int noReplyCount;

    private PlaybackState() {
    }
}
