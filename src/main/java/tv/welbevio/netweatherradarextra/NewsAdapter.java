/*
 * Fills the news list: each row is a map holding "headline" and "image" entries. getView reuses a
 * recycled row or inflates news_list_item, sets the headline text and passes the image URL to one
 * ImageLoader shared by every row. Item IDs equal row positions.
 */
package tv.welbevio.netweatherradarextra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class NewsAdapter extends BaseAdapter {

    static final String KEY_ID = "id";

    private Activity activity;
    /**
     * Held by reference, not copied, so getCount and getView read the caller's list itself.
     */
    private ArrayList<HashMap<String, String>> data;
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;


    private Context context;

    public NewsAdapter(Context context, ArrayList<HashMap<String, String>> dt) {
        this.context = context;
        // One ImageLoader per adapter serves every row, so its state is shared across recycled
        // views.
        this.imageLoader = new ImageLoader(context);
        this.data = dt;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means no recycled row is available. Otherwise the old row's views are
        // reused, and the headline and image must both be overwritten below.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.news_list_item, null);
        }

        // Keys missing from the map come back as null.
        HashMap<String, String> item = data.get(position);

        String headline = item.get("headline");
        String image = item.get("image");

        // Setting all values in listview
        ImageView newsimage = (ImageView) convertView.findViewById(R.id.newsimage);
        // Images load only for values starting with "http". A null value or any other value skips
        // loading and clears the recycled row's picture.
        if (image!=null && image.startsWith("http")) imageLoader.DisplayImage(image, newsimage);
        else imageLoader.clearImage(newsimage);
        TextView newsheadline=(TextView)convertView.findViewById(R.id.newsheadline);
        newsheadline.setText(headline);

        return convertView;
    }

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
                Log.e("Error", e.toString());

            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            if (bmImage != null) bmImage.setImageBitmap(result);
        }
    }
}
