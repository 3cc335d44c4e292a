/*
 * Shows one Twitter post in a frameless dialog: the text with tappable links, the user's name and
 * handle, the time, and an avatar loaded from the web. newInstance packs the values into the
 * fragment arguments, strips surrounding quotes, and keeps the caller's context in a static field.
 * onCreate reads the values back into fields, and onCreateView builds the view and its click
 * handlers. Each button or name opens a Twitter web intent for retweet, reply, like or the user's
 * profile. The intent is steered to an installed app whose package starts with com.twitter when
 * one is found.
 */
package tv.welbevio.netweatherradarextra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class twitterFragment extends DialogFragment{
    /**
     * Filled from the arguments in onCreate. report is replaced by its HTML form in onCreateView.
     */
    String report,imageurl, user,id,time,username;

    /**
     * Static, so all instances share one value and each newInstance call replaces it. The click
     * handlers use it to reach the PackageManager.
     */
    public static Context mContext;



    /**
     * lat and lon are unboxed when stored, so passing null for either throws a
     * NullPointerException. The image link is the only string that is not unquoted.
     */
    static twitterFragment newInstance(Context context, String report, String user, String id,String time,String image,Float lat,Float lon,String username) {
        twitterFragment f = new twitterFragment();

        Bundle args = new Bundle();
        args.putString("image", image);

        args.putString("report", unquote(report));
        args.putString("user", unquote(user));
        args.putString("id", unquote(id));
        args.putString("time", unquote(time));
        args.putFloat("lat", lat);
        args.putFloat("lon", lon);
        args.putString("username", unquote(username));
        f.setArguments(args);
        f.mContext = context;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
        imageurl = getArguments().getString("image");
        report = getArguments().getString("report");
        user = getArguments().getString("user");
        id = getArguments().getString("id");
        time = getArguments().getString("time");


        username =  getArguments().getString("username");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.tweetlayout, container, false);
        TextView tv = (TextView) v.findViewById(R.id.report);
        // Turns the raw text into HTML anchors before fromHtml renders it. LinkMovementMethod then
        // makes those anchors respond to taps.
        report = twitterformat(report);
        tv.setText(Html.fromHtml(report));
        tv.setMovementMethod(LinkMovementMethod.getInstance());


        ((TextView)v.findViewById(R.id.username)).setText(username);
        ((TextView)v.findViewById(R.id.userid)).setText("@"+user);
        ((TextView)v.findViewById(R.id.time)).setText(time);



        ImageButton btn = (ImageButton)v.findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageButton retweet = (ImageButton)v.findViewById(R.id.retweet);
        retweet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The loop below restricts the intent to an app whose package name starts with
                // com.twitter. If several such apps exist, the last one listed wins. If none
                // exists, the intent stays open to any handler, such as a browser.
                String link = "https://twitter.com/intent/retweet?tweet_id="+id;
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

                PackageManager pm = mContext.getPackageManager();
                List<ResolveInfo> matches = pm.queryIntentActivities(in, 0);
                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                        in.setPackage(info.activityInfo.packageName);
                    }
                }

                startActivity(in);

            }
        });

        ImageButton reply = (ImageButton)v.findViewById(R.id.reply);
        reply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same app lookup as for retweet, here opening a reply to this post id.
                String link = "https://twitter.com/intent/tweet?in_reply_to="+id;
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

                PackageManager pm = mContext.getPackageManager();
                List<ResolveInfo> matches =pm.queryIntentActivities(in, 0);

                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                        in.setPackage(info.activityInfo.packageName);
                    }
                }

                startActivity(in);

                Log.d("dialog","reply");

            }
        });

        ImageView img = (ImageView)v.findViewById(R.id.imagex);
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the avatar opens the profile for the handle in user, the same target as
                // the name and handle views below.
                String link = "https://twitter.com/intent/user?screen_name="+user;
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

                PackageManager pm = mContext.getPackageManager();
                List<ResolveInfo> matches =pm.queryIntentActivities(in, 0);

                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                        in.setPackage(info.activityInfo.packageName);
                    }
                }

                startActivity(in);

            }
        });

        TextView uname = (TextView)v.findViewById(R.id.username);
        uname.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String link = "https://twitter.com/intent/user?screen_name="+user;
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

                PackageManager pm = mContext.getPackageManager();
                List<ResolveInfo> matches =pm.queryIntentActivities(in, 0);

                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                        in.setPackage(info.activityInfo.packageName);
                    }
                }

                startActivity(in);

            }
        });


        TextView uid = (TextView)v.findViewById(R.id.userid);
        uid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String link = "https://twitter.com/intent/user?screen_name="+user;
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                PackageManager pm = mContext.getPackageManager();
                List<ResolveInfo> matches =pm.queryIntentActivities(in, 0);

                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                        in.setPackage(info.activityInfo.packageName);
                    }
                }

                startActivity(in);



            }
        });

        ImageButton favourite = (ImageButton)v.findViewById(R.id.favourite);
        favourite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the like intent for this post id, with the same preference for the Twitter
                // app.
                String link = "https://twitter.com/intent/favorite?tweet_id="+id;
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

                PackageManager pm = mContext.getPackageManager();
                List<ResolveInfo> matches =pm.queryIntentActivities(in, 0);

                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                        in.setPackage(info.activityInfo.packageName);
                    }
                }

                startActivity(in);


            }
        });



        // Only links starting with http, which includes https, are fetched. Otherwise the image
        // from the layout stays in place.
        if (imageurl!=null) {
            if (imageurl.startsWith("http")) {

                new DownloadImageTask((ImageView) v.findViewById(R.id.imagex))
                        .execute(imageurl);

            }
        }

        return v;
    }



    private String twitterformat(String report) {

        String newreport = "";
        String[] data = report.split(" ");

        for (int i = 0;i <data.length; i ++){
            if (data[i].length()>4 && data[i].substring(0,4).equals("http")) {
                newreport = newreport + "<a href='"+data[i] +"' target='_blank'>"+data[i]+"</a> ";
            }else{
                if (data[i].length()>2 && data[i].substring(0,1).equals("@")) {

                    newreport = newreport + "<a rel='nofollow' href='http://twitter.com/"+data[i].substring(1)+"' target='_blank'>"+data[i]+"</a> ";
                }else {
                    if (data[i].length()>2 && data[i].substring(0,1).equals("#")) {
                        newreport = newreport + "<a rel='nofollow' href='http://twitter.com/search?q=%23"+data[i].substring(1)+"' target='_blank'>"+data[i]+"</a> ";
                    }

                    else {
                        newreport = newreport + data[i] + " ";
                    }
                }
            }
        }
        return newreport;

    }

    /**
     * doInBackground fetches and decodes the image on a worker thread. onPostExecute runs on the
     * UI thread, where the ImageView may be changed.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.d("Error", e.toString());
                mIcon11 = BitmapFactory.decodeResource(getResources(),
                        R.drawable.bird_blue);

            }
            return mIcon11;
        }



        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }


    /**
     * Removes one matching pair of double or single quotes around the whole string, so "abc"
     * becomes abc. Mixed quotes such as "abc' are returned unchanged, and so is null.
     */
    public static String unquote(String s) {
        if ( s != null ) {
            if ( s.startsWith("\"") && s.endsWith("\"") )
                return s.substring(1, s.length() - 1);
            else if ( s.startsWith("'") && s.endsWith("'") )
                return s.substring(1, s.length() - 1);
        }
        return s;
    }

    }
