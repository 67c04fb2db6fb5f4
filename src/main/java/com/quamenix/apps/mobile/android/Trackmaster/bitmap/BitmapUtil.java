/*
 * Decodes an image from a content URI string into a Bitmap, either unchanged or resized so its
 * longer side matches a target length while keeping the aspect ratio.
 */
package com.quamenix.apps.mobile.android.Trackmaster.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class BitmapUtil
{
	/**
	 * Loads the image and scales it so that its larger side equals dim.
	 */
	public static Bitmap getScaledBitmap(Context context, String photoUriPath, float dim) throws Exception, OutOfMemoryError
	{
		int w, h;
		float ratio;
		Uri photoUri = Uri.parse(photoUriPath);

		InputStream photoStream = context.getContentResolver().openInputStream(photoUri);

		Bitmap photoBitmap = BitmapFactory.decodeStream(photoStream);
		photoStream.close();

		h = photoBitmap.getHeight();
		w = photoBitmap.getWidth();
		int maxDim = h > w ? h : w;

		// For a 2000x1000 image and dim 500, ratio is 0.25 and the result is 500x250; a dim larger
		// than the longer side enlarges the image.
		ratio = dim / (float) maxDim;

		if (ratio != 1.0f)
		{
			Bitmap tmp;
			// The int casts truncate, so a width of 333 at ratio 0.3 gives 99 rather than 99.9.
			w = (int) (w * ratio);
			h = (int) (h * ratio);
			tmp = Bitmap.createScaledBitmap(photoBitmap, w, h, true);
			// The unscaled bitmap is recycled once the copy exists, so only the scaled one is
			// returned.
			photoBitmap.recycle();
			photoBitmap = null;
			return tmp;
		} else
		{
			return photoBitmap;
		}
	}

	public static Bitmap getBitmap(Context context, String photoUriPath) throws Exception, OutOfMemoryError
	{
		Uri photoUri = Uri.parse(photoUriPath);

		InputStream photoStream = context.getContentResolver().openInputStream(photoUri);

		Bitmap photoBitmap = BitmapFactory.decodeStream(photoStream);
		photoStream.close();

		return photoBitmap;
	}

}
