// Stand-in for the sound card, for machines that have none; not part of the program.
// A Java Sound mixer provider whose one mixer offers a 16-bit PCM SourceDataLine that takes bytes
// at the real-time rate of its format and, when the system property stubs.audio.out names a file,
// appends every byte written to that file.

import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device: provides {@link StubMixer}.
 */
public class StubMixerProvider extends MixerProvider
{
	static final javax.sound.sampled.Mixer.Info INFO =
		new javax.sound.sampled.Mixer.Info("Stub sound device", "stubs", "Stand-in sound output", "1.0") {};

	static final StubMixer MIXER = new StubMixer();

	public javax.sound.sampled.Mixer.Info[] getMixerInfo()
	{
		return new javax.sound.sampled.Mixer.Info[] { INFO };
	}

	public javax.sound.sampled.Mixer getMixer(javax.sound.sampled.Mixer.Info info)
	{
		if (info == null || info == INFO) return MIXER;
		throw new IllegalArgumentException("Not a stub mixer: " + info);
	}

	/** The mixer: any number of source lines, 16-bit signed PCM, any rate and channel count. */
	static class StubMixer implements javax.sound.sampled.Mixer
	{
		static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class,
			new AudioFormat[] {
				new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
					AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false) },
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

		public Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE_INFO }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info)
		{
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }

		public Line getLine(Line.Info info) throws LineUnavailableException
		{
			if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
			AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
			if (info instanceof DataLine.Info)
				for (AudioFormat f : ((DataLine.Info) info).getFormats())
					if (f.getSampleRate() > 0 && f.getChannels() > 0) format = f;
			return new StubLine(format);
		}

		public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
		public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(javax.sound.sampled.Mixer.class); }
		/**
		 * Opening and closing the mixer do nothing here, and isOpen always answers true; a Java
		 * Sound mixer reports false until it is opened.
		 */
		public void open() {}
		public void close() {}
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}

	/**
	 * The line: a write returns once the line's buffer has room again, as if a sound card were
	 * playing the queued bytes in real time; written bytes go to the file in stubs.audio.out.
	 */
	static class StubLine implements SourceDataLine
	{
		private AudioFormat mFormat;
		private int mBufferSize;
		private boolean mOpen = false;
		private boolean mRunning = false;
		private long mWritten = 0;     // frames written
		private long mEndNanos = 0;    // when the queued frames have been played

		StubLine(AudioFormat format)
		{
			mFormat = format;
			mBufferSize = bytesFor(0.1);
		}

		private int bytesFor(double seconds)
		{
			return (int) (seconds * mFormat.getFrameRate()) * mFormat.getFrameSize();
		}

		private double nanosPerByte()
		{
			return 1e9 / (mFormat.getFrameRate() * mFormat.getFrameSize());
		}

		/** Bytes still waiting to be played. */
		private synchronized int queued()
		{
			long left = mEndNanos - System.nanoTime();
			return left <= 0 ? 0 : (int) Math.min(mBufferSize, left / nanosPerByte());
		}

		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException
		{
			mFormat = format;
			mBufferSize = bufferSize > 0 ? bufferSize - bufferSize % format.getFrameSize() : bytesFor(0.1);
			mOpen = true;
		}
		public void open(AudioFormat format) throws LineUnavailableException { open(format, 0); }
		public void open() throws LineUnavailableException { open(mFormat, mBufferSize); }
		public void close() { mOpen = false; mRunning = false; }
		public boolean isOpen() { return mOpen; }

		/**
		 * Bytes are taken and paced even when the line is closed or stopped; a Java Sound line
		 * plays nothing until start is called.
		 */
		public int write(byte[] b, int off, int len)
		{
			len -= len % mFormat.getFrameSize();
			String path = System.getProperty("stubs.audio.out");
			if (path != null)
			{
				try (FileOutputStream out = new FileOutputStream(path, true)) {
					out.write(b, off, len);
				} catch (IOException e) {
					System.out.println("Stub line: cannot write " + path + ": " + e);
				}
			}
			long wakeUp;
			synchronized (this)
			{
				long now = System.nanoTime();
				if (mEndNanos < now) mEndNanos = now;
				mEndNanos += (long) (len * nanosPerByte());
				mWritten += len / mFormat.getFrameSize();
				wakeUp = mEndNanos - (long) (mBufferSize * nanosPerByte());
			}
			sleepUntil(wakeUp);
			return len;
		}

		private static void sleepUntil(long nanos)
		{
			long left;
			while ((left = nanos - System.nanoTime()) > 0)
			{
				try {
					Thread.sleep(left / 1000000, (int) (left % 1000000));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		public void drain() { sleepUntil(mEndNanos); }
		public synchronized void flush() { mEndNanos = System.nanoTime(); }
		public void start() { mRunning = true; }
		public void stop() { mRunning = false; }
		public boolean isRunning() { return mRunning; }
		public boolean isActive() { return mRunning && queued() > 0; }
		public AudioFormat getFormat() { return mFormat; }
		public int getBufferSize() { return mBufferSize; }
		public int available() { return mBufferSize - queued(); }
		public int getFramePosition() { return (int) getLongFramePosition(); }
		public long getLongFramePosition() { return mWritten - queued() / mFormat.getFrameSize(); }
		public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / mFormat.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, mFormat); }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		/**
		 * Listeners are dropped, so no OPEN, START, STOP or CLOSE events ever arrive, unlike a
		 * Java Sound line, which sends them.
		 */
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}
}
