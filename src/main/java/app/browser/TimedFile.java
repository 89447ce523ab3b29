package app.browser;

import java.io.File;

public final class TimedFile implements Comparable {
	public long timestampUs; public File file;

	/**
	 * Sorts newest first: a larger timestampUs comes before a smaller one.
	 */
	public final int compareTo(Object obj) {
		long o = ((TimedFile)obj).timestampUs;
		if (timestampUs > o) return -1;
		else if (timestampUs == o) return 0;
		else return 1;
	}
}
