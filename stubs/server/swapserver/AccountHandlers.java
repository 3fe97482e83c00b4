package swapserver;

/** Accounts and cards. */
class AccountHandlers {

    static void register(SwapServer s) {
    }
}
