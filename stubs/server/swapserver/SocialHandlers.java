package swapserver;

/** Connections, notifications, recommendations, suggestions, search and insights. */
class SocialHandlers {

    static void register(SwapServer s) {
    }
}
