/*
 * Converts dp values to pixels using the screen density.
 */
package com.dalnonor.wish.util;

import android.content.Context;

public class DisplayUtil {

	/**
	 * Converts density-independent pixels to pixels, rounded to the nearest whole pixel.
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds: at density 1.5, 3 dp gives 4.5 + 0.5, so 5 px.
		return (int) (dipValue * scale + 0.5f);
	}
}
