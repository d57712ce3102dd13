package gr.welbevex.mobiSpaces.Utils;

import java.text.DecimalFormat;

/**
 * Formatting helpers for sizes, durations and coloured console text.
 */
public class Common {
	
	private static final String[] units = {"B", "KB", "MB", "GB", "TB"};
	
	/**
	 * Scales by 1024 up to TB, e.g. 1536 gives "1.5 KB"; a negative (unknown) size is kept in bytes.
	 */
	public static String bytes2human(long bytes) {
		double v = bytes;
		int u = 0;
		while (v >= 1024 && u < units.length - 1) {
			v /= 1024;
			u++;
		}
		return new DecimalFormat("#.##").format(v) + " " + units[u];
	}
	
	/**
	 * Splits a duration into its largest units, e.g. 3723004 gives "1h 2m 3s 4ms".
	 */
	public static String millis2human(long millis) {
		long h = millis / 3600000;
		long m = (millis / 60000) % 60;
		long s = (millis / 1000) % 60;
		long ms = millis % 1000;
		String r = "";
		if (h > 0)
			r += h + "h ";
		if (h > 0 || m > 0)
			r += m + "m ";
		if (h > 0 || m > 0 || s > 0)
			r += s + "s ";
		return r + ms + "ms";
	}
	
	/**
	 * Wraps the text in the ANSI escape code and a reset, so the colour does not run on.
	 */
	public static String toANSI(String code, String text) {
		return code + text + "\u001b[0m";
	}
}
