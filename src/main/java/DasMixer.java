/*
 * Mixes sound in real time: a daemon thread sleeps on this object's monitor until the composition
 * or the single-file player is active, fills one stereo float block under the lock, then converts
 * and writes it to the line outside the lock. Every method that changes playback state is
 * synchronized and, when it starts sound, wakes the thread with notifyAll. The composition is read
 * from mPos at rate mRate, straight at rate 1 on a whole frame and through windowed sinc
 * otherwise. render pulls blocks through the same mixing and effects from a snapshot of the
 * sounds, on the caller's thread.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Sanntidsmotoren: én utgang (44100 Hz, 16 bit, stereo) som en daemon-tråd skriver blokker til
 * mens noe spiller: komposisjonens lyder (SoundObject) fra spilleposisjonen, lest med
 * avspillingshastigheten (windowed sinc), gjennom romklangen når den er slått på og med
 * hovedvolumet; pluss enkeltfilspilleren som editorens Play bruker.
 */
public class DasMixer implements Runnable
{
	static final int SRATE = 44100;
	/**
	 * Frames per block; one stereo 16-bit block is BLOCK * 4 bytes.
	 */
	static final int BLOCK = 1024;
	/**
	 * Zero crossings of the sinc kernel on each side of the read position, before it is widened
	 * for rates above 1.
	 */
	static final int SINC_WIDTH = 8;

	public static DasMixer uberThis = null;
	public FreeVerb freeVerb = null;

	private SourceDataLine mLine = null;
	private LinkedList mSoundObjects = new LinkedList();

	// Komposisjonen
	private boolean mPlaying = false;
	/**
	 * Output frames at SRATE; fractional whenever the rate is not 1.
	 */
	private double mPos = 0.0; // rammer i komposisjonen
	private float mVolume = 1.0f;
	private double mRate = 1.0;

	// Enkeltfilspilleren
	private short[] mSfData = null;
	private float mSfSrate = SRATE;
	private double mSfPos = 0.0;
	private boolean mSfPlaying = false;
	private boolean mSfPaused = false;

	public DasMixer()
	{
		uberThis = this;
		AudioFormat format = new AudioFormat(SRATE, 16, 2, true, false);
		try {
			mLine = AudioSystem.getSourceDataLine(format);
			// Line buffer of 1024 * 4 * 4 = 16384 bytes, four blocks.
			mLine.open(format, BLOCK * 4 * 4);
			mLine.start();
		} catch (Exception e) {
			mLine = null;
			// Without a line the thread still runs and sleeps one block's time per block, so
			// positions advance at about real-time speed.
			Warning.print("No sound output (" + e.getMessage() + "). Nothing will be heard.");
		}
		Thread t = new Thread(this, "DasMixer");
		t.setDaemon(true);
		t.start();
	}

