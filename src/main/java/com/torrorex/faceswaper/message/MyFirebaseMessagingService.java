/*
 * Turns incoming push messages into one system notification. onMessageReceived hands each message
 * to handleMessage, which ignores messages with no data payload and passes the data map to
 * showNotification. That method reads JSON fields into a MessageInfo, picks the screen to open
 * from the stored user's id and the message type, may send a community broadcast, and posts the
 * notification. Exceptions are caught and printed at both levels.
 */
package com.torrorex.faceswaper.message;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.arcsoft.faceswaper.app.R;
import com.torrorex.faceswaper.activity.MainFragmentActivity;
import com.torrorex.faceswaper.activity.MessageActivity;
import com.torrorex.faceswaper.activity.UserInfoActivity;
import com.torrorex.faceswaper.model.MessageInfo;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.util.StringUtils;
import com.torrorex.faceswaper.manager.UserManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The outer catch also covers the Log call in handleMessage, which sits outside that
        // method's own try block.
        try {
            handleMessage(remoteMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleMessage(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        try {
            // A message with an empty data map produces nothing here.
            if ((remoteMessage.getData().size() > 0)) {
                showNotification(remoteMessage.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent for every notification except a type 4 message for a user with a positive id; the
     * boolean extra is always true.
     */
    private void sendCommunityBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.torrorex.faceswaper.broadcast.communityMessageReceiver");
        intent.putExtra("message", true);
        sendBroadcast(intent);
    }

    private void showNotification(Map<String, String> map) {
        MessageInfo messageInfo = new MessageInfo();
        // only the first entry of the payload is parsed
        for (String key : map.keySet()) {
            String msg = map.get(key);
            try {
                // Each value must be a JSON object string. If parsing or a typed getter fails, for
                // example "type" holding text, the catch stops reading that entry: fields read
                // earlier are kept and later ones stay at their defaults.
                JSONObject jo = new JSONObject(msg);
                if (jo.has("userid")) {
                    messageInfo.userId = jo.getInt("userid");
                }
                if (jo.has("username")) {
                    messageInfo.userName = jo.getString("username");
                }
                if (jo.has("picid")) {
                    messageInfo.picId = jo.getInt("picid");
                }
                if (jo.has("type")) {
                    messageInfo.type = jo.getInt("type");
                }
                if (jo.has("funid")) {
                    messageInfo.funId = jo.getInt("funid");
                }
                if (jo.has("link")) {
                    messageInfo.link = jo.getString("link");
                }
                if (jo.has("message")) {
                    messageInfo.message = jo.getString("message");
                }
                if (jo.has("msgtype")) {
                    messageInfo.msgType = jo.getString("msgtype");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }

        // With no message text there is no notification and no broadcast, so a payload whose JSON
        // failed before "message" shows nothing.
        if (!StringUtils.isEmpty(messageInfo.message)) {
            Intent intent;
            UserInfo userInfo = UserManager.getInstance().getUserInfo(getApplicationContext());
            // A positive user id routes to the account screens; otherwise the notification opens
            // the main screen at fragment 0.
            if(userInfo.id > 0) {
                 // Type 4 opens the user's own profile with the stored UserInfo and isMy=true.
                 if(messageInfo.type == 4) {
                    intent = new Intent(getApplicationContext(),UserInfoActivity.class);
                    intent.putExtra("INTENT_PERSONAL_INFO_KEY", userInfo);
                    intent.putExtra("isMy", true);
                } else {
                    intent = new Intent(getApplicationContext(), MessageActivity.class);
                    sendCommunityBroadcast();
                }
            } else {
                intent = new Intent(getApplicationContext(), MainFragmentActivity.class);
                intent.putExtra("FIRST_FRAGMENT", 0);
                sendCommunityBroadcast();
            }

            // Type 2 adds index=2 to whichever intent was chosen above.
            if(messageInfo.type == 2) {
                intent.putExtra("index", 2);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent be sent only once; FLAG_UPDATE_CURRENT gives it
            // this message's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(messageInfo.message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Because the id is fixed, each new message replaces the previous notification instead
            // of adding another.
            notificationManager.notify(2003 /* ID of notification */, notificationBuilder.build());
        }
    }
}
