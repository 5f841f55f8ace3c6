import java.io.File;
import java.util.HashMap;
import java.util.Observer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Leser lydfiler (WAV, AIFF, AU; 8, 16 eller 24 bit) gjennom javax.sound.sampled, mikset ned til
 * én kanal og omregnet til ønsket samplerate ved lineær interpolasjon. Hver fil lastes i en egen
 * tråd: addSound starter, waitForSound venter, getAudioFileInfo gir resultatet.
 */
public class SoundHolder
{
	/**
	 * Holds the most recently constructed instance.
	 */
	public static SoundHolder uberthis = null;

	private HashMap mLastere = new HashMap();

	public SoundHolder()
	{
		uberthis = this;
	}

	/** Laster én fil. */
	private static class Laster extends Thread
	{
		String mSti;
		float mSrate;
		Observer mFremdrift;
		Observer mFerdig;
		AudioFileInfo mInfo = null;
		String mFeil = null;

		Laster(String sti, float srate, Observer fremdrift, Observer ferdig)
		{
			mSti = sti;
			mSrate = srate;
			mFremdrift = fremdrift;
			mFerdig = ferdig;
			// A daemon thread, so a load still running does not keep the JVM alive.
			setDaemon(true);
		}

		public void run()
		{
			try {
				short[] s = lesMono(this);
				mInfo = new AudioFileInfo((short) 1, s.length, mSrate);
				mInfo.mSamples = new short[][] { s };
			} catch (Exception e) {
				mFeil = e.toString();
			}
			// Runs on the loader thread. Passes true only when reading threw no exception.
			if (mFerdig != null) mFerdig.update(null, Boolean.valueOf(mFeil == null));
		}
	}

	/**
	 * Starter innlastingen av filen, omregnet til srate. fremdrift får en Double 0..1 underveis
	 * og ferdig en Boolean til slutt; begge kan være null.
	 */
	public void addSound(String path, float srate, Observer fremdrift, Observer ferdig)
	{
		System.out.println("SoundHolder.addSound " + path);
		Laster l = new Laster(path, srate, fremdrift, ferdig);
		synchronized (mLastere) {
			// A second addSound for the same path replaces the map entry. The earlier thread still
			// runs to the end.
			mLastere.put(path, l);
		}
		l.start();
	}

	/** Venter til filen er lastet; false (med grunn gjennom Warning) når den ikke kunne lastes. */
	public boolean waitForSound(String path)
	{
		Laster l;
		synchronized (mLastere) {
			l = (Laster) mLastere.get(path);
		}
		if (l == null)
		{
			Warning.print("Sound file not loaded: " + path);
			return false;
		}
		try {
			l.join();
		} catch (InterruptedException ie) {
			// Restores the interrupt flag and keeps the entry, so the sound can still be waited
			// for or fetched.
			Thread.currentThread().interrupt();
			return false;
		}
		if (l.mFeil != null)
		{
			synchronized (mLastere) {
				// A failed load is forgotten, so later calls report it as not loaded.
				mLastere.remove(path);
			}
			Warning.print("Could not load sound file " + path + ":\n" + l.mFeil);
			return false;
		}
		return true;
	}

	/**
	 * Gir den lastede lyden med samplene, omregnet til srate, og glemmer den (en ny addSound
	 * leser filen på nytt). Null når den ikke er lastet.
	 */
	public AudioFileInfo getAudioFileInfo(String path, float srate)
	{
		Laster l;
		synchronized (mLastere) {
			// Removed on fetch, so a second call for the same path returns null.
			l = (Laster) mLastere.remove(path);
		}
		if (l == null || l.mInfo == null) return null;
		AudioFileInfo afi = l.mInfo;
		// The samples are already at the rate given to addSound. They are resampled again only
		// when a different rate is asked for here.
		if (afi.srate != srate)
		{
			short[] s = omregn(afi.mSamples[0], afi.srate, srate);
			afi = new AudioFileInfo((short) 1, s.length, srate);
			afi.mSamples = new short[][] { s };
		}
		return afi;
	}

	/** Leser filen som 16-bits mono i filens egen rate, og omregner til l.mSrate. */
	private static short[] lesMono(Laster l) throws Exception
	{
		AudioInputStream ais = AudioSystem.getAudioInputStream(new File(l.mSti));
		AudioFormat f = ais.getFormat();
		AudioFormat.Encoding enc = f.getEncoding();
		if (!enc.equals(AudioFormat.Encoding.PCM_SIGNED) && !enc.equals(AudioFormat.Encoding.PCM_UNSIGNED))
		{
			// For eksempel a-law, mu-law eller flyttall: la Java Sound gjøre det om til 16 bit.
			ais = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16,
				f.getChannels(), true, false), ais);
			f = ais.getFormat();
			enc = f.getEncoding();
		}
		int kanaler = f.getChannels();
		// Rounded up to whole bytes: 24 bit gives 3 and 12 bit gives 2.
		int bytes = (f.getSampleSizeInBits() + 7) / 8;
		int rammeStr = kanaler * bytes;
		boolean bigEndian = f.isBigEndian();
		boolean unsigned = enc.equals(AudioFormat.Encoding.PCM_UNSIGNED);

		byte[] b = ais.readAllBytes();
		ais.close();
		int n = b.length / rammeStr;
		short[] ut = new short[n];
		for (int i = 0; i < n; i++)
		{
			// Progress is reported once per 44100 frames of the file's own rate.
			if (l.mFremdrift != null && i % 44100 == 0)
				l.mFremdrift.update(null, Double.valueOf((double) i / n));
			int sum = 0;
			for (int k = 0; k < kanaler; k++)
			{
				// De to mest signifikante bytene i samplet gir 16 bit.
				int p = i * rammeStr + k * bytes;
				int hoy = bigEndian ? b[p] : b[p + bytes - 1];
				// Unsigned data has its sign bit flipped to make it signed. The (byte) cast then
				// sign-extends it.
				if (unsigned) hoy ^= 0x80;
				hoy = (byte) hoy;
				int lav = 0;
				// 8-bit samples have no low byte, so they end up scaled by 256. Bytes below the
				// top two, such as the lowest byte of 24-bit data, are dropped.
				if (bytes > 1) lav = (bigEndian ? b[p + 1] : b[p + bytes - 2]) & 0xff;
				sum += (hoy << 8) | lav;
			}
			// Averaged rather than summed, so the mix stays within 16 bits.
			ut[i] = (short) (sum / kanaler);
		}
		return omregn(ut, f.getSampleRate(), l.mSrate);
	}

	/** Omregner fra en samplerate til en annen ved lineær interpolasjon. */
	private static short[] omregn(short[] s, float fra, float til)
	{
		if (fra == til || s.length == 0) return s;
		// Length scales with the rate ratio: 1000 samples from 22050 to 44100 gives 2000.
		int n = (int) Math.round((double) s.length * til / fra);
		short[] ut = new short[n];
		double steg = (double) fra / til;
		for (int i = 0; i < n; i++)
		{
			double pos = i * steg;
			int j = (int) pos;
			double frac = pos - j;
			// At the last sample, j + 1 is clamped, so the final value is repeated instead of read
			// past the end.
			int a = s[Math.min(j, s.length - 1)];
			int c = s[Math.min(j + 1, s.length - 1)];
			ut[i] = (short) Math.round(a + (c - a) * frac);
		}
		return ut;
	}
}
