// Stand-in for Facebook SDK 3: hands logins made in its activity to the activity's status callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Only registers its activity's callback; the lifecycle methods are empty.
 */
public class UiLifecycleHelper {
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        Session.helperCallbacks.put(activity, new WeakReference<Session.StatusCallback>(callback));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
