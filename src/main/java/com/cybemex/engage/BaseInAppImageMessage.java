/*
 * Loads an in-app message image and sizes an ImageView for it. loadImage queues a Volley request
 * on the shared queue and reports through onImageLoaded. setBitmapToView fills the view, shrinks
 * or caps its height, or hides the view when given null, which is what a failed load delivers.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.Locale;

abstract class BaseInAppImageMessage extends BaseInAppPresenter {
	protected BaseInAppImageMessage(Activity activity, InAppPayload notification, boolean foreground) {
		super(activity, notification, foreground);
	}

	/**
	 * Gets either a non-null bitmap with error false, or null with error true; loadImage passes no
	 * other pair.
	 */
	protected abstract void onImageLoaded(Bitmap bitmap, boolean error);

	/**
	 * The bitmap is decoded to fit inside the screen size (CENTER_INSIDE) in ARGB_4444, which uses
	 * half the bytes per pixel of ARGB_8888.
	 */
	protected final void loadImage(final String imageUrl) {
		ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener() {
			@Override
			public final void onResponse(Object result) {
				Bitmap response = (Bitmap) result;
				if (response != null) {
					BaseInAppImageMessage.this.onImageLoaded(response, false);
					return;
				}
				BaseInAppImageMessage.this.onImageLoaded(null, true);
			}
		}, EngageUtil.getScreenWidth(getActivity()),
				EngageUtil.getScreenHeight(getActivity()), ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_4444,
				new Response.ErrorListener() {
					@Override
					public final void onErrorResponse(VolleyError error) {
						String.format(Locale.US, "Error loading image URL=%s", new Object[]{imageUrl});
						Log.w("ENGAGE-BaseInAppImg", "Error loading in app notification image");
						BaseInAppImageMessage.this.onImageLoaded(null, true);
					}
				});
		ApiHelper.getInstance(getActivity()).getRequestQueue().add(imageRequest);
	}

	protected final void setBitmapToView(Bitmap bitmap, ImageView imageView) {
		if (bitmap != null) {

			// A MATCH_PARENT or WRAP_CONTENT height is negative, so this test fails for such a
			// view and it falls to the next branch instead.
			if (bitmap.getHeight() < imageView.getLayoutParams().height) {
				String.format(Locale.US, "Setting image height to bitmap Height=%d", new Object[]{Integer.valueOf(bitmap.getHeight())});
				imageView.getLayoutParams().height = bitmap.getHeight();
			} else if (getNotification().content.notificationType != EngageConstants.InAppType.FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE) {
				int maxHeight = bitmap.getHeight();

				// Cap the image at a share of the screen height, larger on tablets
				maxHeight = (int) (EngageUtil.getScreenHeight(getActivity()) * (EngageUtil.isTablet() ? 0.6F : 0.45F));

				// Example: a 1920 px phone screen gives a cap of 864; a 1200 px bitmap sets the
				// view to 864, and a 700 px one changes nothing.
				if (bitmap.getHeight() > maxHeight) {
					String.format(Locale.US, "Setting image height to MaxHeight=%s", new Object[]{Integer.valueOf(maxHeight)});
					imageView.getLayoutParams().height = maxHeight;
				}
			}

			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}
}
