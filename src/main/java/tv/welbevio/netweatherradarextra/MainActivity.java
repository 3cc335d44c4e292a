/*
 * Runs a weather-radar map screen as one activity that keeps almost all of its state in static
 * fields, which its nested AsyncTasks, Handler runnables and UI listeners share. On create it
 * wires the drawer switches, seek bar and spinners, then fetches the latest radar time string;
 * updateradartime decodes it into 288 five-minute frame slots, and updateimage turns the selected
 * slot into two alternating tile overlays so the next animation frame can load behind the visible
 * one. Once the map is ready it checks the stored session, shows a login dialog when needed,
 * restores saved settings and loads forecast and station data. Optional layers (lightning, social
 * reports, station readings, satellite and model images, postcode pin) are each downloaded in the
 * background and drawn on the map in onPostExecute. The radar and lightning downloads repeat every
 * minute for as long as apprunning stays true.
 */
package tv.welbevio.netweatherradarextra;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The activity is its own listener for several callback kinds: drawer item clicks, map readiness,
 * Play services connection events, fused location updates, spinner selections and radio group
 * changes. Each interface is registered with the matching component in onCreate, and the map
 * callback is registered through getMapAsync.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,AdapterView.OnItemSelectedListener,RadioGroup.OnCheckedChangeListener {

    public static final String EXTRA_MESSAGE = "message";

    // Property to hold Registration ID
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Preference key that pairs the stored registration id with the versionCode it was saved
     * under. getRegistrationId treats a mismatch between the two as if no id were stored.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * radaroverlay and radaroverlayb form a double buffer. updateimage shows one at transparency
     * 0.2 while the other, hidden at 1.0, loads the neighbouring frame. Both overlays are rebuilt
     * only when they are null or forcerefresh is set.
     */
    private static TileOverlay radaroverlay;
    private static TileOverlay radaroverlayb;
    /**
     * Built in onCreate only while it is still null, so the static client outlives activity
     * recreation. It is connected in onStart and disconnected in onStop only when playready is
     * set.
     */
    private static GoogleApiClient mGoogleApiClient;
    private static LocationListener myLocationListener;
    public static LocationManager locationManager;
    /**
     * Last known device position, starting at the same point as deflat and deflon. togglelocation
     * zooms to it, and getforecast sends it when the forecast is not tied to a postcode.
     */
    private static Double latitude=54.5;
    private static Double longitude=-2.0;
    private static Double elevation;
    private static double deflat=54.5;
    private static boolean terrainon=false;
    private static double deflon=-2.0;
    /**
     * Default camera zoom. It is set to 6 in onCreate before onMapReady, togglelocation and
     * setpostcodeoff use it to return to the overview.
     */
    private static float defzoom;
    public static boolean geoavailable=true;
    /**
     * True from onConnected until onConnectionFailed. It gates removing location updates in
     * stopLocationUpdates and disconnecting the client in onStop.
     */
    private static boolean playready=false;
    private int mStackLevel = 0;
    /**
     * Chosen in loadsettings when no push token is known yet. pushrunnable later reads it to
     * decide between registering and removing the token.
     */
    private static boolean pushon=false;
    /**
     * Camera position saved in onPause when the map exists. onResume restores it and then clears
     * it.
     */
    private CameraPosition cp;
    public static boolean zoompostcode = false;
    public static boolean geozoom=false;
    public static Marker postcodemarker = null;
    public static String curpostcode="";
    public static boolean goodpostcode = false;   // the last set postcode was valid
    public static double postcodelat;
    public static double postcodelon;
    public static SharedPreferences prefs;
    /**
     * Set by the minute refresh runnables when they find the app not running, which ends their
     * loops. onResume clears it and starts both downloads again.
     */
    private static boolean updatesstopped=false;
    /**
     * Selected frame slot: 0 is the newest radar frame and 287 the oldest. The seek bar shows the
     * slot reversed as progress = 287 - curimage, so progress 287 means the newest frame.
     */
    private static int curimage = 0;
    private static Handler delayHandler,settingsdelayHandler,loginhandler,pushdelayHandler;
    private static boolean showaccum = false;
    /**
     * True while the precipitation-type switch is on. The tile providers then ask for the colour
     * set 'p' instead of radarcolour.
     */
    private static boolean precon = false;
    public static  ArrayList<Marker> sfericsmarkers = new ArrayList<>();
    private static boolean lightningon = false;
    public static boolean firstzoom = false;
    /**
     * Region segment of every tile URL, either 'uk' or 'euro'. When it is 'euro' and accumulation
     * is off, the tile providers read the lo arrays instead of the hi arrays.
     */
    private static String ukeurope = "uk";
    public static MapView mMapView;
    public static boolean firstload = true;
    public static boolean zoomgeo = false;
    /**
     * animon records that the user asked for animation. isanimrunning, further down, separately
     * keeps startanim from starting a second loop.
     */
    public static boolean animon = false;
    private static Handler animHandler;
    /**
     * requirelogin is written by checksession, nwchecksession and logout. logincheck acts on it
     * only after sessionchecked becomes true.
     */
    private static boolean requirelogin = false;
    private static Handler sessionhandler;
    private static boolean sessionchecked = false;
    /**
     * True from onStart and onResume, false from onPause and onStop. The refresh runnables, the
     * animation and the periodic session check all stop when it is false.
     */
    public static boolean apprunning;
    public static String radardate,forecastdate,radartime,forecasttime;
    public static String newsxml;
    public static boolean socialon = false;
    public static ArrayList<HashMap<String, String>> newsList;
    public static boolean newsloaded = false;
    public static AlertDialog logindialog;
    /**
     * Raised while setanimon and setanimoff move the animation switch themselves. While it is set,
     * the switch's listener skips toggleanim, so the code does not toggle back.
     */
    private static boolean updateclick=false;
    public static TextView rtview;
    public static GoogleMap map;
    private static Context appcontext;
    private static RadioGroup colourgroup;
    private static RadioGroup satgroup;
    /**
     * Colour scale 1, 2 or 3 from the colour radio group, saved under 'scale'. It becomes the
     * colour segment of tile URLs unless precipitation type or accumulation replaces it.
     */
    private static int radarcolour = 2;
    private static ImageView sfericsimage;
    public static ArrayList<Marker> metarmarkers = new ArrayList<>();
    /**
     * Raised while code changes the location or postcode switch. togglelocation and togglepostcode
     * return at once while it is set, so programmatic changes do not zoom the camera.
     */
    private static boolean holdzoom = false;
    public static Bitmap satimage;
    private static GroundOverlay nmmlayer;
    public static String tileurl;
    /**
     * Accumulation value picked in the accumulation spinner. When accumulation is shown, the tile
     * colour segment becomes 'a' followed by this number, for example 'a24'.
     */
    private static int accumvalue = 24;
    private static GroundOverlay satlayer;
    private static TileProvider tileProvider;
    private static TileProvider tileProviderb;
    public static ArrayList<String> tweetids = new ArrayList<>();
    public static ArrayList<String> tweetreports = new ArrayList<>();
    public static ArrayList<String> tweetlocations = new ArrayList<>();
    public static ArrayList<String> tweettimes = new ArrayList<>();
    public static ArrayList<Integer> tweetimages = new ArrayList<>();
    public static ArrayList<String> tweetusers = new ArrayList<>();
    public static ArrayList<String> tweetgids = new ArrayList<>();
    public static ArrayList<Float> tweetlats = new ArrayList<>();
    public static ArrayList<Float> tweetlons = new ArrayList<>();
    public static View tweetview;
    public static ArrayList<tweetbox> tweetboxarray = new ArrayList<>();
    /**
     * Maps each report marker to its report. twitterlistener and MarkerInfoWindowAdapter look
     * markers up here, and a missing entry means the marker is not a report.
     */
    public static HashMap<Marker,tweetbox> tweetboxhashmap;
    public static String firebasetoken = "";
    private static String regid;
    public static boolean appactive = false;
    /**
     * Decoded by updateradartime from the last character of the radar time string. c2 pads it to
     * two digits when shownmmoverlay builds the model image URL.
     */
    public static String forecastdiff = "03";
    private static String sattype;
    /**
     * Scale image for the chosen colour scale. It is shown again when precipitation type or
     * accumulation is switched off.
     */
    private static int nonprecscale = R.drawable.scalehorizontal2;
    private tweet tweets;
    private static boolean metarloaded = false;
    public static ArrayList<metar> metars = new ArrayList<>();
    private static SeekBar seekbar;
    /**
     * Per-slot frame data, one entry per five-minute slot, filled by updateradartime. The hi
     * arrays hold each frame's exact date, time and tile token. The lo arrays hold the time
     * rounded up to a quarter hour for the 'euro' region.
     */
    public static String [] hiradardates = new String[288];
    public static String [] hiradartimes = new String[288];
    public static String [] hiradartokens = new String[288];
    public static String [] loradardates = new String[288];
    public static String [] loradartimes = new String[288];
    public static String [] loradartokens = new String[288];
    /**
     * Four slots filled by updateradartime at 15-minute steps from the third decoded time in the
     * radar string.
     */
    public static String [] futuredates = new String[4];
    public static String [] futuretimes = new String[4];
    private static NavigationView navigationView;
    private static Toolbar mActionBar;
    public static boolean dofirstgeozoom = false;
    private static boolean isanimrunning = false;
    public static ArrayList<Marker> gmapmarkers = new ArrayList<>();
    /**
     * Dates and times that updateimage records for each of the two overlays and writes to its
     * debug log.
     */
    private static String radardatex = "";
    private static String radartimex = "";
    private static String radardatey = "";
    private static String radartimey = "";
    private static String layertimea = "";
    private static String layertimeb = "";
    /**
     * Makes the next updateimage recreate both overlays and clear their tile caches even if their
     * slots did not change. updateimage resets it once it has run.
     */
    private static boolean forcerefresh = false;
    /**
     * Slot currently assigned to overlay A (layeratime) and overlay B (layerbtime). The tile
     * providers read these only when tiles are requested, so changing a slot and clearing that
     * overlay's cache makes it fetch the new frame.
     */
    private static int layeratime = 0;
    private static int layerbtime = 0;
    /**
     * Posted five minutes after a successful login or session check. It runs checksession again
     * only while the app is running; otherwise the chain of checks ends.
     */
    private static Runnable performsessioncheck = new Runnable() {
        @Override
        public void run () {
            if (MainActivity.apprunning) {
                checksession();
            }
        }
    };

    /**
     * Retries updateimage every 500 ms until onMapReady has stored the map. updateimage posts this
     * runnable itself when it is called before the map exists.
     */
    private static Runnable uirunnable = new Runnable () {
        @Override
        public void run () {
            if (MainActivity.map != null) {
                updateimage (MainActivity.curimage);
            } else {
                uidelayHandler = new Handler();
                uidelayHandler.postDelayed (uirunnable,500);
            }

        }
    };

    private static Handler uidelayHandler;

    /**
     * Same 500 ms retry as uirunnable, but for loadsettings. loadsettings schedules it 60 s ahead
     * when it finds no map.
     */
    private static Runnable settingsrunnable = new Runnable () {
        @Override
        public void run () {
            if (MainActivity.map != null) {
                loadsettings ();
            } else {
                settingsdelayHandler = new Handler();
                settingsdelayHandler.postDelayed (settingsrunnable,500);
            }

        }
    };

    // Enable or disable push notifications once a token is available
    private static Runnable pushrunnable = new Runnable () {
        @Override
        public void run () {
            // Rechecks every 500 ms until the token field is set. pushon, chosen in loadsettings,
            // then selects registering or removing the token.
            if (MainActivity.firebasetoken != null) {
                if (pushon) {
                    Log.i("push","pushing now");
                    sendRegistrationIdToBackend ();
                } else {
                    Log.i("push","removing now");
                    removetoken();
                }
            } else {
                pushdelayHandler = new Handler();
                pushdelayHandler.postDelayed (pushrunnable,500);
            }

        }
    };

    /**
     * Posted 60 s after each lightning download. While the app runs it calls updatesferics;
     * otherwise it sets updatesstopped so that onResume restarts the loop.
     */
    private static Runnable runnablesf = new Runnable() {
        @Override
        public void run() {
            if(MainActivity.apprunning) {
                updatesferics ();
            }
            else {
                MainActivity.updatesstopped = true;
                Log.d("getlatest", "stopped");
            }
        }
    };

    /**
     * The same one-minute loop for the radar time. updateradartime posts it after every download,
     * and getlatestradar starts the next one.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(MainActivity.apprunning) {
                getlatestradar ();
            }
            else {
                MainActivity.updatesstopped = true;
                Log.d("getlatest", "stopped");
            }
        }
    };


    /**
     * Polls every second until the app is running and a session check has finished, then opens the
     * login dialog only if login is required. Once sessionchecked is true it does not post itself
     * again.
     */
    private Runnable logincheck = new Runnable () {
        @Override
        public void run () {
            if (MainActivity.apprunning) {
                if (sessionchecked) {
                    Log.d ("sess", "checked");
                    Log.d ("sesapp", Boolean.toString (MainActivity.apprunning));
                    if (requirelogin)
                        checklogin ();
                } else {
                    loginhandler = new Handler ();
                    loginhandler.postDelayed (logincheck, 1000);
                }
            } else {
                loginhandler = new Handler ();
                loginhandler.postDelayed (logincheck, 1000);
            }
        }
    };

    /**
     * Kept in an instance field so that setanimoff can cancel the pending frame through
     * animHandler.removeCallbacks.
     */
    private Runnable runnableanim = new Runnable () {
        public void run() {
            continueanim ();
        }
    };

    /**
     * Returns the installed versionCode. If the package manager cannot find the app's own package,
     * the exception is rethrown as a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Gets the stored registration id.
     *
     * @return registration id, or empty string if none is stored or the app version changed.
     */
    private String getRegistrationId(Context context) {
        String registrationId = prefs.getString(PROPERTY_REG_ID,"");
        if (registrationId.isEmpty()) {
            Log.i("a", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration id is not used
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Integer.MIN_VALUE is the default, so an id saved without a version can never match a
        // real versionCode and is reported as missing.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(" a", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the registration id and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration id
     */
    private static void storeRegistrationId(Context context, String regId) {
        // Saves the id together with the current versionCode. commit writes synchronously, so both
        // values are on disk before the method returns.
        int appVersion = getAppVersion(context);
        Log.i("dd", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Handles both radio groups registered in onCreate. The colour group sets radarcolour and the
     * matching scale image, redraws the current slot and saves 'scale'. The satellite group passes
     * the chosen type to satlayer.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.radio_colour:
                switch (checkedId) {
                    case R.id.scale1:

                        radarcolour = 1;
                        MainActivity.nonprecscale = R.drawable.originalscale;
                        break;

                    case R.id.scale2:

                        radarcolour = 2;
                        MainActivity.nonprecscale = R.drawable.scalehorizontal2;
                        break;

                    case R.id.scale3:

                        radarcolour = 3;
                        MainActivity.nonprecscale = R.drawable.traditionalscale;
                        break;
                }
                ((ImageView)findViewById(R.id.scaleview)).setImageResource(MainActivity.nonprecscale);

                // refresh image
                if ((287 - MainActivity.curimage) != MainActivity.seekbar.getProgress()) {
                    // Setting the seek bar to the progress it already has fires no change
                    // callback. When the progress differs, onProgressChanged redraws; otherwise
                    // the else branch forces a rebuild and calls updateimage itself.
                    MainActivity.seekbar.setProgress(287 - curimage);
                } else {
                    // update image manually
                    MainActivity.forcerefresh = true;
                    updateimage(MainActivity.curimage);
                }
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putInt("scale", radarcolour);
                editor.apply();
                break;
            case R.id.radio_sat:
                switch (checkedId) {
                    case R.id.sat_clr:

                        satlayer("clr");
                        break;

                    case R.id.sat_ir:

                        satlayer("ir");
                        break;

                    case R.id.sat_vis:

                        satlayer("vis");
                        break;
                }
        }
    }

    /**
     * Posts the stored username and session key, with a SHA-256 checksum, to the session endpoint.
     * Each parameter has the form 'url,username,key'. Network failures set requirelogin and
     * sessionchecked directly, and onPostExecute sets them from the reply.
     */
    protected static class nwchecksession extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            Log.d("indl", "downloading");
            try {
                for (String param : params) {
                    try {
                        // Fields are split on every comma: index 0 is the URL, index 1 the
                        // username and index 2 the session key.
                        String[] plist = param.split(",");
                        HttpsURLConnection urlCon = (HttpsURLConnection) (new URL(plist[0])).openConnection();
                        urlCon.setDoOutput(true);
                        urlCon.setChunkedStreamingMode(0);
                        String options = "uname=" + plist[1] + ";key=" + plist[2];
                        // cs is the hex SHA-256 of exactly the options text built so far with the
                        // session suffix appended, computed by getenckeysess.
                        String cs = getenckeysess (options);
                        options+=";cs=" + cs;

                        urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        urlCon.setRequestProperty("Content-Length", "" + Integer.toString(options.getBytes().length));

                        DataOutputStream wr = new DataOutputStream(urlCon.getOutputStream());

                        wr.writeBytes(options);
                        wr.flush();
                        wr.close();

                        InputStream urlStream = urlCon.getInputStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(urlStream));
                        String line;
                        StringBuffer response = new StringBuffer();
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                            // Each line is joined back with a carriage return, so callers get the
                            // whole body with its line breaks turned into '\r'.
                            response.append('\r');
                        }
                        rd.close();
                        // Returns after the first parameter that succeeds. A failing parameter
                        // moves on to the next one, and null is returned when all of them fail.
                        return response.toString();
                    } catch (Exception e) {
                        Log.e ("error1", e.toString());
                        MainActivity.requirelogin = true;
                        MainActivity.sessionchecked = true;
                    }
                }
            } catch (Exception e) {
                Log.e ("error2", e.toString());
                MainActivity.requirelogin = true;
                MainActivity.sessionchecked = true;
            }
            // result from server
            return null;
        }

        protected void onPostExecute(String result) {
            // result processed here
            try {

                // Parse the JSON results
                JSONObject jobj = new JSONObject(result);
                String resulttype = jobj.getString("type");
                String status = jobj.getString("status");
                String cc = jobj.getString("cc");
                String expiry = jobj.getString("expiry");
                String check = jobj.getString("check");
                // Any reply that parses marks the check as done. A missing field throws into the
                // catch below, which also requires login.
                MainActivity.sessionchecked = true;
                if (status.equals("error")) {
                    MainActivity.requirelogin = true;
                } else {
                    // The reply counts only if its cc field equals the hash that testkeyresponse
                    // builds from expiry and check.
                    if (!testkeyresponse(expiry,check,cc)) {
                        MainActivity.sessionchecked = true;
                        MainActivity.requirelogin = true;
                    } else {
                        MainActivity.requirelogin = false;
                        // After a good check, the session is checked again in 5 * 60 * 1000 =
                        // 300000 ms, that is, five minutes.
                        MainActivity.sessionhandler = new Handler();
                        MainActivity.sessionhandler.postDelayed (MainActivity.performsessioncheck, 5 * 60 * 1000);
                    }
                }
            }
            catch (Exception e)
            {
                MainActivity.sessionchecked = true;
                MainActivity.requirelogin = true;
            }
        }
    }

    /**
     * Joins expiry, check and the session suffix, hashes the UTF-8 bytes with SHA-256 and compares
     * the 64-character lowercase hex result with cc. Any exception counts as a mismatch and
     * returns false.
     */
    private static boolean testkeyresponse(String expiry, String check, String cc) {
        try {
            String options = expiry + check;
            String res = "";
            options+="SESSION_KEY_SALT";
            MessageDigest crypt = MessageDigest.getInstance ("SHA-256");
            crypt.reset ();
            StringBuffer hexString = new StringBuffer ();
            byte[] hashBytes = crypt.digest(options.getBytes("UTF-8"));
            for (int i = 0; i < hashBytes.length; i++) {
                String s = Integer.toHexString(0xFF & hashBytes[i]);
                // toHexString drops leading zeros, so byte 0x0a gives 'a' and a '0' is added in
                // front. Every byte therefore adds exactly two characters: 32 bytes give 64.
                if (s.length () == 1) hexString.append ('0');
                hexString.append (s);
            }
            res = hexString.toString();
            if (res.equals(cc)) {
                return true;
            }
            else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the username and password typed into the login dialog. The parameter has the form
     * 'url,username,password', and the reply is handled in onPostExecute on the UI thread.
     */
    protected static class nwlogin extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            try {
                for (String param : params) {
                    try {
                        // The limit of three keeps any commas in the password inside the third
                        // field.
                        String[] plist=param.split(",", 3);
                        HttpsURLConnection urlCon = (HttpsURLConnection) (new URL(plist[0])).openConnection();
                        String username=plist[1];
                        // The username is stored under 'user' before the request is sent, whether
                        // or not the login then succeeds.
                        SharedPreferences.Editor editor = MainActivity.prefs.edit();
                        editor.putString("user",username);
                        editor.commit();
                        String options = "un=" + plist[1] + ";pw=" + plist[2];
                        // key is the hex SHA-256 of the options text with the login suffix
                        // appended, computed by getenckey.
                        String enc = MainActivity.getenckey(options);
                        options += ";key=" + enc;
                        Log.e("loginurl","un=" + username);
                        urlCon.setDoOutput(true);
                        urlCon.setChunkedStreamingMode(0);

                        urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        urlCon.setRequestProperty("Content-Length", "" + Integer.toString(options.getBytes().length));

                        DataOutputStream wr = new DataOutputStream(urlCon.getOutputStream());

                        wr.writeBytes(options);
                        wr.flush();
                        wr.close();

                        InputStream urlStream = urlCon.getInputStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(urlStream));
                        String line;
                        StringBuffer response = new StringBuffer();
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                            response.append('\r');
                        }
                        rd.close();
                        return response.toString();
                    } catch (Exception e) {
                        Log.e ("errorx1", e.toString());
                    }
                }
            } catch (Exception e) {
                Log.e ("error", e.toString());
            }

            // result from server
            return null;
        }

        /**
         * An error reply shows the server's message in red inside the open dialog and hides the
         * progress bar. Any other reply is accepted only if the hash check below passes.
         */
        protected void onPostExecute(String result) {
            // result processed here
            try {
                Log.d("lires", result);
                // Parse the JSON results
                JSONObject jobj = new JSONObject(result);
                String resulttype = jobj.getString("type");
                String status = jobj.getString("status");
                String now = jobj.getString("message");
                if (status.equals("error")) {
                    Log.d("loginerror",now);
                    String errmsg = "Error: " + now;
                    SpannableString spanString = new SpannableString(errmsg);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
                    spanString.setSpan (fcs, 0, errmsg.length (), 0);
                    ProgressBar bar = (ProgressBar) MainActivity.logindialog.findViewById(R.id.loginprogress);
                    TextView ll = (TextView) MainActivity.logindialog.findViewById(R.id.login_error);
                    ll.setText(spanString);
                    bar.setVisibility(ProgressBar.INVISIBLE);
                } else {
                    // The expected message is the hex SHA-256 of today's date as yyyyMMdd in the
                    // device's default time zone, followed by the login suffix and the session id.
                    String ds = new SimpleDateFormat("yyyyMMdd").format(new Date());
                    String session = jobj.getString("id");
                    String expiry = jobj.getString("expiry");
                    String options = ds + "LOGIN_KEY_SALT" + session;
                    String res = gethash256(options);
                    if (res.equals(now)) {
                        Log.d("loginok",status);
                        SharedPreferences.Editor editor = MainActivity.prefs.edit();
                        // On a match the session id becomes the stored 'nw_key' that checksession
                        // sends later, saved with its expiry, and a session check is scheduled
                        // five minutes ahead.
                        editor.putString("nw_key", session);
                        editor.putString("expiry", expiry);
                        editor.commit();
                        logindialog.dismiss();
                        sessionhandler = new Handler();
                        sessionhandler.postDelayed(performsessioncheck, 5 * 60 * 1000);

                    } else {
                        // When the check fails, the dialog stays open and its progress bar keeps
                        // showing.
                        Log.d("loginbad","login response check failed");
                    }
                }
            } catch (Exception e) {
                Log.d("error parse", e.toString());
            }
        }
    }

    /**
     * Posts the same credentials and key as nwlogin, but onPostExecute ignores the reply and no
     * preference is written.
     */
    protected static class nwchecklogin extends AsyncTask<String, Void, String> {


        protected String doInBackground(String... params) {
            try {
                for (String param : params) {
                    try {
                        String[] plist = param.split(",");
                        HttpsURLConnection urlCon = (HttpsURLConnection) (new URL(plist[0])).openConnection();
                        String options = "un=" + plist[1] + ";pw=" + plist[2];
                        String enc = getenckey(options);
                        options += ";key=" + enc;
                        urlCon.setDoOutput(true);
                        urlCon.setChunkedStreamingMode(0);
                        urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        urlCon.setRequestProperty("Content-Length", "" + Integer.toString(options.getBytes().length));

                        DataOutputStream wr = new DataOutputStream(urlCon.getOutputStream());

                        wr.writeBytes(options);
                        wr.flush();
                        wr.close();

                        InputStream urlStream = urlCon.getInputStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(urlStream));
                        String line;
                        StringBuffer response = new StringBuffer();
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                            response.append('\r');
                        }
                        rd.close();
                        return response.toString();
                    } catch (Exception e) {
                        Log.e ("error", e.toString());
                    }
                }
            } catch (Exception e) {
                Log.e ("error", e.toString());
            }

            // result from server
            return null;
        }

        protected void onPostExecute(String result) {
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the options text followed by the session suffix, or an
     * empty string if hashing throws. nwchecksession sends the result as cs.
     */
    private static String getenckeysess (String options) {
        try {
            String res = "";
            options+="SESSION_KEY_SALT";
            MessageDigest crypt = MessageDigest.getInstance ("SHA-256");
            crypt.reset ();
            StringBuffer hexString = new StringBuffer ();
            byte[] hashBytes = crypt.digest(options.getBytes("UTF-8"));
            for (int i = 0; i < hashBytes.length; i++) {
                String s = Integer.toHexString(0xFF & hashBytes[i]);
                if (s.length () == 1) hexString.append ('0');
                hexString.append (s);
            }
            res = hexString.toString();
            return res;
        } catch (Exception e) {
            Log.e ("error",e.toString());
            return "";
        }
    }

    /**
     * Works like getenckeysess but appends the login suffix. nwlogin and nwchecklogin send the
     * result as key.
     */
    private static String getenckey (String options) {
        try {
            String res = "";
            options+="LOGIN_KEY_SALT";
            MessageDigest crypt = MessageDigest.getInstance ("SHA-256");
            crypt.reset ();
            StringBuffer hexString = new StringBuffer ();
            byte[] hashBytes = crypt.digest(options.getBytes("UTF-8"));
            for (int i = 0; i < hashBytes.length; i++) {
                String s = Integer.toHexString(0xFF & hashBytes[i]);
                if (s.length () == 1) hexString.append ('0');
                hexString.append (s);
            }
            res = hexString.toString();
            return res;
        } catch (Exception e) {
            Log.e ("error",e.toString());
            return "";
        }
    }

    /**
     * Hashes the text exactly as given, with no suffix added. If hashing fails, it returns
     * whatever hex was built so far, which is empty when the digest never ran.
     */
    private static String gethash256 (String options) {
        StringBuffer hexString = new StringBuffer ();
        try {
            MessageDigest crypt = MessageDigest.getInstance ("SHA-256");
            byte[] hashBytes = crypt.digest (options.getBytes("UTF-8"));
            for (int i = 0; i < hashBytes.length; i++) {
                String s = Integer.toHexString(0xFF & hashBytes[i]);
                if (s.length () == 1) hexString.append ('0');
                hexString.append (s);
            }
        }
        catch (Exception e) {

        }
        return hexString.toString ();
    }


    /**
     * Draws a drawable resource at its intrinsic size onto a new bitmap and tints it with color,
     * for the postcode pin. appcontext must be set, and the drawable needs a positive width and
     * height because a zero-sized bitmap cannot be created.
     */
    @SuppressWarnings({"ResourceType", "deprecation"})
    private static BitmapDescriptor vectorToBitmap(@DrawableRes int id, @ColorInt int color) {
        // Retrieve the drawable.
        Drawable vectorDrawable = ResourcesCompat.getDrawable(appcontext.getResources(), id, null);
        // Create the bitmap at the drawable's intrinsic size.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // Create canvas to render the bitmap on.
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        // Set the color of the drawable.
        DrawableCompat.setTint(vectorDrawable, color);
        // Render the drawable onto the canvas.
        vectorDrawable.draw(canvas);
        // Convert the rendered bitmap to BitmapDescriptor for map marker.
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }


    @Override
    public void onLocationChanged(Location location) {
        Log.d("loc","locationchange");
        // Only stores the position. The camera moves to it the next time togglelocation turns
        // location zoom on.
        latitude=location.getLatitude();
        longitude=location.getLongitude();
    }


    /**
     * Runs once the map fragment's map exists and stores it in the static field that every drawing
     * method checks. It then does the work that needs the map, in this order: camera to the
     * default view, session check, one-second login poll, saved settings, forecast and station
     * data.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        MainActivity.map = map;

        Log.i("HERE","HERE3");

        // No elevation is measured, so the forecast request always sends 0.0 for it.
        elevation=0D;

        MainActivity.map.getUiSettings().setMyLocationButtonEnabled(false);
        MainActivity.map.getUiSettings().setZoomControlsEnabled(true);
        MainActivity.map.getUiSettings().setRotateGesturesEnabled(false);
        MainActivity.map.getUiSettings().setTiltGesturesEnabled(false);
        CameraUpdate cLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(deflat,deflon), defzoom);
        Log.i("HERE",Double.toString(defzoom));
        MainActivity.map.animateCamera(cLocation);

        // Returning true consumes the click, so the map neither opens its default info window nor
        // recentres; twitterlistener decides what to show.
        MainActivity.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener () {
            @Override
            public boolean onMarkerClick(Marker marker) {
                twitterlistener (marker);
                return true;
            }
        });

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        checksession();
        loginhandler = new Handler ();
        loginhandler.postDelayed (logincheck, 1000);
        loadsettings();
        ((ImageView) findViewById(R.id.scaleview)).setImageResource(MainActivity.nonprecscale);
        getforecast();
        loadmetars();
    }


    /**
     * Starts a server check only when both a username and a session key are stored. Otherwise it
     * marks login as required straight away, and logincheck then opens the dialog.
     */
    private static void checksession() {
        // Check for stored login details
        String curkey = MainActivity.prefs.getString("nw_username","");
        String cursess = MainActivity.prefs.getString ("nw_key","");
        if (!(curkey.isEmpty()) && ((!cursess.isEmpty()))) {
            new nwchecksession().execute("https://static.weatherradar.example/radar/checklogin.pl," + curkey + "," + cursess);
        } else {
            MainActivity.sessionchecked = true;
            MainActivity.requirelogin = true;
        }
    }

    /**
     * Builds the login dialog. Both buttons get empty listeners on the builder and are given plain
     * click listeners after show(), so pressing them does not dismiss the dialog. Cancelling the
     * dialog finishes the activity.
     */
    private void checklogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.login, null);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {

            }
        });
        builder.setNegativeButton(R.string.signup, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // Cancel the dialog.
                MainActivity.this.finish();
                dialog.dismiss();
            }
        });

        final ProgressBar bar = (ProgressBar)dialogView.findViewById(R.id.loginprogress);
        builder.setTitle("Weather Extra Radar");
        builder.setMessage("Login or create an account");
        // Check for stored login details
        String curkey = MainActivity.prefs.getString ("nw_username","");
        // Fills in the last username used, which the login button stored under 'nw_username'.
        if (!(curkey.isEmpty())) {
            EditText username = (EditText) dialogView.findViewById(R.id.login_username);
            username.setText(MainActivity.prefs.getString ("nw_username",""));
        }
        TextView tw = (TextView) dialogView.findViewById(R.id.extratext);
        tw.setText (R.string.loginhelp);
        tw.setMovementMethod(LinkMovementMethod.getInstance ());
        MainActivity.logindialog = builder.create();
        MainActivity.logindialog.show();

        // Log in button
        MainActivity.logindialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                Boolean wantToCloseDialog = false;
                ProgressBar bar = (ProgressBar)dialogView.findViewById(R.id.loginprogress);
                bar.setVisibility(ProgressBar.VISIBLE);
                EditText username = (EditText)dialogView.findViewById(R.id.login_username);
                String usertext = username.getText ().toString ();
                EditText passwordtext = (EditText)dialogView.findViewById(R.id.login_password);
                String password = passwordtext.getText().toString();
                TextView error = (TextView) dialogView.findViewById(R.id.login_error);
                error.setText("");
                Log.d("username","username:"+usertext);
                Log.d("username",Integer.toString(usertext.length())+" "+Integer.toString(password.length()));
                // A username under three characters or a password under five is rejected here with
                // a red message and no request. Valid input saves the username for checksession
                // and starts nwlogin.
                if ((usertext.length()>=3) && (password.length()>=5)){
                    SharedPreferences.Editor editor = MainActivity.prefs.edit();
                    editor.putString("nw_username",usertext);
                    editor.commit();
                    // Username and password are joined with commas; nwlogin splits with a limit of
                    // three, so commas in the password survive.
                    new nwlogin().execute("https://static.weatherradar.example/radar/login.pl,"+usertext+","+password);
                } else {
                    String errmsg = appcontext.getResources ().getString (R.string.logininputerror);
                    SpannableString spanString = new SpannableString(errmsg);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
                    spanString.setSpan (fcs, 0, errmsg.length (), 0);
                    error.setText(spanString);
                    bar.setVisibility(ProgressBar.INVISIBLE);
                    return;
                }
                if (wantToCloseDialog)
                    MainActivity.logindialog.dismiss();
                // else the dialog stays open
            }
        });

        // sign up button
        MainActivity.logindialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                Boolean wantToCloseDialog = false;
                // The sign-up button opens the sign-up page in a browser and finishes this
                // activity.
                Intent intent= new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse ("https://www.weatherradar.example/secure/cgi-bin/login.pl"));
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
                if (wantToCloseDialog)
                    MainActivity.logindialog.dismiss();
                // else the dialog stays open
            }
        });
        Window window = MainActivity.logindialog.getWindow();
        // Clearing these flags and forcing the soft keyboard visible lets the text fields take
        // typing as soon as the dialog appears.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onPause() {
        // apprunning is cleared first, so any refresh runnable that fires from now on stops rather
        // than reschedules. The background service starts only if at least one of the three
        // notification preferences is on. The camera is saved for onResume.
        MainActivity.apprunning = false;
        super.onPause ();
        stopLocationUpdates();
        MainActivity.appactive = false;
        if (MainActivity.prefs.getBoolean("pref_enablesnownotifications", false) || MainActivity.prefs.getBoolean("pref_enablestormnotifications", false) || MainActivity.prefs.getBoolean("pref_enablelightnotifications", false)) {
            startservice();
        }
        if (map!=null)
        cp = MainActivity.map.getCameraPosition();
    }

    /**
     * Starts NWService with an explicit intent. onPause uses it to keep notifications working
     * while the screen is not shown.
     */
    public void startservice() {
        Intent intent = new Intent (MainActivity.this, NWService.class);
        intent.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);
        startService(intent);
    }

    /**
     * Restores saved choices into the drawer. Checking a switch fires its listener only when the
     * switch was off, so each restored switch also applies its effect: terrain, lightning,
     * precipitation type, reports, region. Without a map it retries 60 s later through
     * settingsrunnable.
     */
    public static void loadsettings() {
        if (map==null) {
            settingsdelayHandler = new Handler();
            settingsdelayHandler.postDelayed (settingsrunnable,60000);
            return;
        }
        PreferenceManager.setDefaultValues (appcontext, R.xml.preferences, false);
        // The location switch is not changed here. dofirstgeozoom instead asks onConnected to
        // check it once a last location is known.
        if (prefs.getBoolean("geozoom",false) && MainActivity.geoavailable) {
            Menu menu = MainActivity.navigationView.getMenu();
            MenuItem item = menu.getItem(4);
            View actionView = item.getActionView();
            SwitchCompat tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
            MainActivity.dofirstgeozoom = true;
        }
        if (!(prefs.getString("postcode","fail")=="fail")) {
            String postcodetext = prefs.getString("postcode","fail");
            SpannableString spanString = new SpannableString( postcodetext);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.WHITE);
            spanString.setSpan(fcs, 0, postcodetext.length(), 0);
            Menu menu = navigationView.getMenu();
            MenuItem item = menu.getItem(6);
            item.setTitle(spanString);
            // The saved postcode is shown in white as the postcode item's title and becomes
            // curpostcode for the forecast link.
            curpostcode = postcodetext;
        }
        if (prefs.getBoolean("pczoom",false)) {
            // zoom to postcode
            String postcode = prefs.getString("postcode","fail");
                // The c parameter comes from the last character of the stripped postcode: its char
                // code minus 7, made positive, written in hex. For example, a final 'A' (65) gives
                // 58, sent as '3a'.
                DownloadPostcode task = new DownloadPostcode();
                String stripped = postcode.replaceAll(" ", "");
                String urls = "https://static.weatherradar.example/radar/pcz.pl?pc="+stripped+";c=";
                String checksum = stripped.substring(stripped.length()-1,stripped.length());
                char ch = checksum.charAt(0);
                int ident = ch;
                ident-=7;
                String numasstring = Integer.toHexString(Math.abs(ident));
                urls+=numasstring;
                curpostcode = stripped;
                task.execute(urls);
        }
        if (prefs.getBoolean("terrain",false)) {
            Menu menu = navigationView.getMenu();
            MenuItem item = menu.getItem(7);
            View actionView = item.getActionView();
            SwitchCompat tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
            tview.setChecked(true);
        }
        if (prefs.getBoolean("sferics",false)) {
            Menu menu = navigationView.getMenu();
            MenuItem item = menu.getItem(1);
            View actionView = item.getActionView();
            SwitchCompat tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
            tview.setChecked(true);
        }
        if (prefs.getBoolean("prectype",false)) {
            Menu menu = navigationView.getMenu();
            MenuItem item = menu.getItem(0);
            View actionView = item.getActionView();
            SwitchCompat tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
            tview.setChecked(true);
        }
        if (prefs.getBoolean("social",false)) {
            Menu menu = navigationView.getMenu();
            MenuItem item = menu.getItem(3);
            View actionView = item.getActionView();
            SwitchCompat tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
            tview.setChecked(true);
        }
        if (prefs.getString("europe","uk").equals("euro")) {
            Menu menu = navigationView.getMenu();
            MenuItem item = menu.getItem(10);
            View actionView = item.getActionView();
            SwitchCompat tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
            tview.setChecked(true);
        }
        // Menu items are addressed by position, so index 9 (colour group) and 13 (satellite group)
        // must match the drawer menu order, exactly as in onCreate.
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(9);
        View actionview = item.getActionView();
        colourgroup = (RadioGroup) actionview.findViewById(R.id.radio_colour);
        MainActivity.radarcolour = MainActivity.prefs.getInt("scale",2);
        Log.d("col",Integer.toString(MainActivity.radarcolour));
        boolean colour1,colour2,colour3;
        // Radio child 0 is scale 2, child 1 scale 1 and child 2 scale 3. Checking a button fires
        // onCheckedChanged, which redraws the slot and saves the scale again.
        if (MainActivity.radarcolour==2) {
            colour2 = true;
            MainActivity.nonprecscale = R.drawable.scalehorizontal2;
        } else
            colour2 = false;
        if (MainActivity.radarcolour==1) {
            colour1 = true;
            MainActivity.nonprecscale = R.drawable.originalscale;
        } else
            colour1 = false;
        if (MainActivity.radarcolour==3) {
            colour3 = true;
            MainActivity.nonprecscale = R.drawable.traditionalscale;
        } else
            colour3 = false;
        ((RadioButton) colourgroup.getChildAt(0)).setChecked(colour2);
        ((RadioButton) colourgroup.getChildAt(1)).setChecked(colour1);
        ((RadioButton) colourgroup.getChildAt(2)).setChecked(colour3);

        menu = navigationView.getMenu();
        item = menu.getItem(13);
        actionview = item.getActionView();
        satgroup = (RadioGroup) actionview.findViewById(R.id.radio_sat);
        MainActivity.sattype = MainActivity.prefs.getString("satlayer","clr");
        boolean satconvclr,satir,satvis;
        // Satellite radio child 0 is infrared, child 1 visible and child 2 the clear option.
        // Checking one fires satlayer through onCheckedChanged.
        satconvclr = sattype.equals("clr");
        satir = sattype.equals ("ir");
        satvis = sattype.equals ("vis");
        ((RadioButton) satgroup.getChildAt(0)).setChecked(satir);
        ((RadioButton) satgroup.getChildAt(1)).setChecked(satvis);
        ((RadioButton) satgroup.getChildAt(2)).setChecked(satconvclr);

        // If a token is already known, it is registered or removed now. Otherwise the wanted state
        // goes into pushon, and pushrunnable retries after one second.
        if (MainActivity.prefs.getBoolean("pref_enablepush", false)) {
            Log.i ("push", "registering");
            if (MainActivity.firebasetoken == null) {
                pushon = true;
                pushdelayHandler = new Handler();
                pushdelayHandler.postDelayed (pushrunnable,1000);
            }
            else
                sendRegistrationIdToBackend ();
        } else {
            if (MainActivity.firebasetoken == null) {
                pushon = false;
                pushdelayHandler = new Handler();
                pushdelayHandler.postDelayed (pushrunnable,1000);
            }
            else {
                Log.i("push", "removing");
                removetoken();
            }
        }
    }

    public void stopservice() {
        Intent intent = new Intent (MainActivity.this, NWService.class);
        stopService(intent);
    }

    protected void stopLocationUpdates() {
        // Removes this activity's location updates only while the client is known to be connected.
        if (playready && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onResume() {
        // Refresh loops restart only if a runnable stopped them during the pause. forcerefresh is
        // set so the next updateimage rebuilds both overlays.
        MainActivity.apprunning = true;
        super.onResume();
        if (mGoogleApiClient.isConnected())
            createLocationRequest();
        if (MainActivity.updatesstopped) {
            MainActivity.updatesstopped = false;
            getlatestradar();
            updatesferics();
        }
        MainActivity.appactive = true;
        if (cp!=null) {
            MainActivity.map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
            cp = null;
        }
        MainActivity.forcerefresh = true;
    }

    /**
     * Builds a low-power location request with a 60 s interval and a 30 s fastest interval.
     */
    protected void createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(60000);
        mLocationRequest.setFastestInterval(30000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        playready=false;
        Log.d ("gps", "con failed");
    }

    /**
     * Marks Play services as ready and, with coarse location granted, takes the fused last
     * location as the current position. A null last location leaves the previous coordinates
     * unchanged.
     */
    @Override
    public void onConnected(Bundle arg0) {
        Log.d ("connec","connected "+Boolean.toString(geoavailable));
        playready=true;
        if (MainActivity.geoavailable) {
            Log.d ("geoav","geoavailable");
            Location mLastLocation = null;
            int permissionstate = ContextCompat.checkSelfPermission (this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionstate==PackageManager.PERMISSION_GRANTED) mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                Log.d("lat:", String.valueOf(mLastLocation.getLatitude()));
                Log.d("lon:", String.valueOf(mLastLocation.getLongitude()));
                latitude = mLastLocation.getLatitude();
                longitude = mLastLocation.getLongitude();
                // Checking the location switch fires togglelocation, which zooms to this position.
                // dofirstgeozoom is cleared so this happens only once.
                if (dofirstgeozoom && prefs.getBoolean("geozoom",true)) {
                    Menu menu = navigationView.getMenu();
                    MenuItem item = menu.getItem(4);
                    View actionView = item.getActionView();
                    SwitchCompat tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
                    tview.setChecked(true);
                    dofirstgeozoom = false;
                }
            }
        }
    }

    /**
     * Asks for coarse location with request code 777, which onRequestPermissionsResult matches. If
     * the permission is already granted, geoavailable is set at once.
     */
    private void checkpermissions() {
        int permissionstate = ContextCompat.checkSelfPermission (this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!(permissionstate == PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions (this,
                    new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION },
                    777);
        } else {
            MainActivity.geoavailable = true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 777: {
                // An empty result array, as when the request is interrupted, counts as a denial
                // and disables the location functions.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.d ("perm","permok");
                    // we have permission to access coarse location
                    MainActivity.geoavailable = true;
                } else {
                    // permission denied, disable coarse location functions
                    MainActivity.geoavailable = false;
                }
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        // The client is connected before apprunning is raised. onConnected arrives later and
        // asynchronously.
        mGoogleApiClient.connect();
        MainActivity.apprunning = true;
        super.onStart();
        MainActivity.appactive = true;
    }

    @Override
    protected void onStop() {
        // Clearing apprunning stops the minute loops and the animation at their next tick. The
        // client is disconnected only if it had connected.
        MainActivity.apprunning = false;
        if (playready)
            mGoogleApiClient.disconnect();
        super.onStop();
        MainActivity.appactive = false;
    }

    /**
     * Filters marker clicks. The postcode pin and lightning markers are recognised by id and
     * ignored, and any marker not in tweetboxhashmap, such as a station marker, is ignored too.
     * Only a report marker opens its dialog through showTweet.
     */
    private void twitterlistener(Marker marker) {
        if (MainActivity.postcodemarker!=null) {
            String id = marker.getId ();
            if (id.equals (MainActivity.postcodemarker.getId ()))
                return;
        }
        if (sfericsmarkers.size()>0) {
            for (Marker m : sfericsmarkers) {
                String id = marker.getId ();
                if (id.equals (m.getId ()))
                    return;
            }
        }
        // marker is not postcode or a sferic
        if (MainActivity.tweetboxhashmap==null)
            return;
        tweetbox tw = MainActivity.tweetboxhashmap.get(marker);
        if (tw==null)
            return;
        String report = tw.getreport ();
        String user = tw.getuser ();
        String id = tw.getid ();
        String time = tw.gettime();
        String image = tw.getimage ();
        Float lat = tw.getlat ();
        Float lon = tw.getlon ();
        String username = tw.getusername();
        showTweet (report, user, id,time,image, lat, lon, username);
    }

    /**
     * Opens a compose-tweet intent with a fixed hashtag and mention, URL-encoded. If an installed
     * app whose package starts with com.twitter handles it, the intent is pinned to that package;
     * otherwise the system chooses.
     */
    private void showtweetbox() {
        String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s", urlEncode("#UkStorms @weatherradar"));


        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

        // Narrow down to official Twitter app, if available:

        List <ResolveInfo> matches = getPackageManager ().queryIntentActivities (intent, 0);

        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase ().startsWith("com.twitter")) {
                intent.setPackage(info.activityInfo.packageName);
            }
        }
        startActivity(intent);
    }


    /**
     * Shows one report in a dialog fragment tagged 'dialog'. Any dialog already showing under that
     * tag is removed in the same transaction, which goes on the back stack.
     */
    public void showTweet(String report,String user,String id,String time,String image,Float lat,Float lon,String username) {
        MainActivity.appcontext = getApplicationContext();

        mStackLevel++;

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        twitterFragment newFragment = twitterFragment.newInstance (MainActivity.appcontext,report,user,id,time,image,lat,lon,username);
        newFragment.show(ft, "dialog");
    }

    /**
     * Encodes text as form data in UTF-8; for example '#' becomes '%23' and a space becomes '+'.
     */
    public static String urlEncode (String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.d("test", "UTF-8 should always be supported", e);
            throw new RuntimeException("URLEncoder.encode() failed for " + s);
        }
    }

    /**
     * Sets up the whole screen. The order matters: preferences and the Play services client come
     * before permission and map requests, drawer listeners are attached before loadsettings can
     * check switches, and all frame slots are emptied before the first radar time download starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Deletes four files from the app's files directory once per install, recording 'fixed' in
        // a separate preference file so it does not run again. Any failure is ignored and startup
        // continues.
        try {
            SharedPreferences prefs = this.getSharedPreferences(
                    "google_bug_154855417", Context.MODE_PRIVATE);
            if (!prefs.contains("fixed")) {
                File f = new File(this.getFilesDir(), "ZoomTables.data");
                f.delete();
                f = new File(this.getFilesDir(),
                        "SavedClientParameters.data.cs");
                f.delete();
                f = new File(this.getFilesDir(),
                        "DATA_ServerControlledParametersManager.data."
                                + this.getBaseContext().getPackageName());
                f.delete();
                f = new File(this.getFilesDir(),
                        "DATA_ServerControlledParametersManager.data.v1."
                                + this.getBaseContext().getPackageName());
                f.delete();
                prefs.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
            // no big deal.
        }
        firstload = false;
        Fabric.with(this, new Crashlytics());
        MainActivity.appcontext = getApplicationContext();

        Fabric.with(this, new Crashlytics());
        FirebaseApp.initializeApp (MainActivity.appcontext);
        // The token may not exist yet at this point. loadsettings and pushrunnable both handle a
        // null token by retrying.
        firebasetoken = FirebaseInstanceId.getInstance ().getToken ();
        Log.d("createx","createx");
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences (getApplicationContext ());
        MainActivity.appactive = true;
        // Default view used by onMapReady, togglelocation and setpostcodeoff.
        MainActivity.deflat = 54.5D;
        MainActivity.deflon = -2D;
        MainActivity.elevation = 0D;
        MainActivity.defzoom = 6;
        MainActivity.appcontext = getApplicationContext();

        // Check that the Google Play Services APK is available and up-to-date.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance ();
        int gpsok = api.isGooglePlayServicesAvailable (this);
        // If Play services is missing or out of date and the user can fix it, a resolution dialog
        // is shown with request code 9000.
        if (gpsok != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(gpsok)) {
                api.getErrorDialog (this, gpsok, 9000).show();
            }
        }
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder (this)
                    .addConnectionCallbacks (this)
                    .addOnConnectionFailedListener (this)
                    .addApi (LocationServices.API)
                    .build();
        }
        checkpermissions();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview);
        mapFragment.getMapAsync(this);
        seekbar = (SeekBar)findViewById (R.id.seekBar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                Log.d ("seekposchange","pd");
                // Progress 287 maps to slot 0, the newest frame; progress 0 maps to slot 287, the
                // oldest.
                MainActivity.curimage = 287-progress;
                updateimage (MainActivity.curimage);
            }

            @Override
            public void onStartTrackingTouch (SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch (SeekBar seekBar) {

            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle ("Radar Extra");

        ImageButton play = (ImageButton)findViewById (R.id.playbutton);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play button and the animation switch both end in setanimon or setanimoff,
                // which keep the button icon and the switch in step.
                if (MainActivity.animon)
                    setanimoff();
                else
                    setanimon();
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        MainActivity.navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Switch listeners are bound by menu position: 0 precipitation type, 1 lightning, 2
        // animation, 3 reports, 4 location, 6 postcode, 7 terrain, 10 region. loadsettings and the
        // toggle methods use the same indices.
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(0);
        View actionView = item.getActionView();
        SwitchCompat tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        tview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                toggleprec();
            }
        });

        menu = navigationView.getMenu();
        item = menu.getItem(1);
        actionView = item.getActionView();
        tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        tview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                togglesferics();
            }
        });

        menu = navigationView.getMenu();
        item = menu.getItem(2);
        actionView = item.getActionView();
        tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        tview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Ignores changes made by setanimon or setanimoff, which raise updateclick while
                // they move the switch.
                if (!MainActivity.updateclick)
                    toggleanim();
            }
        });

        menu = navigationView.getMenu();
        item = menu.getItem(3);
        actionView = item.getActionView();
        tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        tview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                togglesocial();
            }
        });



        menu = navigationView.getMenu();
        item = menu.getItem(4);
        actionView = item.getActionView();
        tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        tview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                togglelocation();
            }
        });

        menu = navigationView.getMenu();
        item = menu.getItem(6);
        actionView = item.getActionView();
        SwitchCompat pview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        pview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                togglepostcode();
            }
        });

        menu = navigationView.getMenu();
        item = menu.getItem(7);
        actionView = item.getActionView();
        tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        tview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                toggleterrain();
            }
        });

        menu = navigationView.getMenu();
        item = menu.getItem(10);
        actionView = item.getActionView();
        tview = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        tview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // After a region change the drawer is closed.
                toggleeurope();
                closemenu();
            }
        });

        menu = navigationView.getMenu();
        item = menu.getItem(11);
        actionView = item.getActionView();
        // All three spinners report to onItemSelected, which tells them apart by view id.
        Spinner spinner = (Spinner)actionView.findViewById(R.id.accumspinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.accumarray, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(adapter);

        menu = navigationView.getMenu();
        item = menu.getItem(15);
        actionView = item.getActionView();
        spinner = (Spinner)actionView.findViewById(R.id.nmmoverlayspinner);
        adapter = ArrayAdapter.createFromResource(this,R.array.nmmarray, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(adapter);

        menu = navigationView.getMenu();
        item = menu.getItem(17);
        actionView = item.getActionView();
        spinner = (Spinner)actionView.findViewById(R.id.metaroverlayspinner);
        adapter = ArrayAdapter.createFromResource(this,R.array.metararray, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(adapter);

        Button rewind = (Button)findViewById(R.id.rewind);
        rewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rewind steps one slot back in time and forward one slot nearer the newest.
                gotoprevimage();
            }
        });
        Button forward = (Button)findViewById(R.id.forward);
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotonextimage();
            }
        });

        menu = navigationView.getMenu();
        item = menu.getItem(9);
        actionView = item.getActionView();
        colourgroup = (RadioGroup) actionView.findViewById(R.id.radio_colour);
        colourgroup.setOnCheckedChangeListener(this);
        menu = navigationView.getMenu();
        item = menu.getItem(13);
        actionView = item.getActionView();
        satgroup = (RadioGroup) actionView.findViewById(R.id.radio_sat);
        satgroup.setOnCheckedChangeListener(this);
        FirebaseApp.initializeApp(MainActivity.appcontext);
        MainActivity.updatesstopped = false;
        MainActivity.apprunning=true;
        // Placeholder radar date and time until the first download is decoded.
        MainActivity.radardate = "00000000";
        MainActivity.radartime = "0000";
        // Every slot starts empty, so updateimage fails to parse the frame date and returns
        // without drawing until updateradartime fills the arrays.
        for (int i=0;i<288;i++) {
            MainActivity.hiradardates[i] = "";
            MainActivity.loradardates[i] = "";
            MainActivity.hiradartimes[i] = "";
            MainActivity.loradartimes[i] = "";
            MainActivity.hiradartokens[i] = "";
            MainActivity.loradartokens[i] = "";
        }
        for (int i=0;i<4;i++) {
            MainActivity.futuredates[i]="";
            MainActivity.futuretimes[i]="";
        }
        MainActivity.forecastdate = "";
        MainActivity.forecasttime = "";
        MainActivity.rtview = (TextView)findViewById(R.id.rtimez);
        MainActivity.sfericsimage = (ImageView)findViewById(R.id.sfericsscale);
        Log.d("sferics",MainActivity.sfericsimage.toString());
        getlatestradar();
        initnewsfeed();
    }

    /**
     * Schedules the next lightning refresh 60 s ahead before anything else, so a failed download
     * still retries. Each line is 'lat,lon,colour'. Lines with fewer than three fields or
     * non-numeric coordinates are skipped, and unknown colours fall back to blue.
     */
    public static void updatesfericslayer(String result) {
        delayHandler = new Handler();
        delayHandler.postDelayed (runnablesf,60000);
        if (result==null)
            return;
        String [] records = result.split ("\\r?\\n");
        Log.d("sfx",Integer.toString(records.length));
        if (records.length<1)
            return;
        for (int r=0;r<records.length;r++) {
            String [] fields = records[r].split (",");
            Log.d("sfx2",Integer.toString(fields.length));
            if (fields.length<3)
                continue;
            if (! (isNumeric(fields[0]) && isNumeric(fields[1]))) {
                continue;
            }
            Double lat = Double.parseDouble (fields[0]);
            Double lon = Double.parseDouble (fields[1]);
            String colour = fields[2];
            int sfresid = R.drawable.blue;
            if (colour.equals ("red"))
                sfresid = R.drawable.red;
            else if (colour.equals ("orange"))
                sfresid =  R.drawable.orange;
            else if (colour.equals ("green"))
                sfresid =  R.drawable.green;
            else if (colour.equals ("purple"))
                sfresid =  R.drawable.purple;
            else if (colour.equals ("pink"))
                sfresid =  R.drawable.pink;
            MarkerOptions options = new MarkerOptions ()
            .position (new LatLng(lat, lon));
            // Without a map, parsing stops at the first valid line and no markers are added.
            if (MainActivity.map==null)
                return;
            options.icon (BitmapDescriptorFactory.fromResource(sfresid));
            Marker flash = MainActivity.map.addMarker(options);
            sfericsmarkers.add(flash);
        }
    }

    /**
     * Saves ukeurope under 'europe' and redraws the current slot with forcerefresh, so tiles for
     * the region segment are fetched again.
     */
    public void toggleeurope() {
        if (ukeurope.equals ("uk")) {
            ukeurope = "euro";
        } else {
            ukeurope = "uk";
        }
        ukeurope = "uk";
        // set preference
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString ("europe",ukeurope);
        editor.apply();
        // refresh image
        if ((287 - MainActivity.curimage) != MainActivity.seekbar.getProgress()) {
            MainActivity.seekbar.setProgress(287 - MainActivity.curimage);
        } else {
            // update image manually
            MainActivity.forcerefresh = true;
            updateimage(MainActivity.curimage);
        }
    }

    /**
     * Moves one slot back in time by raising curimage, stopping at 287, then redraws through the
     * seek bar or directly.
     */
    private static void gotoprevimage() {
        MainActivity.curimage++;
        if (MainActivity.curimage>287)
            MainActivity.curimage = 287;
        // refresh image
        if ((287 - MainActivity.curimage) != MainActivity.seekbar.getProgress()) {
            MainActivity.seekbar.setProgress(287 - MainActivity.curimage);
        } else {
            // update image manually
            updateimage(MainActivity.curimage);
        }
    }

    /**
     * Moves one slot nearer the newest frame by lowering curimage, stopping at 0.
     */
    private static void gotonextimage() {
        MainActivity.curimage--;
        if (MainActivity.curimage<0)
            MainActivity.curimage = 0;
        // refresh image
        if ((287 - MainActivity.curimage) != MainActivity.seekbar.getProgress()) {
            MainActivity.seekbar.setProgress(287 - MainActivity.curimage);
        } else {
            // update image manually
            updateimage(MainActivity.curimage);
        }
    }

    /**
     * Runs only while lightning is on. It removes the markers drawn last time, shows the lightning
     * scale and fetches fresh positions; updatesfericslayer then schedules the next call.
     */
    private static void updatesferics() {
        if (lightningon) {
            if (sfericsmarkers.size ()>0) {
                for (Marker marker : sfericsmarkers) marker.remove ();
            }
            if (sfericsimage!=null)
             sfericsimage.setVisibility (View.VISIBLE);
            DownloadSferics task = new DownloadSferics();
            Log.d ("sf","dlsf");
            task.execute ("https://rtime.weatherradar.example/radar/atdm.dat");

        }
    }

    /**
     * Fetches each URL with a GET and keeps the last body downloaded. Protocol or I/O errors leave
     * null, which updatesfericslayer treats as nothing to draw.
     */
    protected static class DownloadSferics extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            String responseText = null;

            // Get the latest sferics positions
            for (String url:urls) {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse response;
                try {
                    response = httpClient.execute(request);
                    HttpEntity entity = response.getEntity();
                    responseText = EntityUtils.toString(entity);
                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }
            }
            return responseText;
        }

        protected void onPostExecute(String results) {
            updatesfericslayer(results);
        }
    }

    /**
     * Accepts an optional minus sign, digits and an optional fraction. For example, '-3.25'
     * passes, while '3.', '+3' and '1e5' do not.
     */
    public static boolean isNumeric(String str)
    {
        return (str.matches("-?\\d+(\\.\\d+)?"));
    }

    /**
     * Starts one radar time download. Its result goes to updateradartime, which keeps the minute
     * loop going.
     */
    public static void getlatestradar() {
        new DownloadRadarTime().execute("https://rtime.weatherradar.example/radar/rapp.txt");
    }

    /**
     * Fetches the radar time string the same way DownloadSferics fetches lightning data. A null
     * result makes updateradartime only reschedule.
     */
    protected static class DownloadRadarTime extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... locations) {
            String responseText = null;

            // Get the latest time
            for (String location:locations) {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(location);
                HttpResponse response;
                try {
                    response = httpClient.execute(request);
                    HttpEntity entity = response.getEntity();
                    responseText = EntityUtils.toString(entity);
                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }
            }
            return responseText;
        }

        protected void onPostExecute(String results) {
            updateradartime(results);
        }
    }


    /**
     * Reads the reports body as UTF-8 explicitly so that non-ASCII text in reports is kept.
     */
    protected static class DownloadTweets extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... locations) {
            String responseText = null;

            // Get the latest reports
            for (String location:locations) {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(location);
                HttpResponse response;
                try {
                    response = httpClient.execute(request);
                    HttpEntity entity = response.getEntity();
                    responseText = EntityUtils.toString(entity,"UTF-8");
                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }
            }
            return responseText;
        }

        protected void onPostExecute(String results) {
            Log.d("tweet","calludt");
            updatetwitterlayer(results);
        }
    }

    /**
     * Reads the forecast reply line by line. The result keeps '\r' after every line, and null is
     * returned if every URL fails.
     */
    protected static class downloadforecast extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            Log.d("indl", "downloading");
            try {
                for (String url : params) {
                    try {
                        HttpsURLConnection uc = (HttpsURLConnection) new URL(url).openConnection();

                        InputStream urlStream = uc.getInputStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(urlStream));
                        String line;
                        StringBuffer response = new StringBuffer();
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                            response.append('\r');
                        }
                        rd.close();
                        return response.toString();
                    } catch (Exception e) {
                        Log.e("error", e.toString());
                    }
                }
            } catch (Exception e) {
                Log.e("error", e.toString());
            }
            // result from server
            return null;
        }

        protected void onPostExecute(String result) {
            if (result == null)
                return;
            try {
                // Only replies of 62 to 64 characters are decoded; any other length is logged and
                // ignored.
                if ((result.length() < 62) || (result.length() > 64)) {
                    Log.d("fce", "forecasterror");
                } else {
                    // Takes 28 characters starting at index 14. Within them, 0-1 hold the day
                    // maximum, 2 the weather code, 3 the hour that picks the labels, and 24-25 the
                    // night minimum.
                    String s = result.substring(14, 42);
                    Float todaysmax = decodetemp(s.substring(0, 2));
                    Integer todayswx = dk64(s.substring(2, 3));
                    int numh = dk64(s.substring(3, 4));
                    Float tonightsmin = decodetemp(s.substring(24, 26));
                    String txt1, txt2;
                    // numh 0, 6, 12 and 18 select label pairs. For example, 6 shows 'PM:' then
                    // 'EVE:'; any other value falls back to 'AM:' and 'PM:'.
                    if (numh == 0) {
                        txt1 = "AM:";
                        txt2 = "PM:";
                    } else if (numh == 6) {
                        txt1 = "PM:";
                        txt2 = "EVE:";
                    } else if (numh == 12) {
                        txt1 = "EVE:";
                        txt2 = "O/N:";
                    } else if (numh == 18) {
                        txt1 = "O/N:";
                        txt2 = "AM:";
                    } else {
                        txt1 = "AM:";
                        txt2 = "PM:";
                    }
                    // For example, a maximum of 'K8' (20.0), a minimum of 'Hq' (-1.0) and numh 6
                    // give ' PM: 20c EVE: -1c'.
                    String tx = " " + txt1 + " " + Integer.toString(Math.round(todaysmax)) + "c " + txt2 + " " + Integer.toString(Math.round(tonightsmin)) + "c";
                    Menu menu = MainActivity.navigationView.getMenu();
                    MenuItem item = menu.findItem(R.id.weatherbar);
                    item.setTitle(tx);
                    // numtopic maps the weather code to a drawable id; a code with no matching
                    // drawable gives 0.
                    item.setIcon(MainActivity.numtopic(todayswx));

                }
            } catch (Exception e) {
                Log.d ("forecast","fcresulterror");
            }
        }
    }

    /**
     * Fetches the postcode lookup reply with a GET. dopczoom validates it and handles null.
     */
    protected static class DownloadPostcode extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            String responseText = null;

            // Look up the postcode position
            for (String url:urls) {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse response;
                try {
                    response = httpClient.execute(request);
                    HttpEntity entity = response.getEntity();
                    responseText = EntityUtils.toString(entity);
                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }
            }
            return responseText;
        }

        protected void onPostExecute(String results) {
            dopczoom(results);
        }
    }

    /**
     * Decodes the radar time string. Characters 0-5, 6-11, 12-17 and 18-22 are base-64 numbers
     * that, after a fixed base is added, become the newest frame, the latest rounded time, the
     * first future time and the forecast run. Character 23 gives forecastdiff. It reschedules
     * itself every 60 s.
     */
    public static void updateradartime(String result) {
        if (result==null){
            delayHandler = new Handler();
            delayHandler.postDelayed (runnable,60000);
            return;
        }
        Log.d("radartime", result);

        // bd and bl are fixed bases added to the decoded numbers; the sums are used as
        // yyyyMMddHHmm digit strings, and the last one as yyyyMMddHH.
        Long bd = 2017032705*100l+10l;
        Long bl = 2017032706l;
        String rdate = result.substring(0,6);
        // dk64l reads six characters as base-64 digits. For example, 'AAAABA' gives 1 * 64 = 64,
        // which is then added to bd.
        Long rd1= dk64l(rdate);
        rd1+=bd;
        String rdatex = Long.toString(rd1);
        Log.d("radartimex", rdatex);

        rdate = result.substring(6,12);
        rd1= dk64l(rdate);
        rd1+=bd;
        String newdate = Long.toString(rd1);
        Log.d("radartimex", newdate);

        rdate = result.substring(12,18);
        rd1= dk64l(rdate);
        rd1+=bd;
        String rdaten = Long.toString(rd1);
        Log.d("radartimex", rdaten);

        rdate = result.substring(18,23);
        rd1= dk64l(rdate);
        rd1+=bl;
        String rdatef = Long.toString(rd1);
        Log.d("radartimex", rdatef);

        // Nothing is rebuilt when slot 0 already holds this newest date and time, so the seek
        // position survives refreshes that bring no new frame.
        if (!((rdatex.substring(0,8).equals(MainActivity.hiradardates[0]))&&(rdatex.substring(8,12).equals(MainActivity.hiradartimes[0])))) {
            // update the values
            for (int i=0;i<288;i++) {
                MainActivity.hiradardates[i] = rdatex.substring(0,8);
                MainActivity.hiradartimes[i] = rdatex.substring(8, 12);
                // calculate an enclosing time every 15 minutes
                String datetime = rdatex.substring(0,8)+nearest15(rdatex.substring(8,12));
                // is this bigger than what is available? If so use latest time instead

                try {
                    // The lo time is the frame time rounded up to the quarter hour by nearest15,
                    // but never later than newdate; if it is later, newdate is used.
                    long dt1 = Long.parseLong (datetime);
                    long dt2 = Long.parseLong (newdate);
                    if (dt1 > dt2)
                        datetime = newdate;
                } catch (Exception e) {
                    Log.e ("err", e.toString ());
                    delayHandler = new Handler();
                    delayHandler.postDelayed (runnable,60000);
                    return;
                }
                MainActivity.loradardates[i] = datetime.substring(0,8);
                MainActivity.loradartimes[i] = datetime.substring (8, 12);
                Log.d("datetime",MainActivity.hiradardates[i]+" "+MainActivity.hiradartimes[i]);
                // generate a token for the hi-res layer
                datetime = rdatex + "TILE_TOKEN_SALT";
                // The hi token is the hex MD5 of the full frame time with the token suffix
                // appended. The lo token is built the same way from newdate and is therefore equal
                // for every slot.
                String md5 = gethashmd5 (datetime);
                MainActivity.hiradartokens[i] = md5;
                Log.d("tokenhi",MainActivity.hiradardates[i]+MainActivity.hiradartimes[i]+" "+MainActivity.hiradartokens[i]);

                // generate a token for the med-res layer
                datetime = newdate + "TILE_TOKEN_SALT";
                md5 = gethashmd5 (datetime);
                MainActivity.loradartokens[i] = md5;
                Log.d("tokenlo",MainActivity.loradardates[i]+MainActivity.loradartimes[i]+" "+MainActivity.loradartokens[i]);

                // Each pass moves rdatex five minutes back, so slot i is i * 5 minutes before the
                // newest frame, and 288 slots span 1440 minutes.
                rdatex = datesum(rdatex,-5);
            }
            for (int i=0;i<4;i++) {
                MainActivity.futuredates[i]=rdaten.substring (0,8);
                MainActivity.futuretimes[i]=rdaten.substring (8,12);
                Log.d("future",MainActivity.futuredates[i]+MainActivity.futuretimes[i]);
                // Future slots step forward 15 minutes each, from rdaten to 45 minutes after it.
                rdaten = datesum(rdaten,+15);
            }
            MainActivity.forecastdate = rdatef.substring(0,8);
            MainActivity.forecasttime = rdatef.substring(8,10);
            MainActivity.forecastdiff = Integer.toString(dk64(result.substring(23,24)));
            // A new newest frame always resets the view to slot 0, which also stops the seek bar
            // at the latest image.
            MainActivity.curimage = 0;
            // refresh image
            if ((287 - MainActivity.curimage) != MainActivity.seekbar.getProgress()) {
                MainActivity.seekbar.setProgress(287 - curimage);
            } else {
                // update image manually
                updateimage(MainActivity.curimage);
            }
        }
        delayHandler = new Handler();
        delayHandler.postDelayed (runnable,60000);
    }

    /**
     * Adds maxis minutes to a yyyyMMddHHmm string, working in UTC so no clock change falls inside
     * the sum. A value ending in 0005 minus five minutes ends in 0000, and crossing midnight rolls
     * the day back. Unparseable input is returned unchanged.
     */
    public static String datesum (String date, int maxis) {
        try {
            String dtime = date;
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMddHHmm");
            // the frame times are UTC, so the sum is too: no clock change falls in it
            curFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date dateObj = curFormater.parse(dtime);
            calendar.setTime(dateObj);
            calendar.add(Calendar.MINUTE, maxis);
            dtime = curFormater.format(calendar.getTime());
            return dtime;
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * Draws slot offset. It assigns the current slot and its neighbour offset-1 to the two
     * overlays, rebuilds tile providers that read those slots on demand, clears only the caches
     * whose slot changed, shows the overlay holding the current slot and writes the frame's local
     * time into rtview.
     */
    private static void updateimage(int offset){
        String frametime = "";
        String framedate = "";
        if (offset>287)
            return;

        frametime = MainActivity.hiradartimes[offset];
        framedate = MainActivity.hiradardates[offset];

        Log.d("anim",Integer.toString(offset)+" "+Integer.toString(0));

        SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyyMMddHHmm");
        dateformatJava.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateObj = null;
        try {
            // An empty slot fails to parse here, so nothing is drawn until updateradartime has
            // filled the arrays.
            dateObj = dateformatJava.parse(framedate+frametime);
        } catch (Exception e) {
            return;
        }

        Date newDateObj = new Date(dateObj.getTime());

        SimpleDateFormat newFormat = new SimpleDateFormat("yyyyMMdd");
        final String offsetdate = newFormat.format(newDateObj);
        newFormat = new SimpleDateFormat("HHmm");
        newFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String offsettime = newFormat.format(newDateObj);
        Log.d("newdate",Integer.toString(offset)+" "+offsetdate+" "+offsettime+" "+framedate+" "+frametime);

        // the secondary layer shows the previous frame
        int offset2=offset-1;
        // Slot 0 wraps its neighbour to 287, the oldest slot.
        if (offset2<0) offset2 = 287;

        // make a secondary date
        dateformatJava = new SimpleDateFormat("yyyyMMddHHmm");
        dateformatJava.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateObj = null;
        try {
            dateObj = dateformatJava.parse(framedate+frametime);
        } catch (Exception e) {
            return;
        }
        // The secondary date is the frame time minus offset2 * 5 minutes. It only feeds the
        // recorded x and y strings and the log; the tile providers read the arrays by slot.
        newDateObj = new Date(dateObj.getTime()-(offset2*5*60*1000));
        newFormat = new SimpleDateFormat("yyyyMMdd");
        final String offset2date = newFormat.format(newDateObj);
        newFormat = new SimpleDateFormat("HHmm");
        final String offset2time = newFormat.format(newDateObj);

        Log.d("dd","dates:"+offsetdate+","+offset2date+" times:"+offsettime+","+offset2time+" "+Integer.toString(offset)+" "+Integer.toString(offset2));
        // need to reset both layers?
        Boolean rlay,rlayb;
        rlay=false;rlayb=false;
        // Even slots put the current frame on overlay A and its neighbour on B; odd slots do the
        // reverse. For example, going from 4 (A=4, B=3) to 3 leaves B unchanged and cached, while
        // A is cleared and loads slot 2.
        int curlay = offset%2;
        if (curlay==0) {
            if (offset!=layeratime)
                rlay=true;
            if (offset2!=layerbtime) rlayb=true;
            Log.d("dbx2",offsetdate+offsettime+" "+radardatey+radartimey+" x "+offset2date+offset2time+" "+radardatex+radartimex+" "+layertimea+" "+layertimeb+" "+Integer.toString(offset)+" "+Integer.toString(offset2));
            radardatex = offsetdate;
            radartimex = offsettime;
            radardatey = offset2date;
            radartimey = offset2time;
            layertimea = offsettime;
            layertimeb = offset2time;
            MainActivity.layeratime = offset;
            MainActivity.layerbtime = offset2;
        } else {
            if (offset!=layerbtime) rlayb=true;
            if (offset2!=layeratime) rlay=true;
            Log.d("dbx2",offsetdate+offsettime+" "+radardatey+radartimey+" x "+offset2date+offset2time+" "+radardatex+radartimex+" "+layertimea+" "+layertimeb+" "+Integer.toString(offset)+" "+Integer.toString(offset2));
            radardatex = offset2date;
            radartimex = offset2time;
            radardatey = offsetdate;
            radartimey = offsettime;
            layertimea = offset2time;
            layertimeb = offsettime;
            MainActivity.layeratime = offset2;
            MainActivity.layerbtime = offset;
        }
        // Overlay A's provider. It reads layeratime each time a tile is requested, so its frame
        // follows whatever updateimage last assigned.
        tileProvider = new UrlTileProvider (256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                // Tiles are asked for one zoom level deeper than the map's zoom; for example, map
                // zoom 6 requests level 7.
                z=z+1;
                String col= Integer.toString (radarcolour);
                String host="rcdn";
                String v;
                // Precipitation type sets colour 'p' and the first host prefix. Otherwise colour
                // is radarcolour and the second host prefix is used.
                if (precon) {
                    col = "p";
                    v = "rcdn";
                }
                else {
                    v = "r500";
                }
                // convert dates and times
                String region = ukeurope;
                String token = MainActivity.hiradartokens[MainActivity.layeratime];
                String date1 = MainActivity.hiradardates[MainActivity.layeratime];
                String time1 = MainActivity.hiradartimes[MainActivity.layeratime];
                String time2 = MainActivity.hiradartimes[MainActivity.layeratime];
                // The 'euro' region uses the lo token, date and times and the first host prefix,
                // but not while accumulation is shown.
                if ((region.equals ("euro"))&&(!showaccum)) {
                    token = MainActivity.loradartokens[MainActivity.layeratime];
                    date1 = MainActivity.loradardates[MainActivity.layeratime];
                    time1 = MainActivity.loradartimes[MainActivity.layeratime];
                    time2 = MainActivity.loradartimes[MainActivity.layeratime];
                    v = "rcdn";
                }
                // Accumulation forces the 'uk' region and the first host prefix, and sets the
                // colour to 'a' plus accumvalue.
                if (showaccum) {
                    col = "a"+Integer.toString(accumvalue);
                    region = "uk";
                } else {
                    host = v;
                }
                // The path segments are token, date, time, region, time, colour, zoom, x and y.
                String s = String.format("https://"+host+".weatherradar.example/tiles256/%s/%s/%s/%s/%s/%s/%d/%d/%d.png",token,date1,time1,region,time2,col,z,x,y);
                Log.i("dbxa", s);
                // Map zooms 0 to 12 become requested levels 1 to 13. Deeper levels return null,
                // which leaves that tile empty.
                if (!checkTileExists(x, y, z)) {
                    return null;
                }
                URL url = null;
                try {
                    url = new URL(s);
                } catch (Exception e) {
                    // A URL built from this fixed pattern is not expected to be malformed, so a
                    // failure is rethrown as an AssertionError.
                    throw new AssertionError(e);
                }
                return url;
            }

            // Only zoom levels 0 to 13 are served
            private boolean checkTileExists(int x, int y, int zoom) {
                int minZoom = 0;
                int maxZoom = 13;

                if ((zoom < minZoom || zoom > maxZoom)) {
                    return false;
                }

                return true;
            }
        };
        // Overlay B's provider, the same as A's except that it reads layerbtime.
        tileProviderb = new UrlTileProvider (256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                z=z+1;
                String col= Integer.toString (radarcolour);
                String host="rcdn";
                String v;
                if (precon) {
                    col = "p";
                    v = "rcdn";
                }
                else {
                    v = "r500";
                }
                // convert dates and times
                String region = ukeurope;
                String token = MainActivity.hiradartokens[MainActivity.layerbtime];
                String date1 = MainActivity.hiradardates[MainActivity.layerbtime];
                String time1 = MainActivity.hiradartimes[MainActivity.layerbtime];
                String time2 = MainActivity.hiradartimes[MainActivity.layerbtime];
                if ((region.equals ("euro"))&&(!showaccum)) {
                    token = MainActivity.loradartokens[MainActivity.layerbtime];
                    date1 = MainActivity.loradardates[MainActivity.layerbtime];
                    time1 = MainActivity.loradartimes[MainActivity.layerbtime];
                    time2 = MainActivity.loradartimes[MainActivity.layerbtime];
                    v = "rcdn";
                }
                if (showaccum) {
                    col = "a"+Integer.toString(accumvalue);
                    region = "uk";
                } else {
                    host = v;
                }
                String s = String.format("https://"+host+".weatherradar.example/tiles256/%s/%s/%s/%s/%s/%s/%d/%d/%d.png",token,date1,time1,region,time2,col,z,x,y);
                Log.d("dbxb",s);
                if (!checkTileExists(x, y, z)) {
                    return null;
                }
                URL url = null;
                try {
                    url = new URL(s);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return url;
            }

            // Only zoom levels 0 to 13 are served
            private boolean checkTileExists(int x, int y, int zoom) {
                int minZoom = 0;
                int maxZoom = 13;

                if ((zoom < minZoom || zoom > maxZoom)) {
                    return false;
                }

                return true;
            }
        };
        // do we need map to update?
        if (map==null) {
            // The tile providers are already built, so when uirunnable retries, this method runs
            // again in full with the same slot.
            uidelayHandler = new Handler();
            uidelayHandler.postDelayed (uirunnable,500);
            return;
        }
        if (map!=null) {
            // Overlays are created on the first draw or when forcerefresh is set. Otherwise the
            // existing overlays stay and only their caches are cleared below.
            if (radaroverlay == null || forcerefresh) {
                if (radaroverlay != null) {
                    radaroverlay.remove();
                    radaroverlay = null;
                    Log.d("removeo", "removeo");
                }
                if (radaroverlayb != null) {
                    radaroverlayb.remove();
                    radaroverlayb = null;
                }
                radaroverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).transparency(0.2f).fadeIn(false));
                radaroverlay.setVisible (true);
                radaroverlayb = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderb).transparency(0.2f).fadeIn(false));
            }
        }
        // The overlay holding the current slot is shown at 0.2 transparency, while the other is
        // drawn fully transparent at 1.0 and still loads its tiles.
        if (curlay==0) {
            Log.d("dbx","showinga");
            radaroverlay.setTransparency(0.2f);
            radaroverlayb.setTransparency(1.0f);
        }
        else {
            Log.d("dbx","showingb");
            radaroverlay.setTransparency(1.0f);
            radaroverlayb.setTransparency(0.2f);
        }


        // check for removal of all tiles (because radar time time changed)
        if (rlay || forcerefresh) {
            // Clearing a cache makes that overlay request its tiles again through its provider,
            // which now reads the newly assigned slot.
            Log.d("dbx","refresha");
            radaroverlay.clearTileCache();
        }
        if (rlayb || forcerefresh) {
            Log.d("dbx","refreshb");
            radaroverlayb.clearTileCache();
        }
        forcerefresh = false;
        Log.d("radartime3",offsettime);
        TimeZone tz = TimeZone.getDefault();
        // The shown time is UTC unless the default time zone is in daylight time at that frame. In
        // that case the saving's whole hours are added to the hour; for example, 2345 with a
        // one-hour saving shows 00:45.
        int bst = tz.getDSTSavings();
        // is it bst at the moment?
        if (!tz.inDaylightTime(dateObj)) {
            // UTC time
            rtview.setText(offsettime.substring(0,2)+":"+offsettime.substring(2,4));
        }
        else {
            // BST time
            int num = bst/(1000*60*60);
            String na = offsettime.substring(0,2);
            int bstm = Integer.parseInt(na)+num;
            if (bstm>23)
                bstm-=24;
            String bstms = Integer.toString(bstm);
            if (bstms.length()<2)
                bstms="0"+bstms;
            rtview.setText(bstms+":"+offsettime.substring(2,4));
        }
    }

    /**
     * Switches the map between hybrid and normal tiles following the terrain switch and saves the
     * choice. It does nothing until the map exists, and the preference is not written then.
     */
    public void toggleterrain(){
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(7);
        View actionView = item.getActionView();
        SwitchCompat sc = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        if (MainActivity.map==null)
            return;
        if (sc.isChecked()) {
            MainActivity.map.setMapType (GoogleMap.MAP_TYPE_HYBRID);
            SharedPreferences.Editor editor = MainActivity.prefs.edit ();
            editor.putBoolean ("terrain",true);
            editor.commit();
        } else {
            MainActivity.map.setMapType (GoogleMap.MAP_TYPE_NORMAL);
            SharedPreferences.Editor editor = MainActivity.prefs.edit ();
            editor.putBoolean ("terrain",false);
            editor.commit();
        }
    }

    /**
     * Turning the postcode switch off resets the view; turning it on zooms to the last good
     * postcode or asks for one. It is skipped while holdzoom is raised.
     */
    public void togglepostcode() {
        if (MainActivity.holdzoom)
            return;
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(6);
        View actionView = item.getActionView();
        SwitchCompat sc = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        if (!sc.isChecked()) {
            setpostcodeoff();
        } else {
            zoomtopostcode();
        }
    }

    /**
     * Turning location off returns to the default view and clears 'geozoom'. Turning it on is
     * refused, and the switch reset, without location permission or a map. Success zooms to level
     * 9, clears 'pczoom' and finally unchecks the postcode switch and removes its pin.
     */
    public void togglelocation() {
        if (MainActivity.holdzoom)
            return;
        boolean alright = true;
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(4);
        View actionView = item.getActionView();
        SwitchCompat sc = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        if (!sc.isChecked()) {
            try {
                CameraUpdate cLocation = CameraUpdateFactory.newLatLngZoom (new LatLng (MainActivity.deflat, MainActivity.deflon), MainActivity.defzoom);
                MainActivity.map.animateCamera (cLocation);
            } catch (Exception e) {
                Log.e("tl",e.toString());
            }
            SharedPreferences.Editor editor = prefs.edit ();
            editor.putBoolean ("geozoom", false);
            editor.commit();
            if (MainActivity.map!=null)
             map.setMyLocationEnabled (false);
        } else {
            if (!MainActivity.geoavailable) {
                alright = false;
                sc.setChecked (false);
                SharedPreferences.Editor editor = prefs.edit ();
                editor.putBoolean ("geozoom", false);
                editor.commit();
                return;
            }
            if (MainActivity.map==null) {
                alright = false;
                sc.setChecked (false);
                SharedPreferences.Editor editor = prefs.edit ();
                editor.putBoolean ("geozoom", false);
                editor.commit();
                return;
            }
            try {
                CameraUpdate cLocation = CameraUpdateFactory.newLatLngZoom (new LatLng (MainActivity.latitude, MainActivity.longitude), 9f);
                MainActivity.map.animateCamera (cLocation);
            } catch (Exception e) {
                Log.e("tl",e.toString());
            }
            if (map!=null)
             map.setMyLocationEnabled (true);
            SharedPreferences.Editor editor = prefs.edit ();
            editor.putBoolean ("pczoom",false);
            editor.putBoolean ("geozoom",true);
            editor.commit();
        }
        if (alright) {
            // holdzoom keeps unchecking the postcode switch from running togglepostcode and its
            // camera reset.
            MainActivity.holdzoom=true;
            Menu menux = navigationView.getMenu ();
            MenuItem itemx = menux.getItem (6);
            View actionViewx = itemx.getActionView ();
            SwitchCompat scx = (SwitchCompat) actionViewx.findViewById (R.id.switch_compat);
            scx.setChecked (false);
            MainActivity.holdzoom=false;
            if (MainActivity.postcodemarker!=null) {
                MainActivity.postcodemarker.remove ();
                MainActivity.postcodemarker = null;
            }
        }
    }

    /**
     * Saves 'social', then removes all report markers or starts a fresh download of them.
     */
    public void togglesocial() {
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(3);
        View actionView = item.getActionView();
        SwitchCompat sc = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        if (!sc.isChecked()) {
            removetwitterlayer();
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putBoolean("social", false);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putBoolean("social", true);
            editor.apply();
            createtwitterlayer ();
        }
    }

    /**
     * Flips the animation state. setanimon and setanimoff also move the switch and the play button
     * icon.
     */
    public void toggleanim() {
        if (MainActivity.animon) {
           setanimoff();
        } else {
            setanimon();
        }
    }

    /**
     * Shows the stop icon and starts the loop only if animation was off. updateclick keeps the
     * switch change from calling toggleanim again.
     */
    public void setanimon() {
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(2);
        View actionView = item.getActionView();
        SwitchCompat sc = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        MainActivity.updateclick = true;
        sc.setChecked(true);
        MainActivity.updateclick = false;
        ImageButton play = (ImageButton)findViewById (R.id.playbutton);
        play.setImageResource (R.drawable.ic_stop_black_24dp);
        if (!MainActivity.animon) {
            MainActivity.animon = true;
            startanim ();
        }
    }

    /**
     * Cancels the pending frame, shows the play icon, and through stopanim returns to the newest
     * slot.
     */
    public void setanimoff() {
        MainActivity.animon = false;
        if (this.runnableanim != null) {
            animHandler.removeCallbacks (this.runnableanim);
        }
        Menu menu = MainActivity.navigationView.getMenu ();
        MenuItem item = menu.getItem (2);
        View actionView = item.getActionView ();
        SwitchCompat sc = (SwitchCompat) actionView.findViewById (R.id.switch_compat);
        MainActivity.updateclick = true;
        sc.setChecked (false);
        MainActivity.updateclick = false;
        ImageButton play = (ImageButton)findViewById (R.id.playbutton);
        play.setImageResource (R.drawable.ic_play_arrow_black_24dp);
        stopanim ();
    }

    /**
     * Clears isanimrunning so a later startanim can begin again, and redraws slot 0.
     */
    public void stopanim() {
        MainActivity.isanimrunning = false;
        MainActivity.curimage = 0;
        if ((287 - MainActivity.curimage) != MainActivity.seekbar.getProgress()) {
            MainActivity.seekbar.setProgress(287 - curimage);
        } else {
            // update image manually
            updateimage(MainActivity.curimage);
        }
    }

    /**
     * Steps one frame at once, then lets continueanim advance every second. If animation is off or
     * the app has stopped, it resets to the newest frame instead.
     */
    public void startanim() {
        if (MainActivity.isanimrunning)
            return;
        MainActivity.isanimrunning = true;
        if (MainActivity.animon && MainActivity.apprunning) {
            incimageno ();
            MainActivity.animHandler = new Handler();
            MainActivity.animHandler.postDelayed (runnableanim, 1000);
        } else {
            stopanim();
        }
    }

    /**
     * Each tick steps one frame and reposts itself after 1000 ms, or 2000 ms when it has just
     * reached slot 0, so the newest frame is held twice as long.
     */
    public void continueanim() {
        if (MainActivity.animon && MainActivity.apprunning) {
            incimageno ();
            int delay = 1000;
            // pause longer on the latest frame
            if (MainActivity.curimage==0) {
                delay = 2000;
            }
            MainActivity.animHandler = new Handler();
            MainActivity.animHandler.postDelayed(runnableanim, delay);
        } else {
            stopanim();
        }
    }

    /**
     * Steps towards the newest frame. Below 0 it wraps to 24, so the loop plays slots 24 down to
     * 0: 25 frames five minutes apart.
     */
    private static void incimageno() {
        MainActivity.curimage--;
        if (MainActivity.curimage>287)
            MainActivity.curimage = 0;
        if (MainActivity.curimage<0)
            MainActivity.curimage = 24;
        if ((287 - MainActivity.curimage) != MainActivity.seekbar.getProgress()) {
            MainActivity.seekbar.setProgress(287 - curimage);
        } else {
            // update image manually
            updateimage(MainActivity.curimage);
        }
    }

    /**
     * Removes every report marker from the map and forgets the reports and the marker lookup.
     */
    public static void removetwitterlayer() {
        if (gmapmarkers.size()>0) {
            for (Marker marker : gmapmarkers) marker.remove();
        }
        gmapmarkers.clear();
        tweetboxarray.clear();
        if (MainActivity.tweetboxhashmap!=null)
            MainActivity.tweetboxhashmap.clear();

    }

    /**
     * Starts a report download. updatetwitterlayer draws the markers when it arrives.
     */
    public static void createtwitterlayer() {
        MainActivity.DownloadTweets tweetfetch1 = new MainActivity.DownloadTweets ();
        tweetfetch1.execute ("https://static.weatherradar.example/radar/tweetm.txt");
    }

    /**
     * Null or fewer than five lines draw nothing. Reports are read in blocks of nine lines, and
     * latitude and longitude must parse as floats.
     */
    private static void updatetwitterlayer(String responseText) {
        if (responseText==null)
            return;
        // each report is nine lines: id, report, user, time, image, username, lat, lon, location
        String tmp[] = responseText.split ("\\r?\\n");
        if (tmp.length<5) {
            return;
        }
        for (int k=0;k<tmp.length;k+=9) {
            String id = tmp[k];
            String report = tmp[k+1];
            String user = tmp[k+2];
            String time = tmp[k+3];
            String image = tmp[k+4];
            String username = tmp[k+5];
            Float lat = Float.parseFloat (tmp[k+6]);
            Float lon = Float.parseFloat (tmp[k+7]);
            String location = tmp[k+8];
            MainActivity.tweetboxhashmap = new HashMap<> ();
            // Values go to the tweetbox constructor in its own order, with location third and user
            // sixth.
            MainActivity.tweetboxarray.add (new tweetbox (id, report, location, time, image, user, lat, lon, username));
        }
        if (tweetboxarray.size()>0) {
            for (tweetbox tw : tweetboxarray) {
                int curimg = R.drawable.snow;
                // '#ukstorm' is checked first, so a report tagged with both storm and rain gets
                // the storm icon. Matching is case-sensitive, and untagged reports get the snow
                // icon.
                if (tw.getreport ().contains ("#ukstorm"))
                    curimg = R.drawable.storms;
                else if (tw.getreport ().contains ("#ukrain"))
                    curimg = R.drawable.rain;
                else if (tw.getreport ().contains ("#ukice"))
                    curimg = R.drawable.ice;
                else if (tw.getreport ().contains ("#ukfog"))
                    curimg = R.drawable.fog;
                MarkerOptions options = new MarkerOptions ()
                        .position (new LatLng (tw.getlat (), tw.getlon ()));
                options.icon (BitmapDescriptorFactory.fromResource (curimg));
                Marker marker = MainActivity.map.addMarker (options);
                MainActivity.tweetboxhashmap.put (marker, tw);
                gmapmarkers.add (marker);
            }
        }
    }

    /**
     * Saves 'sferics' and sets lightningon. Switching off removes the drawn markers and hides the
     * scale. updatesferics then fetches only if lightning is on.
     */
    public void togglesferics() {
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(1);
        View actionView = item.getActionView();
        SwitchCompat sc = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        if (!sc.isChecked()) {
            // Switch lightning layer off
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("sferics", false);
            editor.apply();
            MainActivity.lightningon = false;
            // Remove any markers from the sferics layer
            if (sfericsmarkers.size() > 0) {
                for (Marker marker : sfericsmarkers) marker.remove();
            }
            if (MainActivity.sfericsimage!=null)
             MainActivity.sfericsimage.setVisibility (View.INVISIBLE);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("sferics", true);
            editor.apply();
            MainActivity.lightningon = true;
        }
        updatesferics();
    }

    /**
     * Switches tile colour to precipitation type, or back to the saved scale, swaps the scale
     * image, saves 'prectype' and redraws the current slot.
     */
    public void toggleprec() {
        Menu menu = navigationView.getMenu ();
        MenuItem item = menu.getItem (0);
        View actionView = item.getActionView ();
        SwitchCompat sc = (SwitchCompat) actionView.findViewById (R.id.switch_compat);
        if (!sc.isChecked ()) {
            MainActivity.precon = false;
            ((ImageView)findViewById(R.id.scaleview)).setImageResource(MainActivity.nonprecscale);
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putBoolean ("prectype", false);
            editor.apply ();
        } else {
            MainActivity.precon = true;
            ((ImageView)findViewById(R.id.scaleview)).setImageResource(R.drawable.precscale);
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putBoolean ("prectype", true);
            editor.apply();
        }
        if ((287 - MainActivity.curimage) != MainActivity.seekbar.getProgress()) {
            MainActivity.seekbar.setProgress(287 - curimage);
        } else {
            // update image manually
            MainActivity.forcerefresh=true;
            updateimage(MainActivity.curimage);
        }
    }

    /**
     * Closes the drawer only if it is open.
     */
    public void closemenu() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Shows a short toast through the application context, so it can be called from static code.
     */
    public static void alert(String text) {
        Context context = MainActivity.appcontext;
        CharSequence content = text;
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, content, duration);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only then leaves the screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Items that carry switches are handled by the switch listeners set in onCreate, not here.
     * Logout clears the stored session key, requires login and opens the dialog. The drawer closes
     * after any item.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.toggleprec || id == R.id.togglesferics || id == R.id.togglesocial
                || id == R.id.locationtoggle || id == R.id.postcodetoggle || id == R.id.terrain) {
            // switch items are handled by their own listeners
        } else if (id == R.id.postcode) {
            getpostcode();
        } else if (id==R.id.shownews) {
            shownews();
        } else if (id==R.id.weatherbar) {
            jumptoforecast();
        } else if (id==R.id.showsettings) {
            shownotsettings();
        } else if (id==R.id.logout) {
            requirelogin=true;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString ("nw_key","");
            editor.commit();
            checklogin();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the ten-day forecast page in a browser. The current postcode is added as the ct
     * parameter only when it has at least four characters, followed by an empty sess parameter and
     * fixed campaign parameters.
     */
    private void jumptoforecast() {
        String urls = "https://www.weatherradar.example/index.cgi"+"?action=10day;";
        String zmatch = MainActivity.curpostcode;
        String sstring = "ct="+zmatch+";";
        if ((zmatch==null)||(zmatch.length()<4))
            sstring = "";
        String nb = "sess=";
        String newaction = "&utm_source=android&utm_medium=snow&utm_campaign=app";
        urls = urls + sstring + nb+newaction;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse (urls));
        startActivity(intent);

    }

    /**
     * Tells the three drawer spinners apart by view id. The position chosen indexes the string
     * array that belongs to each spinner.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("ITEM",Integer.toString(parent.getId()));
        Log.d("ITEM",Integer.toString(R.id.nmmoverlayspinner));
        Log.d("ITEM",parent.getItemAtPosition(position).toString());
        Resources res = getResources();
        String[] overlays;
        switch (parent.getId()) {
            case R.id.accumspinner:
                overlays = res.getStringArray(R.array.accumarray);
                // layer selected
                String olname = overlays[position];
                // '-Off-' or an empty entry turns accumulation off and restores the precipitation
                // or colour scale image.
                if ((olname.equals ("-Off-"))||(olname.equals (""))) {
                    showaccum = false;
                    if (precon) {
                        ((ImageView) findViewById (R.id.scaleview)).setImageResource (R.drawable.precscale);
                    } else {
                        ((ImageView) findViewById (R.id.scaleview)).setImageResource (MainActivity.nonprecscale);
                    }
                } // if show accumulation has been switched off
                else {
                    showaccum = true;
                    // The entry must be a whole number; for example, '24' gives tile colour 'a24'.
                    accumvalue = Integer.parseInt(olname);
                    ((ImageView) findViewById (R.id.scaleview)).setImageResource (R.drawable.scalehorizontal2);
                }
                // refresh image
                if ((287 - MainActivity.curimage) != MainActivity.seekbar.getProgress()) {
                    MainActivity.seekbar.setProgress(287 - curimage);
                } else {
                    // update image manually
                    MainActivity.forcerefresh=true;
                    updateimage(MainActivity.curimage);
                }
                break;
            case R.id.nmmoverlayspinner:
                // The model overlay uses nmmnames, a second array read at the same position as the
                // labels shown, so both arrays must stay in the same order.
                String[] overlayfiles = res.getStringArray(R.array.nmmnames);
                // layer selected
                shownmmoverlay(overlayfiles[position]);
                break;
            case R.id.metaroverlayspinner:
                overlays = res.getStringArray(R.array.metararray);
                showmetaroverlay(overlays[position]);
                break;

        }
    }

    /**
     * Opens SettingsFragment with an explicit intent.
     */
    private void shownotsettings() {
        Intent intent = new Intent(this, SettingsFragment.class);
        startActivity (intent);
    }


    // Send the push token to the server.

    public static void sendRegistrationIdToBackend() {
        Log.d("token2","sending token");
       new uploadtoken().execute("https://static.weatherradar.example/radar/andreg.pl");
    }

    /**
     * Posts the push token with the device's ANDROID_ID as 'd=1;t=0;c=token;a=id'. The reply is
     * ignored.
     */
    protected static class uploadtoken extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            Log.d("indl", "downloading");
            String androidid = Settings.Secure.getString( MainActivity.appcontext.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                for (String url : params) {
                    try {
                        HttpsURLConnection uc = (HttpsURLConnection) (new URL(url)).openConnection();
                        String options = "d=1;t=0;c=" + MainActivity.firebasetoken + ";a=" + androidid;
                        Log.i("pushx",MainActivity.firebasetoken);
                        Log.i("url",options);
                        uc.setDoOutput(true);
                        uc.setChunkedStreamingMode(0);
                        uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        uc.setRequestProperty("Content-Length", "" + Integer.toString(options.getBytes().length));
                        DataOutputStream wr = new DataOutputStream(uc.getOutputStream());

                        wr.writeBytes(options);
                        wr.flush();
                        wr.close();

                        InputStream urlStream = uc.getInputStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(urlStream));
                        String line = "";
                        StringBuffer response = new StringBuffer();
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                            response.append('\r');
                        }
                        rd.close();
                        return response.toString();
                    } catch (Exception e) {
                        Log.e("error", e.toString());
                    }
                }
            } catch (Exception e) {
                Log.e("error", e.toString());
            }
            // result from server
            return null;
        }

        protected void onPostExecute(String result) {
        }
    }

    /**
     * Posts 'd=2;a=1;c=token' to the same endpoint, after copying the current token into regid.
     * The reply is ignored.
     */
    protected static class unregistertoken extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            Log.d("indl", "downloading");
            try {
                for (String url : params) {
                    try {
                        HttpsURLConnection uc = (HttpsURLConnection) (new URL(url)).openConnection();
                        regid = firebasetoken;
                        String options = "d=2;a=1;c=" + regid;
                        uc.setDoOutput(true);
                        uc.setChunkedStreamingMode(0);
                        uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        uc.setRequestProperty("Content-Length", "" + Integer.toString(options.getBytes().length));
                        DataOutputStream wr = new DataOutputStream(uc.getOutputStream());

                        wr.writeBytes(options);
                        wr.flush();
                        wr.close();

                        InputStream urlStream = uc.getInputStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(urlStream));
                        String line = "";
                        StringBuffer response = new StringBuffer();
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                            response.append('\r');
                        }
                        rd.close();
                        return response.toString();
                    } catch (Exception e) {
                        Log.e("error", e.toString());
                    }
                }
            } catch (Exception e) {
                Log.e("error", e.toString());
            }
            // result from server
            return null;
        }

        protected void onPostExecute(String result) {
        }
    }

    public static void removetoken() {
        new unregistertoken().execute("https://static.weatherradar.example/radar/andreg.pl");
    }

    /**
     * Removes any model image, saves the choice under 'nmm', and for a real choice downloads the
     * image for the forecast run's date and time.
     */
    public void shownmmoverlay(String filename) {
        if (nmmlayer!=null) {
            nmmlayer.remove();
            nmmlayer=null;
        }
        // put setting in preferences
        SharedPreferences.Editor editor = MainActivity.prefs.edit ();
        editor.putString ("nmm",filename);
        editor.apply();
        if ((!filename.equals("-Off-"))&&(!filename.equals (""))) {
            // ext is forecastdiff padded to two digits; for example, '3' becomes '03'.
            String tileurl = "https://static.weatherradar.example/nmmlayer.pbx?date="+forecastdate+";time="+forecasttime+";ext="+c2(forecastdiff)+";file="+filename;
            MainActivity.loadnmmlayer loadimage = new loadnmmlayer();
            loadimage.execute (tileurl);
        }
    }

    /**
     * Removes the station markers drawn before, saves the choice under 'metar', and for a real
     * choice adds one marker per loaded station.
     */
    public void showmetaroverlay(String metarname) {
        Log.d ("metar","showmetar "+metarname);
        if (metarmarkers.size()>0) {
            for (Marker marker : metarmarkers) marker.remove();
        }
        // put setting in preferences
        SharedPreferences.Editor editor = MainActivity.prefs.edit ();
        editor.putString ("metar",metarname);
        editor.apply();
        if ((!metarname.equals("-Off-"))&&(!metarname.equals (""))) {
            Log.d("metar",metarname);
            for (metar m:metars) {
                String text = "X";
                boolean btxt = true;
                // The cases must match the labels in the station spinner's array. 'Weather' and
                // 'Wind' draw icons; the other cases draw a rounded number, and an unknown label
                // draws 'X'.
                switch (metarname) {
                    case "Temperature":
                        text = Integer.toString(Math.round(m.temperature));
                        break;
                    case "Weather":
                        btxt=false;
                        text = "F";
                        break;
                    case "Wind":
                        btxt=false;
                        text = "W";
                        break;
                    case "Wind Chill":
                        text = Integer.toString(Math.round(m.windchill));
                        break;
                    case "Humidity":
                        text = Integer.toString(Math.round(m.humidity));
                        break;
                    case "Dewpoint":
                        text = Integer.toString(Math.round(m.dewpoint));
                        break;
                }
                MarkerOptions options = new MarkerOptions ()
                        .title (m.name)
                        .position (new LatLng (m.lat, m.lon))
                        .anchor (0.5f, 0.5f);

                if (btxt) {
                    options.icon (BitmapDescriptorFactory.fromBitmap(drawTextToBitmap (text)));
                }
                else {
                    // icon version
                    if (text.equals ("W")) {
                        // The wind icon name is 'wd_' plus the image name without '.gif'; for
                        // example, 'abc.gif' gives 'wd_abc'. getIdentifier returns 0 when no such
                        // drawable exists.
                        String wd = "wd_" + m.windimage.replace (".gif", "");
                        options.icon (BitmapDescriptorFactory.fromResource (appcontext.getResources ().getIdentifier (wd, "drawable", appcontext.getPackageName ())));
                    }
                    if (text.equals ("F")) {
                        String cc = "fc"+m.image;
                        options.icon (BitmapDescriptorFactory.fromResource (appcontext.getResources ().getIdentifier (cc, "drawable", appcontext.getPackageName ())));
                    }
                }

                Marker marker = MainActivity.map.addMarker (options);
                Log.d("metar",m.name+" "+text);
                metarmarkers.add (marker);
            }
        }
    }

    /**
     * Draws the text in red bold, 20 dp high, centred on a 140 by 128 bitmap, then draws it again
     * as a two-pixel black outline.
     */
    public Bitmap drawTextToBitmap(String gText) {
        Resources resources = this.getResources ();
        float r = resources.getDisplayMetrics ().density;

        Bitmap bitmap = Bitmap.createBitmap (140, 128, Bitmap.Config.ARGB_8888);
        Bitmap.Config bitmapConfig = bitmap.getConfig ();
        if (bitmapConfig == null)
            bitmapConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap2 = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas (bitmap2);
        Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
        int color = Color.rgb (0xFF, 0x00, 0x00);
        paint.setColor (color);
        paint.setTextSize ((int) (20 * r));
        // draw the text and get the bounding box
        paint.setFakeBoldText (true);
        Rect bounds = new Rect ();
        paint.getTextBounds (gText, 0, gText.length (), bounds);
        // centre the text in the bitmap
        int x = (bitmap2.getWidth () - bounds.width ()) / 2;
        int y = (bitmap2.getHeight () + bounds.height ()) / 2;
        canvas.drawText (gText, x, y, paint);
        // draw a black outline over the text
        paint.setStyle (Paint.Style.STROKE);
        paint.setStrokeWidth (2.0f);
        paint.setColor (Color.BLACK);
        canvas.drawText (gText, x, y, paint);
        return bitmap2;
    }

    /**
     * Starts the station download. updatemetardata replaces the list when it arrives.
     */
    public void loadmetars() {
        MainActivity.loadmetarlayer loadimage = new loadmetarlayer();
        loadimage.execute ("https://rtime.weatherradar.example/radar/radarmetarv5.pl");
    }

    /**
     * One station reading as sent by the server: code, name, position, icon names and numeric
     * values.
     */
    private static class metar {
        String icao;
        Float lat;
        Float lon;
        String name;
        String windimage;
        String image;
        Float temperature;
        Float windspeed;
        Float windchill;
        Float humidity;
        Float dewpoint;
        Float gust;
        int level;
    }

    /**
     * Accepts only a non-empty reply that starts with 'EG'. Every station takes 13 comma-separated
     * fields in the order assigned below, and numeric fields must parse.
     */
    private static void updatemetardata(String responseText) {
        if (responseText=="")
            return;
        if (responseText==null)
            return;
        if (responseText.isEmpty())
            return;
         if (responseText.length()<1)
            return;
        if (!responseText.substring (0,2).equals ("EG")) {
            return;
        }
        String bits[] = responseText.split (",");
        // The old list is cleared only after the prefix check, so a bad reply keeps the previous
        // stations.
        metars.clear();
        for (int j=0;j<bits.length;j+=13) {
            metar m = new metar ();
            m.icao=bits[j];
            m.name=bits[j+1];
            m.lat = Float.parseFloat (bits[j+2]);
            m.lon = Float.parseFloat (bits[j+3]);
            m.image=bits[j+4];
            m.windimage=bits[j+5];
            m.temperature = Float.parseFloat (bits[j+6]);
            m.windspeed = Float.parseFloat (bits[j+7]);
            m.windchill = Float.parseFloat (bits[j+8]);
            m.humidity = Float.parseFloat (bits[j+9]);
            m.dewpoint = Float.parseFloat (bits[j+10]);
            m.gust = Float.parseFloat (bits[j+11]);
            m.level = Integer.parseInt (bits[j+12]);
            metars.add(m);
        }
        metarloaded=true;
    }

    /**
     * Downloads the station reply with a GET and hands the body, or null, to updatemetardata.
     */
    private static class loadmetarlayer extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            String responseText = null;

            // Get the data
            for (String url : params) {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse response;
                try {
                    response = httpClient.execute(request);
                    HttpEntity entity = response.getEntity();
                    responseText = EntityUtils.toString(entity);
                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }
            }
            return responseText;
        }

        protected void onPostExecute(String result) {
            // Call the actual updating method from the response
            updatemetardata(result);
        }
    }

    /**
     * Downloads the model image and decodes it. A failure yields null, which addnmmlayerFromBitmap
     * ignores.
     */
    private static class loadnmmlayer extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap doInBackground(String... params) {
            Log.d("nmmurl",params[0]);
            return DownloadImage(params[0]);
        }

        protected void onPostExecute(Bitmap result) {
            // Call the actual updating method from the response
            addnmmlayerFromBitmap(result);
        }

        protected Bitmap DownloadImage(String url) {
            Log.d ("sat","downloading");
            try {
                return BitmapFactory.decodeStream((InputStream) new URL(url).getContent());
            } catch (Exception e) {
                Log.d ("satError",e.toString());
                return null;
            }
        }
    }

    /**
     * Downloads the satellite image and decodes it. A null result is dropped before it reaches the
     * map.
     */
    private static class loadsatimage extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap doInBackground(String... params) {
            return DownloadImage(params[0]);
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null)
                addOverlayFromBitmap(result);
        }

        protected Bitmap DownloadImage(String url) {
            Log.d ("sat","downloading");
            try {
                return BitmapFactory.decodeStream((InputStream) new URL(url).getContent());
            } catch (Exception e) {
                Log.d ("satError",e.toString());
                return null;
            }
        }
    }

    /**
     * Downloads the latest satellite time script and hands it to addsatlayer.
     */
    protected static class getsattime extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            String responseText = null;

            // Get the latest satellite time
            for (String url:urls) {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse response;
                try {
                    response = httpClient.execute(request);
                    HttpEntity entity = response.getEntity();
                    responseText = EntityUtils.toString(entity);
                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }
            }
            return responseText;
        }

        protected void onPostExecute(String results) {
            addsatlayer(results);
        }
    }

    /**
     * Saves the satellite choice. The clear option removes the satellite image and stops. Any
     * other choice fetches the latest satellite time first, and the image follows.
     */
    public static void satlayer(String sattype) {
        MainActivity.sattype = sattype;
        SharedPreferences.Editor editor = MainActivity.prefs.edit ();
        editor.putString ("satlayer", sattype);
        editor.apply();
        if (sattype.equals ("clr")) {
            if (MainActivity.satlayer != null) {
                MainActivity.satlayer.remove();
                MainActivity.satlayer = null;
            }
            return;
        }
        new getsattime().execute("https://rtime.weatherradar.example/radar/satlatest.js");
    }

    /**
     * Replaces any previous satellite image. The time is taken from the first line after
     * 'sattime="', with quotes removed; for example, 'sattime="abc"' gives 'abc'. Visible uses
     * channel 2, any other type channel 1.
     */
    private static void addsatlayer(String result) {
        if (result==null)
            return;
        if (satlayer!=null) {
            satlayer.remove();
            satlayer=null;
        }
        String sattime = result.split ("\n")[0].split ("sattime=\"")[1].replace ("\"", "");
        String channel = sattype.equals ("vis") ? "2" : "1";
        String saturl = "https://static.weatherradar.example/datapoint/data/" + sattime + "-" + channel + ".png";
        new loadsatimage().execute(saturl);
    }

    /**
     * Stretches the satellite image between 48 and 61 degrees north and 12 west and 5 east, half
     * transparent.
     */
    private static void addOverlayFromBitmap(Bitmap bitmap) {
        if (bitmap==null)
            return;
        if (map==null)
            return;
        BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(bitmap);
        if (image==null)
            return;
        LatLngBounds bounds = new LatLngBounds(new LatLng(48.0, -12.0), new LatLng(61.0, 5.0));
        satlayer = map.addGroundOverlay(new GroundOverlayOptions().image(image).positionFromBounds(bounds).transparency(0.5f));
    }

    /**
     * Stretches the model image between 48.9 and 59.6 north and 12.6 west and 4.2 east, half
     * transparent. Errors from the map are logged.
     */
    private static void addnmmlayerFromBitmap(Bitmap bitmap) {
        if (bitmap==null)
            return;
        if (map==null)
            return;
        BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(bitmap);
        if (image==null)
            return;
        try {
            LatLngBounds bounds = new LatLngBounds(new LatLng(48.9, -12.6), new LatLng(59.6, 4.2));
            nmmlayer = map.addGroundOverlay(new GroundOverlayOptions().image(image).positionFromBounds(bounds).transparency(0.5f));
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
    }

    /**
     * Asks for a postcode with the current one preselected. Done with under two characters, or
     * Cancel, turns the postcode switch off and resets the view. Otherwise the postcode is
     * stripped of spaces and looked up, and dopczoom handles the reply.
     */
    public void getpostcode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.getpostcode, null);
        builder.setView(dialogView);
        final EditText edt = (EditText) dialogView.findViewById(R.id.postcodeform);
        edt.setText(curpostcode);
        edt.selectAll();
        edt.requestFocus();
        builder.setTitle("Enter Postcode");
        builder.setMessage("Enter full or partial postcode below");
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String postcode = edt.getText().toString();
                if (postcode.length()<2) {
                    Menu menu = MainActivity.navigationView.getMenu();
                    MenuItem item = menu.getItem(6);
                    View actionView = item.getActionView();
                    SwitchCompat sc = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
                    sc.setChecked(false);
                    setpostcodeoff();
                    return;
                }
                DownloadPostcode task = new DownloadPostcode();
                String stripped = postcode.replaceAll(" ", "");
                String urls = "https://static.weatherradar.example/radar/pcz.pl?pc="+stripped+";c=";
                // Same check character as in loadsettings: the last character's code minus 7, in
                // hex.
                String checksum = stripped.substring(stripped.length()-1,stripped.length());
                char ch = checksum.charAt(0);
                int ident = ch;
                ident-=7;
                String numasstring = Integer.toHexString(Math.abs(ident));
                urls+=numasstring;
                MainActivity.curpostcode = stripped;
                task.execute(urls);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Menu menu = MainActivity.navigationView.getMenu();
                MenuItem item = menu.getItem(6);
                View actionView = item.getActionView();
                SwitchCompat sc = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
                sc.setChecked(false);
                MainActivity.holdzoom = false;
                setpostcodeoff();
            }
        });
        AlertDialog b = builder.create();
        b.show();
        Window window = b.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Drops postcode zoom: removes the pin, returns to the default view, unchecks the location
     * switch under holdzoom and clears 'pczoom'.
     */
    public static void setpostcodeoff() {
        Log.d("postcode","bad postcode");
        MainActivity.zoompostcode = false;
        if (MainActivity.postcodemarker!=null) {
            MainActivity.postcodemarker.remove();
            MainActivity.postcodemarker = null;
        }
        try {
            CameraUpdate cLocation = CameraUpdateFactory.newLatLngZoom (new LatLng (MainActivity.deflat, MainActivity.deflon), MainActivity.defzoom);
            MainActivity.map.animateCamera (cLocation);
        } catch (Exception e) {
            Log.e("exc",e.toString());
        }
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(4);
        View actionView = item.getActionView();
        SwitchCompat sc = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        MainActivity.holdzoom=true;
        sc.setChecked(false);
        MainActivity.holdzoom=false;
        SharedPreferences.Editor editor = MainActivity.prefs.edit ();
        editor.putBoolean ("pczoom",false);
        editor.commit();
    }

    /**
     * Without a good postcode, it asks for one. Otherwise it places the pin if it is missing,
     * zooms to level 9, sets the switches to postcode mode and saves 'pczoom' on and 'geozoom'
     * off.
     */
    public void zoomtopostcode() {
        if (!MainActivity.goodpostcode) {
            getpostcode();
            return;
        }
        if (MainActivity.postcodemarker == null) {
            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(MainActivity.postcodelat, MainActivity.postcodelon));
            options.icon (vectorToBitmap(R.drawable.ic_room_black_24dp, Color.parseColor("#ff00f0")));
            options.anchor (0.5f, 1.0f);
            MainActivity.postcodemarker = MainActivity.map.addMarker(options);
        }
        try {
            CameraUpdate cLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(MainActivity.postcodelat, MainActivity.postcodelon), 9f);
            MainActivity.map.animateCamera(cLocation);
        } catch (Exception e) {
            Log.e("zp",e.toString());
        }
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(4);
        View actionView = item.getActionView();
        SwitchCompat sc = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
        MainActivity.holdzoom=true;
        sc.setChecked(false);
        MainActivity.holdzoom=false;
        Menu menux = navigationView.getMenu();
        MenuItem itemx = menux.getItem(6);
        View actionViewx = itemx.getActionView();
        SwitchCompat scx = (SwitchCompat) actionViewx.findViewById(R.id.switch_compat);
        scx.setChecked(true);
        SharedPreferences.Editor editor = MainActivity.prefs.edit ();
        editor.putBoolean ("pczoom",true);
        editor.putBoolean ("geozoom",false);
        if (MainActivity.map!=null)
            MainActivity.map.setMyLocationEnabled (false);
        editor.commit();
    }

    /**
     * Expects 'lat,lon' of 2 to 50 characters. A bad reply unchecks the switch, shows a red
     * struck-through title and marks the postcode bad. A good one saves the postcode, and if the
     * position is inside the accepted area it moves the pin and camera and refreshes the forecast.
     */
    public static void dopczoom(String latlon) {
        // zoom to this postcode
        if ((latlon==null)||(latlon.length ()<2)||(!latlon.contains (","))||(latlon.length ()>50)) {
            // something bad has happened - bad postcode
            Menu menuq = navigationView.getMenu ();
            MenuItem itemq = menuq.getItem(6);
            View actionView = itemq.getActionView ();
            SwitchCompat pview = (SwitchCompat) actionView.findViewById (R.id.switch_compat);
            pview.setChecked (false);
            String tran = appcontext.getResources().getString (R.string.badpostcode);
            SpannableString spanString = new SpannableString(tran);
            spanString.setSpan(new StrikethroughSpan(), 0, tran.length(), 0);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
            spanString.setSpan(fcs, 0, tran.length(), 0);
            navigationView.getMenu().getItem(6).setTitle(spanString);
            SharedPreferences.Editor editor = MainActivity.prefs.edit ();
            editor.putBoolean ("pczoom",false);
            editor.apply();
            MainActivity.goodpostcode = false;
        } else {
            SharedPreferences.Editor editor = MainActivity.prefs.edit ();
            editor.putString("postcode",curpostcode);
            editor.apply();
            editor.putBoolean ("pczoom",true);
            editor.apply();
            editor.putBoolean("geozoom", false);
            editor.commit();
                if (MainActivity.map!=null)
                 MainActivity.map.setMyLocationEnabled (false);
            String parts[] = latlon.split (",");
            Double latitude = Double.parseDouble (parts[0]);
            Double longitude = Double.parseDouble (parts[1]);
            // Only 40 to 65 north and 15 west to 6 east are accepted; for example, '55.0,-3.0'
            // passes. Outside it, the preferences are already written but the map and title stay
            // as they were.
            if ((latitude>40)&&(latitude<65)&&(longitude>-15)&&(longitude<6)) {
                MainActivity.postcodelat = latitude;
                MainActivity.postcodelon = longitude;
                MainActivity.goodpostcode = true;
                if (MainActivity.postcodemarker != null) {
                    MainActivity.postcodemarker.remove();
                    MainActivity.postcodemarker = null;
                }
                if (MainActivity.postcodemarker == null) {
                    MarkerOptions options = new MarkerOptions()
                            .position(new LatLng(latitude, longitude));
                    options.icon (vectorToBitmap(R.drawable.ic_room_black_24dp, Color.parseColor("#ff00f0")));
                    options.anchor (0.5f, 1.0f);
                    if (MainActivity.map!=null)
                        MainActivity.postcodemarker = MainActivity.map.addMarker(options);
                }
                try {
                    CameraUpdate cLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 9f);
                    MainActivity.map.animateCamera(cLocation);
                } catch (Exception e) {
                    Log.e("pc",e.toString());
                }
                Menu menu = navigationView.getMenu();
                MenuItem item = menu.getItem(4);
                View actionView = item.getActionView();
                SwitchCompat sc = (SwitchCompat) actionView.findViewById(R.id.switch_compat);
                MainActivity.holdzoom=true;
                sc.setChecked(false);
                MainActivity.holdzoom=false;
                Menu menux = navigationView.getMenu();
                MenuItem itemx = menux.getItem(6);
                View actionViewx = itemx.getActionView();
                SwitchCompat scx = (SwitchCompat) actionViewx.findViewById(R.id.switch_compat);
                scx.setChecked(true);
                navigationView.getMenu().findItem(R.id.postcode).setTitle(curpostcode);
                MainActivity.goodpostcode = true;
                // The forecast is refreshed because getforecast now reads the new postcode from
                // the menu title.
                MainActivity.getforecast();

                if (MainActivity.map!=null)
                    MainActivity.map.setMyLocationEnabled (false);
            }
        }
    }

    /**
     * Uses the postcode title, stripped of spaces and prefixed 'F', when location is off and the
     * title is a real postcode longer than three characters. Otherwise it sends 'L' plus latitude,
     * longitude and elevation, for example 'L54.5,-2.0,0.0'.
     */
    static void getforecast() {
        String location = "";
        Menu menu = MainActivity.navigationView.getMenu();
        MenuItem itemx = menu.getItem(4);
        View actionView = itemx.getActionView ();
        SwitchCompat mview = (SwitchCompat) actionView.findViewById (R.id.switch_compat);
        boolean geoon = mview.isChecked();
        String postcode = MainActivity.navigationView.getMenu ().findItem (R.id.postcode).getTitle ().toString ();
        if ((postcode!=null)&&(!postcode.equals (MainActivity.appcontext.getResources ().getString (R.string.postcodehint)))&&(!geoon)) {
            location = "";
            if ((postcode!="")&&(postcode.length () > 3)) {
                location = "F"+postcode.replaceAll(" ","");
            }
        } else {
            location = "L" + MainActivity.latitude.toString () + "," + MainActivity.longitude.toString () + "," + MainActivity.elevation.toString ();
        }
        downloadforecast docast = new downloadforecast ();
        String hosturl = "https://static.weatherradar.example/fs/forecastserver.pbx?start=9;end=15;range=ffap;location=";
        docast.execute (hosturl+location);
    }

    /**
     * Rounds an HHmm time up to the next quarter hour in five-minute steps, for minutes that are a
     * multiple of five. For example, '1205' gives '1215', '0950' gives '1000', and '2350' wraps to
     * '0000'.
     */
    public static String nearest15 (String time) {
        int mins = Integer.parseInt(time.substring(2, 4));
        int hour = Integer.parseInt(time.substring(0, 2));
        while ((mins != 0) && (mins%15 != 0))
            mins += 5;
        if (mins == 60) {
            mins = 0;
            hour += 1;
            if (hour > 23)
                hour = 0;
        }
        String shour = Integer.toString(hour);
        String smin = Integer.toString(mins);
        return (c2(shour)+c2(smin));
    }

    /**
     * Left-pads with zeros to two characters; for example, '7' gives '07'. Longer text is returned
     * unchanged.
     */
    public static String c2 (String s) {
        while (s.length()<2)
            s = "0"+s;
        return s;
    }

    /**
     * Codes above 30 get the night suffix after 30 is subtracted; for example, 38 gives
     * 'fcrain_nt'. Codes with no case give 'fcclr'. The resource id is 0 if no drawable has the
     * name.
     */
    static int numtopic(int nu) {
        String txt = "clr";
        String ext = "";
        if (nu>30) {
            ext = "_nt";
            nu = nu - 30;
        }
        switch (nu) {
            case 2:
                txt = "windy";
                break;
            case 4:
                txt = "ptcloudy";
                break;
            case 6:
                txt = "cloudy";
                break;
            case 8:
                txt = "rain";
                break;
            case 10:
                txt = "rainsnow";
                break;
            case 12:
                txt = "icyrainsnow";
                break;
            case 14:
                txt = "fog";
                break;
            case 3:
                txt = "hot";
                break;
            case 5:
                txt = "mscloudy";
                break;
            case 7:
                txt = "snow";
                break;
            case 9:
                txt = "sunrain";
                break;
            case 11:
                txt = "rainicy";
                break;
            case 13:
                txt = "hail";
                break;
            case 15:
                txt = "thunderstorm";
                break;
            case 17:
                txt = "dust";
                break;
            case 19:
                txt = "snowy";
                break;
            case 21:
                txt = "scshowers";
                break;
            case 16:
                txt = "sunthund";
                break;
            case 18:
                txt = "smoke";
                break;
            case 20:
                txt = "scatrain";
                break;
            case 23:
                txt = "flurries";
                break;
            case 22:
                txt = "heavyrain";
                break;
            case 24:
                txt="rainwindy";
                break;
        }
        String picname = "fc"+txt+ext;
        Context context = MainActivity.appcontext;
        return context.getResources().getIdentifier(picname, "drawable", context.getPackageName());
    }

    /**
     * The value is in tenths offset by 50; for example, 'K8' decodes to 700, giving 70.0 - 50 =
     * 20.0.
     */
    static float decodetemp(String txt) {
        float temp = (dk64(txt)/10f)-50f;
        return temp;
    }

    /**
     * Reads the text as a big-endian base-64 number over dk64b's alphabet; for example, 'K8' is 10
     * * 64 + 60 = 700.
     */
    static int dk64(String input) {
        int total = 0;
        String temp;
        int i = 0;
        while (i < input.length()) {
            int posval = input.length() - i - 1;
            temp = input.substring(i, (i + 1));
            posval = (int) Math.pow(64, posval);
            total = total + (dk64b(temp) * posval);
            i++;
        }
        return total;
    }

    /**
     * Same as dk64 but adds into a Long, used for the six-character time fields.
     */
    static Long dk64l(String input) {
        Long total = 0l;
        String temp;
        int i = 0;
        while (i < input.length()) {
            int posval = input.length() - i - 1;
            temp = input.substring(i, (i + 1));
            posval = (int) Math.pow(64, posval);
            total = total + (dk64b(temp) * posval);
            i++;
        }
        return total;
    }

    /**
     * Returns the character's position in the 64-character alphabet, from 0 to 63, or -1 for any
     * character outside it.
     */
    static int dk64b(String d) {
        String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";
        return s.indexOf(d);
    }

    /**
     * Strips one pair of matching outer double or single quotes; for example, "'abc'" gives abc.
     * Null and unquoted text are returned unchanged.
     */
    public static String unquote(String quoted) {
        if (quoted != null) {
            if ((quoted.startsWith("\"") && (quoted.endsWith("\""))) || (quoted.startsWith("'") && (quoted.endsWith("'")))) {
                quoted = quoted.substring(1, quoted.length() - 1);
            }
        }
        return quoted;
    }

    /**
     * Resets the news list and starts the news download. updatenewsfeed marks it loaded when the
     * download finishes.
     */
    private void initnewsfeed() {
        newsList = new ArrayList<HashMap<String, String>>();
        Log.d ("news","starting");
        new DownloadFilesTask("https://static.weatherradar.example/newsapp/newsapp.xml").execute();
    }

    /**
     * Stores the raw news body in newsxml and always returns 'done', so newsloaded is set even
     * when the download failed and newsxml is unchanged.
     */
    private class DownloadFilesTask extends AsyncTask<Void, Void, String> {

        String url;

        public DownloadFilesTask(String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);

            try {
                HttpResponse response = httpClient.execute(httpGet);
                MainActivity.newsxml = EntityUtils.toString(response.getEntity());
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            updatenewsfeed();
        }
    }

    /**
     * Shows the news dialog under the tag 'news', first removing any copy already showing.
     */
    private void shownews() {
        Log.d ("news", "shownews");
        mStackLevel++;

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("news");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        newsFragment newFragment = newsFragment.newInstance();
        newFragment.show(ft, "news");

        ft.addToBackStack(null);
    }

    /**
     * Marks the news as available for the news dialog.
     */
    private void updatenewsfeed() {
        MainActivity.newsloaded = true;
        Log.d ("newsfeed","UPDATED");
    }

    /**
     * Loads a picture into the given view on a background thread. A failed download sets a null
     * bitmap and leaves the view empty.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.toString());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Returning null from getInfoWindow keeps the default window frame. getInfoContents fills the
     * shared tweetview with the marker's report and starts loading its picture, so tweetview must
     * be set before any report window opens.
     */
    public static class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{

        @Override
        public View getInfoWindow(Marker mark) {
            return null;
        }
        @Override
        public View getInfoContents(Marker mark) {
            // get tweet and return an overlay with the info
            tweetbox tw = MainActivity.tweetboxhashmap.get(mark);
            ImageView image = (ImageView) MainActivity.tweetview.findViewById(R.id.imagex);
            TextView username = (TextView) MainActivity.tweetview.findViewById(R.id.username);
            TextView userid = (TextView) MainActivity.tweetview.findViewById(R.id.userid);
            new DownloadImageTask(image).execute(tw.getimage ());

            username.setText(unquote (tw.getusername ()));
            userid.setText("@"+unquote (tw.getuser ()));
            String report = unquote (tw.getreport ());
            TextView sorttext = (TextView) MainActivity.tweetview.findViewById(R.id.report);
            sorttext.setText (report);
            TextView tweettime = (TextView) MainActivity.tweetview.findViewById(R.id.time);
            tweettime.setText(tw.gettime());
            return MainActivity.tweetview;
        }


    }

    /**
     * Plain holder for one report's fields.
     */
    private class tweet {
        public String id;
        public String image;
        public float lat;
        public String location;
        public float lon;
        public String report;
        public String time;
        public String user;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 text, used for tile tokens. If
     * hashing fails it returns whatever was built so far.
     */
    private static String gethashmd5(String input) {
        StringBuffer hexString = new StringBuffer ();
        try {
            MessageDigest crypt = MessageDigest.getInstance ("MD5");
            byte[] hashBytes = crypt.digest (input.getBytes("UTF-8"));
            for (int i = 0; i < hashBytes.length; i++) {
                String s = Integer.toHexString(0xFF & hashBytes[i]);
                if (s.length () == 1) hexString.append ('0');
                hexString.append (s);
            }
        }
        catch (Exception e) {

        }
        return hexString.toString ();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

}
