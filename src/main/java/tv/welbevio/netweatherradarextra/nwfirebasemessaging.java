/*
 * Turns each incoming push message into a system notification, unless push is turned off in the
 * default shared preferences. onMessageReceived hands every message to sendNotification.
 * sendNotification reads the message, title, action, typex and valuex keys from the data payload,
 * builds a web link from them, and chooses sound or silence from the pref_notifcationsound
 * preference. On Android 8.0 and later the notification goes through a channel whose id and
 * importance follow that sound choice. After posting, a notificationNumber counter in the same
 * preferences goes up by one.
 */
package tv.welbevio.netweatherradarextra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class nwfirebasemessaging extends FirebaseMessagingService {

    private static final String TAG = "nwfirebasemessaging";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        sendNotification(remoteMessage);


    }

    private void sendNotification(RemoteMessage remoteMessage) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings == null) {
            Log.d("pushprefs", "null");
            settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        // Push is off by default, so with no stored value the method returns before the message is
        // read or shown.
        Boolean enabled = settings.getBoolean("pref_enablepush", false);
        Log.d("pushx", String.valueOf(enabled));
        if (!enabled) {
            Log.e("prefs", "nopushenabled");
            return;
        }

        // Sound defaults to on when the preference has never been saved. It drives the builder
        // defaults below and, on API 26+, the channel as well.
        Boolean sound = settings.getBoolean("pref_notifcationsound", true);

        Log.d("pushsound", String.valueOf(sound));


        // Any data key missing from the message gives null here.
        String messagetext = remoteMessage.getData().get("message");

        String typex = remoteMessage.getData().get("typex");

        String valuex = remoteMessage.getData().get("valuex");

        String action = remoteMessage.getData().get("action");

        String title = remoteMessage.getData().get("title");
        // A missing action, typex or valuex shows up as the text null in the query, because string
        // concatenation prints null that way. FLAG_ONE_SHOT lets this PendingIntent fire only
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.weatherradar.example/index.cgi?action=" + action + ";" + typex + "=" + valuex + ";sess=&utm_source=android&utm_medium=radar&utm_campaign=app")),
                PendingIntent.FLAG_ONE_SHOT);

        // Read before posting so the value written at the end is the stored value plus one. With
        // nothing stored it starts at 0, giving 1 after the first message.
        int notiid = settings.getInt("notificationNumber", 0);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

       notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(title).setContentText(messagetext).setAutoCancel(true).setContentIntent(pendingIntent);

        Log.e("prefsound", Boolean.toString(sound));
        // Before Android 8.0 these builder settings decide sound, vibration and lights. From 8.0
        // on, the channel set up below governs sound and importance.
        if (sound) {
            notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        } else {
            notificationBuilder.setSound(null);
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        }



        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String CHANNEL_ONE_NAME = "NOTIFICATION_CHANNEL_NAME";
            // The id ends in sound or silent, for example netweathertvstormradarsound when sound
            // is on, so each setting gets its own channel.
            String channelid = "netweathertvstormradar" + (sound ? "sound" : "silent");

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance;

            // Low importance gives a channel that makes no sound, which matches the silent choice.
            // High importance lets it sound and show as a heads-up.
            if (!sound) {
                importance = NotificationManager.IMPORTANCE_LOW;
            } else {
                importance = NotificationManager.IMPORTANCE_HIGH;
            }
            try {
                // An app cannot change a channel's importance or sound once it exists, and a
                // channel deleted and created again under the same id comes back as it was. So
                // each sound setting has a channel of its own, and the other one is deleted.
                // A failed delete is ignored.
                notificationManager.deleteNotificationChannel("netweathertvstormradar" + (sound ? "silent" : "sound"));
            }catch(Exception e){

            }
            NotificationChannel notificationChannel = new NotificationChannel(channelid, CHANNEL_ONE_NAME, importance);

            if (!sound) {

                notificationChannel.setSound(null, null);
            } else {

                notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);
            }
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);

            // Ties the notification to the channel created just below through this shared id.
            notificationBuilder.setChannelId(channelid);

            // Creating a channel that already exists does not change its sound or importance,
            // which is why the id itself carries the sound choice.
            notificationManager.createNotificationChannel(notificationChannel);

        }
        // Every message is posted with id 0, so a new notification replaces one that is still
        // showing instead of adding another.
        notificationManager.notify(0, notificationBuilder.build());


        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("notificationNumber", notiid + 1);
        editor.commit();
    }

    private void createChannel(NotificationManager notificationManager) {
        String name = "FileDownload";
        String description = "Notifications for download status";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel(name, name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        notificationManager.createNotificationChannel(mChannel);
    }
}
