// Stand-in for Facebook SDK 3: a login opens the active session for the profile in the system
// property swaponce.facebook.profile (JSON); without it the login fails.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Opens a session from the JSON in swaponce.facebook.profile, failing without it, and tells the
 * given and the activity's helper callbacks on the main thread.
 */
public class Session {
    // The UiLifecycleHelper callback of each live activity, told of logins made in that activity.
    static final Map<Activity, WeakReference<StatusCallback>> helperCallbacks =
            new WeakHashMap<Activity, WeakReference<StatusCallback>>();
    private static Session activeSession;

    private SessionState state;
    private String accessToken;
    final JSONObject profile;

    private Session(SessionState state, JSONObject profile) {
        this.state = state;
        this.profile = profile;
        accessToken = profile == null ? null : "fb-token-" + UUID.randomUUID();
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    // Tests may pass null to forget a login.
    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * allowLoginUI is ignored, unlike the library, which may show its login screen.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
        JSONObject profile = null;
        Exception error = null;
        try {
            profile = new JSONObject(System.getProperty("swaponce.facebook.profile"));
        } catch (Exception e) {
            error = new Exception("Facebook login failed: no profile in swaponce.facebook.profile", e);
        }
        final Session session = new Session(profile == null ? SessionState.CLOSED_LOGIN_FAILED : SessionState.OPENED, profile);
        activeSession = session;
        WeakReference<StatusCallback> helper = helperCallbacks.get(activity);
        final StatusCallback helperCallback = helper == null ? null : helper.get();
        final Exception exception = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.call(session, session.getState(), exception);
                }
                if (helperCallback != null) {
                    helperCallback.call(session, session.getState(), exception);
                }
            }
        });
        return session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
