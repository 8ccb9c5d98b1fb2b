package kd.bos.workflow.engine.impl.history;

/**
 * How much history the engine keeps, from none to everything.
 */
public enum HistoryLevel {

    NONE("none"),
    ACTIVITY("activity"),
    AUDIT("audit"),
    FULL("full");

    private final String key;

    HistoryLevel(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** Whether this level keeps at least what the given level keeps. */
    public boolean isAtLeast(HistoryLevel level) {
        // Depends on declaration order, so reordering the constants changes every check. For
        // example, AUDIT.isAtLeast(ACTIVITY) is true.
        return this.ordinal() >= level.ordinal();
    }

    /**
     * Matches the key exactly, case included. An unknown or null key throws.
     */
    public static HistoryLevel getHistoryLevelForKey(String key) {
        for (HistoryLevel level : values()) {
            if (level.key.equals(key)) {
                return level;
            }
        }
        throw new IllegalArgumentException("Illegal value for history-level: " + key);
    }
}
