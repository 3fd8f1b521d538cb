package dev.frameback.export;

import java.io.IOException;
import java.nio.file.Path;

/** Turns a sequence of frames into an encoded file, one frame at a time.
	{@link #start} once, {@link #frame} per still, then either
	{@link #finish} or {@link #cancel}. */
public interface Encoder {

	/** Opens {@code output} for {@code width}x{@code height} frames at {@code fps}. */
	void start(Path output, int width, int height, int fps, double durationSeconds) throws IOException;

	/** Hands over one frame of pixels. */
	void frame(byte[] rgba) throws IOException;

	/** Closes out the file. */
	void finish() throws IOException;

	/** Abandons the export. */
	void cancel();

	/** A description of the encoder this is actually using. */
	String describe();
}
