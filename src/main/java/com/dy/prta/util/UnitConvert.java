package com.dy.prta.util;

import android.content.Context;

/**
 * Unit conversions for view sizes.
 */
public class UnitConvert {

	/** dp to pixels on this screen, rounded. */
	public static int dp(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
