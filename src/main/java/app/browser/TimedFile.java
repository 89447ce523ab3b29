package app.browser;

import java.io.File;

public final class TimedFile implements Comparable {
	public long lastModified; public File file;

	/**
	 * Sorts newest first: a larger lastModified comes before a smaller one.
	 */
	public final int compareTo(Object obj) {
		long o = ((TimedFile)obj).lastModified;
		if (lastModified > o) return -1;
		else if (lastModified == o) return 0;
		else return 1;
	}
}
