// Stand-in for the outside framework's org.cny.jwf.util.Utils: the time text of chat rows and lists.
package org.cny.jwf.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static String tmsg(long time, boolean full) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		String hm = full ? " HH:mm" : "";
		String f;
		if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			f = "HH:mm";
		} else {
			now.add(Calendar.DAY_OF_YEAR, -1);
			if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
				f = "'昨天'" + hm;
			} else if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
				f = "MM-dd" + hm;
			} else {
				f = "yyyy-MM-dd" + hm;
			}
		}
		return new SimpleDateFormat(f, Locale.CHINA).format(new Date(time));
	}
}
