package com.taldario.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Bitmap helpers of _Api.
 */
public class BitmapProcessing {

	/**
	 * A new bitmap of base's size: base, with overlay drawn over it at (x, y). Neither input is
	 * changed or recycled.
	 */
	public Bitmap combineImages(Bitmap base, Bitmap overlay, int x, int y) {
		// The result is always ARGB_8888 at base's size. Any part of overlay outside it is cut
		// off.
		Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// base goes first so overlay covers it.
		canvas.drawBitmap(base, 0, 0, null);
		canvas.drawBitmap(overlay, x, y, null);
		return result;
	}
}
