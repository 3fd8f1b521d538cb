package dev.frameback.export;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** Runs FFmpeg and other external programs without letting one hang forever. */
final class Proc
{
	private Proc() {}

	/** A finished (or killed) process and whatever it printed. */
	record Result(int exit, String out) {}

	/** Runs a process, merging its output, with a deadline in seconds. */
	static Result run(ProcessBuilder pb, long seconds, String what) throws IOException
	{
		// Merging stderr into stdout lets one reader thread drain both, so neither pipe can fill
		// up and stall the process.
		Process p = pb.redirectErrorStream(true).start();
		// Drain the output on its own thread: a full pipe would block the process.
		StringBuilder out = new StringBuilder();
		Thread reader = new Thread(() ->
		{
			try (InputStream in = p.getInputStream())
			{
				String s = new String(in.readAllBytes());
				synchronized (out) { out.append(s); }
			}
			catch (IOException ignored) {}
		}, "Frameback-ffmpeg-out");
		// A daemon reader cannot keep the JVM alive if the pipe never closes.
		reader.setDaemon(true);
		reader.start();

		return new Result(waitFor(p, seconds, what), joinOutput(reader, out));
	}

	/** Waits for a process, killing it if it stalls past its deadline. */
	static int waitFor(Process p, long seconds, String what) throws IOException
	{
		try
		{
			if (!p.waitFor(seconds, TimeUnit.SECONDS))
			{
				p.destroyForcibly();
				throw new IOException(what + " took longer than " + seconds + " s, so ffmpeg was stopped");
			}
			return p.exitValue();
		}
		catch (InterruptedException e)
		{
			p.destroyForcibly();
			// Restores the interrupt flag so callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new IOException(what + " was interrupted", e);
		}
	}

	/**
	 * Export deadline for a clip: ten times its playing time, but at least two minutes.
	 */
	static long limitFor(double videoSeconds)
	{
		// For example, a 5 s clip gets max(120, 50) = 120 s and a 30.2 s clip gets 302 s.
		return Math.max(120, (long) Math.ceil(videoSeconds * 10));
	}

	private static String joinOutput(Thread reader, StringBuilder out)
	{
		// The join is capped at 2 s, so the returned text may be cut short if the reader hasn't
		// finished.
		try { reader.join(2000); }
		catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
		synchronized (out) { return out.toString(); }
	}
}
