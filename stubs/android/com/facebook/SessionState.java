// Stand-in for Facebook SDK 3: the session states the stand-in reaches.
package com.facebook;

/**
 * isClosed means not OPENED.
 */
public enum SessionState {
    OPENED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this != OPENED;
    }
}
