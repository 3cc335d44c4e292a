/*
 * Checks for nearby radar alerts in the background and posts a notification when one is found.
 * onCreate starts network-provider location updates and a one-minute Timer, and both the timer
 * tick and each new fix call getalerts. getalerts reads the alert window, interval and last-run
 * time from the default shared preferences and, when a request is due, POSTs the rounded position
 * on a new thread. The reply goes to checknotify, which decodes a three-character code into
 * lightning, storm and precipitation text and issues one notification. latitude and longitude are
 * shared by the main thread, the timer thread and getalerts, and pref_lastrun paces requests
 * across ticks.
 */
package tv.welbevio.netweatherradarextra;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class NWService extends Service {
    /**
     * Calls getalerts every minute on the Timer's own background thread, and is cancelled in
     * onDestroy.
     */
    private Timer myTimer;
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * The last fix, or 0.0 for both until one arrives; getalerts treats 0,0 as no position. After
     * a request they hold the value rounded to 0.01 until the next fix replaces them.
     */
    Double latitude;
    Double longitude;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind, so the service runs only when started.
        return null;
    }

    Boolean firstrun=false;

    @Override
 	public void onCreate() {
       Log.d("Service","onCreate");

       // Starting at 0,0 makes getalerts skip requests until the last-known location or a fix sets
       // a real position.
       latitude=0.0;
       longitude=0.0;

       locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
       locationListener = new LocationListener() {
           @Override
           public void onLocationChanged(Location location) {
               // Under the same lock as getalerts, so a timer tick can't round over a new fix.
               synchronized (NWService.this) {
                   latitude=location.getLatitude();
                   longitude=location.getLongitude();
               }
               // A new fix is still held to the same pref_lastrun interval, so it sends a request
               // only if one is already due.
               getalerts();
           }

           @Override
           public void onStatusChanged(String provider, int status, Bundle extras) {

           }

           @Override
           public void onProviderEnabled(String provider) {

           }

           @Override
           public void onProviderDisabled(String provider) {

           }
       };
       try {

           // Asks the network provider for fixes at most every 30 minutes (1,800,000 ms) and only
           // after 500 m of movement; since onCreate runs on the main thread, fixes are delivered
           // on its looper.
           locationManager.requestLocationUpdates("network", 30 * 60 * 1000, 500, locationListener);
           // Seeds the position from the cached fix, so the first timer tick can send without
           // waiting for a fresh one.
           final Location lastknown = locationManager.getLastKnownLocation("network");
           if (lastknown != null) {
               latitude = lastknown.getLatitude();
               longitude = lastknown.getLongitude();
           } else {
               Log.d("geo", "no geo");
           }
       }
       catch (Exception ex)
       {
           // Any failure here, such as missing location permission or no network provider, leaves
           // the position at 0,0, so getalerts returns at once until a fix arrives.
           Log.d("network","no network location");
           }


       myTimer = new Timer();
        // A delay of 0 runs the first check immediately and then every 60,000 ms; most ticks end
        // early because the interval test is not yet met.
        myTimer.schedule(new TimerTask() {

            @Override
            public void run() {
               getalerts();
            }

        }, 0, 1000 * 60 * 1);//1 minute


       if (firstrun) {
           getalerts();
           firstrun=false;
       }
    }

    @Override
    public void onDestroy() {
        Log.d("Service","onDestroy");
        // Cancelling the timer and removing the listener stop any further ticks or fixes from
        // starting getalerts after the service is gone.
        myTimer.cancel();
        locationManager.removeUpdates(locationListener);
        locationManager=null;
        super.onDestroy();
    }

    /**
     * Runs on the timer thread and on the main thread, from location fixes, one call at a time.
     * It sends a request only when the interval has passed, the time lies in the alert window and
     * MainActivity.appactive is false.
     */
    private synchronized void getalerts()
    {
        // With no position yet (both still 0.0) there is nothing to send.
        if (latitude==0 && longitude==0) return;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Each of the three settings must be "HH:MM", with digits at positions 0–1 and 3–4; a
        // shorter or non-numeric value makes substring or parse throw below.
        String as = pref.getString("pref_alertstart", "08:00");
        String ae = pref.getString("pref_alertend", "20:00");
        String interval = pref.getString("pref_interval", "03:00");
        Long lr = pref.getLong("pref_lastrun", 0);
        Boolean timetorun = false;

        Calendar c = new GregorianCalendar();
        Long now = c.getTimeInMillis();
        Long diff = now - lr;
        // Converts the interval to ms: "03:00" gives 3 × 3,600,000 = 10,800,000, so with
        // one-minute ticks a request goes out about every three hours. A last run of 0 means
        // never, which forces a run.
        Long diff2 = (Long.parseLong(interval.substring(0, 2)) * 3600 * 1000) + (Long.parseLong(interval.substring(3, 5)) * 60 * 1000);
        if (diff > diff2 || lr == 0) timetorun = true;

        int startmins = (Integer.parseInt(as.substring(0, 2)) * 60) + Integer.parseInt(as.substring(3, 5));
        int endmins = (Integer.parseInt(ae.substring(0, 2)) * 60) + Integer.parseInt(ae.substring(3, 5));
        // Minutes since local midnight, e.g. 14:35 gives 875, compared with the window bounds
        // below.
        int currenttimemins = (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE);

        if (timetorun) {

            // In an ordinary window both bounds count: 08:00–20:00 is 480–1200, so 20:00 runs and
            // 20:01 does not.
            if (startmins <= endmins) {
//0800 - 2000
                if (currenttimemins >= startmins && currenttimemins <= endmins) {
                    timetorun = true;
                } else {
                    timetorun = false;
                }
            } else {
                // 2200 - 0800
                if (currenttimemins < startmins && currenttimemins > endmins) {
                    // A window that wraps midnight, e.g. 22:00–08:00, has start 1320 and end 480.
                    // 12:00 (720) lies strictly between them and is refused, while 23:30 (1410)
                    // and 08:00 (480) run.
                    timetorun = false;
                } else timetorun = true;
            }
        }
        // This check writes nothing to pref_lastrun, so once appactive turns false the next tick
        // sends at once if a request is due.
        if (MainActivity.appactive) timetorun = false;

        if (timetorun)
        {
            SharedPreferences.Editor editor = pref.edit();
            // The time is recorded before the request is attempted, so an offline or failed
            // attempt still waits a full interval before the next one.
            editor.putLong("pref_lastrun", now);
            editor.commit();

            // Rounds the fields in place, so they keep the 0.01 value until the next fix; e.g.
            // 51.234 becomes 51.23.
            latitude=roundit(0.01,latitude);
            longitude=roundit(0.01,longitude);
            // The part after "?" is split off on the worker thread and sent as the POST body, not
            // as a URL parameter.
            String url = "https://static.welbevio.tv/radar/radarappalerts.pbx" + "?" + "ll=" + Double.toString(latitude) + "," + Double.toString(longitude);

            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // With no connected network nothing is sent, yet pref_lastrun has already moved
            // forward.
            if (ni != null && ni.isConnected()) {
                // Network I/O is not allowed on the main thread, where location fixes call this
                // method, so the request runs on a new thread. checknotify then runs on that
                // thread too.
                new Thread(new Runnable() {
                    public void run() {
                        String str = "";
                        try {

                            String[] urlparts = url.split("\\?");
                            String url2 = urlparts[0];
                            String post = urlparts[1];
                            // Caps the body at 16 characters; "ll=51.23,-0.13" is 14, so a typical
                            // rounded position is sent whole.
                            if (post.length() >= 16) post = post.substring(0, 16);

                            Log.d("qw",post +" "+url2);

                            // setDoOutput(true) turns the HTTP request into a POST that carries
                            // the body written next.
                            URLConnection conn = (new URL(url2)).openConnection();
                            conn.setDoOutput(true);
                            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                            wr.write(post);
                            wr.close();
                            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;
                            // Lines are joined without separators, so a one-line reply reaches
                            // checknotify exactly as sent.
                            while ((line = rd.readLine()) != null) {
                                str += line;
                            }
                            rd.close();
                        } catch (Exception ex) {
                            Log.d("ex",ex.toString());
                        }
                        Log.d("http", str);
                        // Called even after an exception, with whatever was read (often empty);
                        // checknotify ignores anything that is not exactly three characters.
                        checknotify(str);
                    }
                }).start();
            }
        }
    }

    private class Connection extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object... urls) {
            String url = urls[0].toString();
            connect(url);
            return null;
        }

        private void connect(String url)
        {
            String str = "";

            try {

                String[] urlparts = url.split("\\?");
                String url2 = urlparts[0];
                String post = urlparts[1];
                if (post.length() >= 16) post = post.substring(0, 16);

                URLConnection conn = (new URL(url2)).openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(post);
                wr.close();
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    str += line;
                }
                rd.close();
            } catch (Exception ex) {
                Log.d("ex",ex.toString());
            }

            checknotify(str);
        }

    }

    /**
     * Rounds to the nearest multiple of increment. 51.231 -> floor(5123.6) = 5123 -> 51.23.
     * -0.126 -> ceil(-13.1) = -13 -> -0.13. Dividing by the number of steps in one (100) rather than
     * multiplying by increment leaves no floating-point tail, so the value prints as 51.23.
     */
    private double roundit(double increment, double value)
    {
        double val = value >= 0 ? Math.floor((value + 0.5 * increment) / increment) : Math.ceil((value - 0.5 * increment) / increment);
        return val / Math.rint(1 / increment);
    }

    /**
     * Decodes a three-character reply: character 0 gives precipitation, 1 storm and 2 lightning.
     * Each is looked up in a 64-character alphabet (A=0 … Z=25, a=26 … z=51, 0=52 … 9=61, +=62,
     * -=63) and reduced by 1.
     */
    public void checknotify(String alertstring)
    {
        if (alertstring.length() != 3) return;

        String[] icat = {"None", "V Light", "V Light", "Light", "Moderate", "Heavy", "Very Heavy", "Torrential"};
        String[] pcat = {"Rain", "Rain", "Freezing Rain", "", "Rain/Snow", "Snow"};

        // A character outside the alphabet leaves S at 0, the same as 'A', so S1 becomes -1 and no
        // storm text is added.
        String ss = alertstring.substring(1, 2);
        int S = 0;
        for (int a = 0; a < 64; a++) {
            if (ss.equals("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-".substring(a, a + 1)))
                S = a;
        }
        int S1 = S - 1;
        int precip_category = S1 / 7;

        String ss2 = alertstring.substring(0, 1);
        int P = 0;
        for (int a = 0; a < 64; a++) {
            if (ss2.equals("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-".substring(a, a + 1)))
                P = a;
        }

        // E.g. 'e' (index 30) gives P = 29: intensity category 29/7 = 4 and intensity 29%7 = 1,
        // which is icat[1] "V Light" with pcat[4] "Rain/Snow".
        P = P - 1;
        int precip_intensitycat = P / 7;
        int precip_intensity = P % 7;

        String ss3 = alertstring.substring(2, 3);
        int L = 0;
        for (int a = 0; a < 64; a++) {
            if (ss3.equals("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-".substring(a, a + 1)))
                L = a;
        }
        // L > 0 needs index 2 or more, so 'A' and 'B' mean no lightning.
        L = L - 1;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String ns = "";
        Boolean savealert = false;
        if (L > 0 && pref.getBoolean("pref_enablelightnotifications", true)) {
            ns += "Lightning, ";
            savealert = true;
        }
        // Storm text needs S1 ≥ 2: 2–4 is Moderate, 5–9 Heavy, and 10 and up Torrential. E.g. 'D'
        // (index 3) gives S1 = 2, "Moderate Rain".
        if (S1 >= 2 && pref.getBoolean("pref_enablestormnotifications", true)) {
            if (S1 < 1) {
                ns += "V Light " + pcat[1] + ", ";
            } else if (S1 < 2) {
                ns += "Light " + pcat[1] + ", ";
            } else if (S1 < 5) {
                ns += "Moderate " + pcat[1] + ", ";
            } else if (S1 < 10) {
                ns += "Heavy " + pcat[1] + ", ";
            } else {
                ns += "Torrential " + pcat[1] + ", ";
            }
            savealert = true;
        }
        // Needs category 4 or above, which in pcat starts at "Rain/Snow", and an intensity above
        // 0, which skips icat[0] "None".
        if (precip_intensitycat >= 4 && precip_intensity > 0 && pref.getBoolean("pref_enablesnownotifications", true)) {
            ns += icat[precip_intensity] + " " + pcat[precip_intensitycat] + ", ";
            savealert = true;
        }


        if (savealert) {
            // Every part ends in ", ", so dropping the last two characters gives e.g. "Lightning,
            // Moderate Rain".
            ns = ns.substring(0, ns.length() - 2);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_cloud_circle_black_24dp)
                            .setContentTitle("Radar Alert")
                            .setContentText(ns + " detected in your vicinity")
                            .setAutoCancel(true)
                            .setTicker("Radar Alert " + ns + " detected");
            // Before Android O this setting picks the priority; from O the channel built below
            // decides sound and importance.
            Boolean playsound = pref.getBoolean("pref_notifcationsound", false);

            if (playsound) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                Log.d("priority", "default");
            } else {
                mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                Log.d("priority", "low");
            }

            // Tapping the notification opens MainActivity, with its declared parent activities
            // beneath it in a new back stack.
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on
            // each alert.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String NOTIFICATION_CHANNEL_ID = "netweathertvstormradar" + (pref.getBoolean("pref_notifcationsound", true) ? "sound" : "silent");
                int im = NotificationManager.IMPORTANCE_LOW;
                if (pref.getBoolean("pref_notifcationsound", true)) im = NotificationManager.IMPORTANCE_HIGH;


                try {
                    // An existing channel's importance and sound cannot be changed by the app, even
                    // by deleting and recreating it. Each sound setting has a channel of its own;
                    // the other one is deleted.
                    mNotifyMgr.deleteNotificationChannel("netweathertvstormradar" + (pref.getBoolean("pref_notifcationsound", true) ? "silent" : "sound"));
                } catch (Exception ex) {
                }


                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", im);
                if (!pref.getBoolean("pref_notifcationsound", true)) {
                    // A null sound makes the channel silent.
                    notificationChannel.setSound(null, null);
                } else {
                    notificationChannel.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, null);
                }
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                mNotifyMgr.createNotificationChannel(notificationChannel);
            }


            // The fixed ID 1797 makes each alert replace the one still showing instead of
            // stacking.
            mNotifyMgr.notify(1797, mBuilder.build());
            Log.d("notissued","issued notification");

        }
    }

}
