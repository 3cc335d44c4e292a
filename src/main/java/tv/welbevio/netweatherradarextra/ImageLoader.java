/*
 * Fetches images on AsyncTask background threads and caches each one in the app's cache folder, so
 * a URL already fetched is decoded from disk without the network. DisplayImage records the URL as
 * the view's latest request, blanks the view and starts a task. On the main thread the task shows
 * its bitmap only if that record still names its URL, so a later request or clearImage for the
 * same view makes an earlier result be dropped.
 */
package tv.welbevio.netweatherradarextra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads list images off the main thread through a file cache in the app's cache folder.
 */
public class ImageLoader {
    private File cacheDir;
    // The last URL asked for each view, so a recycled row shows only its own image.
    private Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();

    public ImageLoader(Context context) {
        cacheDir = context.getCacheDir();
    }

    public void DisplayImage(String url, ImageView imageView) {
        imageViews.put(imageView, url);
        // Blanking first keeps the previous picture off the view while the new one loads.
        imageView.setImageBitmap(null);
        new LoadImageTask(imageView, url).execute();
    }

    public void clearImage(ImageView imageView) {
        imageViews.remove(imageView);
        imageView.setImageBitmap(null);
    }

    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        ImageView imageView;
        String url;

        LoadImageTask(ImageView imageView, String url) {
            this.imageView = imageView;
            this.url = url;
        }

        protected Bitmap doInBackground(Void... params) {
            // The file name comes from the URL's hash code, so the same URL always reuses the same
            // cache file.
            File f = new File(cacheDir, String.valueOf(url.hashCode()));
            try {
                if (!f.exists()) {
                    InputStream is = new URL(url).openStream();
                    OutputStream os = new FileOutputStream(f);
                    Utils.CopyStream(is, os);
                    os.close();
                    is.close();
                }
                // decodeFile gives null when the file is not a decodable image, such as an error
                // page or a truncated download.
                Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
                // A broken download is not kept.
                if (bitmap == null) f.delete();
                return bitmap;
            } catch (Exception e) {
                Log.e("imageloader", e.toString());
                // A partial file is removed so the next request downloads again instead of
                // decoding the stub.
                f.delete();
                return null;
            }
        }

        protected void onPostExecute(Bitmap bitmap) {
            // The map is read here rather than when the task started, so the newest DisplayImage
            // or clearImage for the view decides.
            if (bitmap != null && url.equals(imageViews.get(imageView))) imageView.setImageBitmap(bitmap);
        }
    }
}
