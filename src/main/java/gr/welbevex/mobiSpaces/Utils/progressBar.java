package gr.welbevex.mobiSpaces.Utils;

/**
 * One-line text progress bar, redrawn in place with a carriage return. It redraws only when the
 * percentage changes, so long loops can call it on every step.
 */
public class progressBar {
	
	private static final int width = 50;
	private int last = -1;
	
	public void progress(long current, long max) {
		int percent = (max <= 0) ? 100 : (int) Math.min(100, (current + 1) * 100 / max);
		if (percent == last)
			return;
		last = percent;
		int done = percent * width / 100;
		StringBuilder sb = new StringBuilder("\r[");
		for (int i = 0; i < width; i++)
			sb.append(i < done ? '=' : ' ');
		sb.append("] ").append(percent).append('%');
		if (percent == 100)
			sb.append('\n');
		System.out.print(sb);
	}
}