	public void run()
	{
		float[][] buf = new float[2][BLOCK];
		byte[] bytes = new byte[BLOCK * 4];
		while (true)
		{
			synchronized (this)
			{
				// The loop re-checks the flags after each wakeup; it waits while neither the
				// composition plays nor the single-file player plays unpaused.
				while (!mPlaying && !(mSfPlaying && !mSfPaused))
				{
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				computeBlock(buf);
			}
			// Conversion and write happen outside the lock, because write can block until the line
			// has room and would otherwise hold up every control call.
			toBytes(buf, BLOCK, bytes, true);
			if (mLine != null) mLine.write(bytes, 0, bytes.length);
			else
			{
				try {
					// 1024 * 1000 / 44100 gives 23 ms in integer arithmetic.
					Thread.sleep(BLOCK * 1000L / SRATE);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void computeBlock(float[][] buf)
	{
		java.util.Arrays.fill(buf[0], 0f);
		java.util.Arrays.fill(buf[1], 0f);
		if (mPlaying)
		{
			readComposition(buf, BLOCK);
			effects(buf, BLOCK, freeVerb);
		}
		if (mSfPlaying && !mSfPaused)
		{
			// Source samples per output frame: a 22050 Hz file gives 0.5, so each source sample
			// spans two output frames.
			double step = mSfSrate / SRATE;
			for (int i = 0; i < BLOCK && mSfPlaying; i++)
			{
				int k = (int) mSfPos;
				// Playback ends by itself once the position passes the last sample.
				if (k >= mSfData.length)
				{
					mSfPlaying = false;
					break;
				}
				// The neighbour index is clamped so that interpolation at the last sample stays
				// inside the array.
				int k1 = Math.min(k + 1, mSfData.length - 1);
				float x = (float) (mSfData[k] + (mSfPos - k) * (mSfData[k1] - mSfData[k]));
				// The single channel goes to both sides, added on top of the composition.
				buf[0][i] += x;
				buf[1][i] += x;
				mSfPos += step;
			}
		}
	}

	/** Romklang og hovedvolum, likt for avspilling og render. */
	private void effects(float[][] buf, int n, FreeVerb verb)
	{
		if (verb != null) verb.compute(n, buf, buf);
		for (int i = 0; i < n; i++)
		{
			buf[0][i] *= mVolume;
			buf[1][i] *= mVolume;
		}
	}

	private static void mixSounds(LinkedList sounds, float[][] buf, long frame0, int n)
	{
		for (int i = 0; i < sounds.size(); i++)
			((SoundObject) sounds.get(i)).mix(buf, frame0, n);
	}

	/**
	 * Leser n rammer av komposisjonen fra mPos med hastigheten mRate: windowed sinc fra
	 * SincTableHolder, med grensefrekvensen senket når hastigheten er over 1.
	 */
	private void readComposition(float[][] out, int n)
	{
		// A rate of zero or below gives silence and leaves mPos unchanged.
		if (mRate <= 0.0) return;
		// At rate 1 on a whole frame the sounds are mixed straight into the output, with no
		// resampling.
		if (mRate == 1.0 && mPos == Math.floor(mPos))
		{
			mixSounds(mSoundObjects, out, (long) mPos, n);
			mPos += n;
			return;
		}
		// For rate 2, f is 0.5 and half is ceil(8 / 0.5) = 16 frames, so the kernel is twice as
		// wide with half the cutoff.
		double f = Math.min(1.0, 1.0 / mRate);
		int half = (int) Math.ceil(SINC_WIDTH / f);
		long first = (long) Math.floor(mPos) - half;
		// Source window from floor(mPos) - half through the last read position plus half: for mPos
		// 100.5, rate 2 and n 1024, first is 84 and len is 2146 + 16 + 2 - 84 = 2080.
		int len = (int) ((long) Math.floor(mPos + (n - 1) * mRate) + half + 2 - first);
		float[][] src = new float[2][len];
		mixSounds(mSoundObjects, src, first, len);
		float[] table = SincTableHolder.getTable(SINC_WIDTH);
		int end = SINC_WIDTH * SincTableHolder.SRC_SINC_DENSITY;
		for (int i = 0; i < n; i++)
		{
			double x = mPos + i * mRate;
			float l = 0, r = 0;
			for (long k = (long) Math.ceil(x - half); k <= (long) Math.floor(x + half); k++)
			{
				double d = Math.abs(x - k) * f * SincTableHolder.SRC_SINC_DENSITY;
				int idx = (int) d;
				// Taps past the end of the table carry no weight and are skipped.
				if (idx >= end) continue;
				// Interpolates linearly between table entries; multiplying by f keeps the overall
				// gain when the cutoff is lowered.
				float w = (float) (f * (table[idx] + (d - idx) * (table[idx + 1] - table[idx])));
				l += w * src[0][(int) (k - first)];
				r += w * src[1][(int) (k - first)];
			}
			out[0][i] = l;
			out[1][i] = r;
		}
		mPos += n * mRate;
	}

	private static int toBytes(float[][] buf, int n, byte[] bytes, boolean stereo)
	{
		int p = 0;
		for (int i = 0; i < n; i++)
		{
			for (int c = 0; c < (stereo ? 2 : 1); c++)
			{
				float x = stereo ? buf[c][i] : (buf[0][i] + buf[1][i]) / 2;
				// Rounded and clamped to the signed 16-bit range, so a sum of 40000 is written as
				// 32767.
				int v = Math.max(-32768, Math.min(32767, Math.round(x)));
				// Low byte first, matching the little-endian format of the line and the render
				// output.
				bytes[p++] = (byte) v;
				bytes[p++] = (byte) (v >> 8);
			}
		}
		return p;
	}

	/* Komposisjonen */

	/** startFrame er i lydens egen samplerate. */
	public synchronized void requestTo_add(SoundObject soundObject, int startFrame)
	{
		soundObject.setStartFrame(startFrame);
		mSoundObjects.add(soundObject);
	}

	public synchronized void requestTo_remove(SoundObject soundObject)
	{
		mSoundObjects.remove(soundObject);
	}

	public synchronized void startPlaying(double seconds)
	{
		// Rounded to a whole frame so that rate 1 takes the fast path: 1.5 s gives frame 66150.
		mPos = Math.round(seconds * SRATE);
		// Clears the reverb so no tail from the last playback leaks into this one.
		if (freeVerb != null) freeVerb.reset();
		mPlaying = true;
		notifyAll();
	}

	public synchronized void pausePlaying()
	{
		// Only clears the flag; the position stays, and the thread finishes its current block
		// before waiting.
		mPlaying = false;
	}

	public synchronized void resumePlaying()
	{
		mPlaying = true;
		notifyAll();
	}

	public synchronized void stopPlaying()
	{
		mPlaying = false;
	}

	public synchronized boolean isPlaying()
	{
		return mPlaying;
	}

	public synchronized double getPlayTime()
	{
		return mPos / SRATE;
	}

	public synchronized void setVolume(float gain)
	{
		mVolume = gain;
	}

	public synchronized void setRate(double rate)
	{
		mRate = rate;
	}

	public synchronized void enableFreeVerb()
	{
		// Created once and kept.
		if (freeVerb == null) freeVerb = new FreeVerb(SRATE);
	}

	/**
	 * Skriver komposisjonen fra 0 til endSeconds til en 16-bits WAV-fil på 44100 Hz, med samme
	 * kjede som avspillingen (volum, romklang om den er på), hastighet 1; mono er snittet av
	 * venstre og høyre.
	 */
	public void render(File wav, double endSeconds, final boolean stereo) throws IOException
	{
		final LinkedList sounds;
		final FreeVerb verb;
		synchronized (this)
		{
			// Copies the sound list so the render can run without the lock; the reverb is a fresh
			// one with the same wet value, so the live reverb's state is untouched.
			sounds = new LinkedList(mSoundObjects);
			verb = (freeVerb == null) ? null : new FreeVerb(SRATE);
			if (verb != null) verb.setWet(freeVerb.getWet());
		}
		// For 2.5 s this is 110250 frames.
		final long total = (long) Math.ceil(endSeconds * SRATE);
		InputStream in = new InputStream() {
			float[][] buf = new float[2][BLOCK];
			byte[] bytes = new byte[BLOCK * 4];
			long frame = 0;
			int p = 0, len = 0;

			public int read(byte[] b, int off, int n)
			{
				if (p == len)
				{
					if (frame >= total) return -1;
					// The last block is shorter: with 110250 frames, the final block holds 110250
					// - 107 * 1024 = 682 frames.
					int m = (int) Math.min(BLOCK, total - frame);
					java.util.Arrays.fill(buf[0], 0f);
					java.util.Arrays.fill(buf[1], 0f);
					mixSounds(sounds, buf, frame, m);
					effects(buf, m, verb);
					len = toBytes(buf, m, bytes, stereo);
					p = 0;
					frame += m;
				}
				// A read may return fewer bytes than asked; it never reaches past the current
				// block.
				int k = Math.min(n, len - p);
				System.arraycopy(bytes, p, b, off, k);
				p += k;
				return k;
			}

			public int read()
			{
				byte[] one = new byte[1];
				// The single byte is returned unsigned, 0 to 255, as InputStream requires.
				return (read(one, 0, 1) < 0) ? -1 : one[0] & 0xff;
			}
		};
		AudioFormat format = new AudioFormat(SRATE, 16, stereo ? 2 : 1, true, false);
		AudioSystem.write(new AudioInputStream(in, format, total), AudioFileFormat.Type.WAVE, wav);
	}

	/* Enkeltfilspilleren (editorens Play) */

	public synchronized void addSingleFilePlayer(MyAudioFileBuffer buffer, int ch)
	{
		// Plays one channel of the buffer only, always from its start.
		mSfData = buffer.getChannelData(ch);
		mSfSrate = buffer.mSrate;
		mSfPos = 0.0;
		mSfPlaying = true;
		mSfPaused = false;
		notifyAll();
	}

	public synchronized void pauseSingleFilePlayer()
	{
		mSfPaused = true;
	}

	public synchronized void resumeSingleFilePlayer()
	{
		mSfPaused = false;
		notifyAll();
	}

	public synchronized void stopSingleFilePlayer()
	{
		mSfPlaying = false;
		mSfPaused = false;
	}

	public synchronized boolean isSingleFilePlayerPlaying()
	{
		return mSfPlaying;
	}

	/** Sekunder spilt av lyden. */
	public synchronized double getSingleFilePlayerTime()
	{
		// Divides by the source rate, because mSfPos counts source samples.
		return mSfPos / mSfSrate;
	}
}
// END class DasMixer
