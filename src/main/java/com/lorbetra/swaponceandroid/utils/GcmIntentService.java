/*
 * Handles GCM intents on a background worker thread. A deleted-messages notice has its extras text
 * appended to a private "gcmrecived.txt" file. A regular message has its "function" extra parsed
 * as JSON; when the object has a "getgcm" key, getAllPendingGCM is called, and the raw text is
 * then logged and appended to the same file. Send errors are ignored. The intent is then passed to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.lorbetra.swaponceandroid.utils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorbetra.swaponceandroid.GcmBroadcastReceiver;

import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static int NEWUSER_NOTIFICATION_ID = 67001;
    public int NOTIFICATION_ID = 1;
    public int NOTIFICATION_NORMAL_ID = 1354;
    public int CollegeNotifyID = 1021111;
    public int EventNotifyID = 1021112;
    public int GOSSIP_NOTIFICATION_ID = 1456;
    public static final String DB_INTENT = "com.areysun.broadcast.UPDATE";
    public static final String DB_GOSSIP_INTENT = "com.areysun.broadcast.gossip.UPDATE";
    public static final String DB_COLLEGE_GOSSIP_INTENT = "com.areysun.broadcast.gossip.college.UPDATE";
    
    public static AppPreferences prefs;
    public static final String TAG = "GCM Demo";
    public Intent broadcastIntent;
    NotificationCompat.Builder builder;

    JSONObject objChat;

    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        // The name passed to IntentService names its worker thread, and intents are handled there
        // one at a time.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType classifies the intent, and that type alone selects the branch below.
        String messageType = gcm.getMessageType(intent);

        // An intent with empty extras skips all handling but still reaches completeWakefulIntent
        // at the end.
        if (!extras.isEmpty()) {
            // prefs is static, so every non-empty message replaces the instance that other code
            // reading this field sees.
            prefs = new AppPreferences(getApplicationContext());

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                try {
                    // MODE_APPEND adds one line per notice rather than overwriting, and the
                    // regular-message branch writes to the same file, so both kinds interleave in
                    // arrival order.
                    FileOutputStream fout = openFileOutput("gcmrecived.txt", MODE_APPEND);
                    fout.write((extras.toString() + "\n").getBytes());
                    fout.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // The "function" extra is expected to hold JSON object text; if it fails to parse,
                // the trace is printed and the raw text is still logged and appended below. A
                // message without it is read as empty text.
                String recieved = extras.getString("function", "");
                System.out.println(recieved + "recieved");
                JSONObject obj;

                try {
                    obj = new JSONObject(recieved);
                    System.out.println("OBJ>>>>>>>" + obj.toString());
                    // Only the key's presence is tested; its value is never read.
                    if (obj.has("getgcm")) {
                        getAllPendingGCM();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.i(TAG, "Received GCM MESSAGE: " + recieved);

                try {
                    // This runs even when parsing failed above, so malformed text is still
                    // recorded.
                    FileOutputStream fout = openFileOutput("gcmrecived.txt", MODE_APPEND);
                    fout.write((recieved + "\n").getBytes());
                    fout.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // In the wakeful-receiver pattern, this call releases the wake lock taken when the intent
        // was delivered.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void getAllPendingGCM() {
    	
    }
}
