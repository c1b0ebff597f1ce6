package Iris;

/**
 * The engine's per-session static state: transitions, the pending track and the hidden pointer
 * command. Nothing else resets them when the launcher starts again after a game.
 */
final class StateManager
{
    /**
     * Puts the state back to idle before a session starts.
     */
    static void init()
    {
        GameEngine.transitioning = false;
        GameEngine.transitionNodes = null;
        GameEngine.transitionData = null;
        GameEngine.transitionParams = null;
        GameEngine.pendingTrack = -1;
        GameEngine.savedSlot = -1;
    }

    /**
     * Puts the state back to idle when a session ends.
     */
    static void release()
    {
        init();
    }
}
