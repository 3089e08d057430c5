package kr.ixralio.ssr;

/**
 * Compile-time switch for the Google Level Up features.
 */
public final class GoogleLevelUpConfig {
    /**
     * Callers inline this compile-time constant; changing it requires recompiling them.
     */
    public static final boolean ENABLED = true;

    private GoogleLevelUpConfig() {
    }
}
