/*
 * Fetches bitmaps by address on three worker threads, keeps each decoded bitmap in an in-memory
 * map keyed by address, and posts it to the main looper for its view. DisplayImage records the
 * view's latest address first, and the posted step compares against that record before setting the
 * bitmap. A cache hit is set at once on the calling thread.
 */
package com.pelsaro.imageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by address off the UI thread, keeps them in memory, and shows them in their views
 * on the UI thread. A view that was given another address meanwhile keeps the newer one.
 */
public class ImageLoader
{
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Weak keys let views that nothing else references drop out; the value is the address the view
     * last asked for.
     */
    private final Map<ImageView, String> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler;

    public ImageLoader(Context context)
    {
        handler = new Handler(context.getMainLooper());
    }

    public void DisplayImage(final String url, final ImageView imageView)
    {
        requests.put(imageView, url);

        Bitmap cached = cache.get(url);
        if(cached != null)
        {
            imageView.setImageBitmap(cached);
            return;
        }

        imageView.setImageDrawable(null);
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final Bitmap bitmap = load(url);
                // Failures are not cached, so the next DisplayImage for that address tries the
                // download again.
                if(bitmap == null)
                    return;

                cache.put(url, bitmap);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // E.g. a view asks for A, then B: when A finishes, the map holds B, so A
                        // is cached but not shown.
                        if(url.equals(requests.get(imageView)))
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap load(String url)
    {
        try(InputStream in = new URL(url).openStream())
        {
            return BitmapFactory.decodeStream(in);
        }
        catch(Exception e)
        {
            Log.e("ImageLoader", "Load image " + url + " failed", e);
            return null;
        }
    }
}
