// Stand-in for Volley's ImageRequest: decodes a Bitmap fitted inside maxWidth x maxHeight.
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.IOException;

public class ImageRequest extends Request<Bitmap> {
    private final int maxWidth;
    private final int maxHeight;
    private final Bitmap.Config config;

    public ImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
            Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        // scaleType is unused here; Volley's ImageRequest uses it to pick the target size.
        super(Method.GET, url, null, null, listener, errorListener);
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.config = decodeConfig;
    }

    @Override
    protected Bitmap parse(NetworkResponse response) throws IOException {
        byte[] data = response.data;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        float fit = 1f;
        // Both limits must be positive to shrink the image here; Volley also scales when only one
        // of them is non-zero, keeping the aspect ratio.
        if (maxWidth > 0 && maxHeight > 0 && width > 0 && height > 0) {
            fit = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        }
        int sample = 1;
        while (1f / (sample * 2) >= fit) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new IOException("Undecodable image");
        }
        if (fit < 1f) {
            int w = Math.max(1, Math.round(width * fit));
            int h = Math.max(1, Math.round(height * fit));
            if (bitmap.getWidth() > w || bitmap.getHeight() > h) bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        return bitmap;
    }
}
