// Stand-in for Facebook SDK 3: the "me" request answers the profile in swaponce.facebook.profile
// (or the one the session was opened with) on the main thread; with neither, it fails and answers no user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

/**
 * Answers on the main thread with the profile in swaponce.facebook.profile, else the session's,
 * else a null user.
 */
public class Request {
    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public Session getSession() {
        return session;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject profile = session.profile;
                try {
                    profile = new JSONObject(System.getProperty("swaponce.facebook.profile"));
                } catch (Exception e) {
                }
                callback.onCompleted(profile == null ? null : new GraphUser(profile), new Response(Request.this));
            }
        });
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
