package app.browser;

import android.graphics.SurfaceTexture;
import android.net.Uri;

/**
 * A holder with no logic. Transcoding reads durationUs and height from it.
 */
public final class VideoInfo {
	public Uri uri;
	public float frameRate;
	public long durationUs;
	public int bitrate;
	public int width;
	public int height;
	public int rotationDegrees;
	public float aspect;
	public int sampleRate;
	public int channelCount;
	public long audioStartUs;
	public int trackIndex;
	public SurfaceTexture surfaceTexture;
}
