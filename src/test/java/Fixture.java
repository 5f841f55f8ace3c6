import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Shared test set-up: one Prefs with its bundles, the engine and the sound loader, made once per JVM
 * the way DSP2.main makes them, and the stand-in device's recording of what was played.
 */
class Fixture
{
	private static Prefs mPrefs = null;

	/**
	 * Synchronized so that tests on different threads still get the one shared Prefs, set up only
	 * once.
	 */
	static synchronized Prefs prefs()
	{
		if (mPrefs == null)
		{
			mPrefs = new Prefs();
			DSP2.settSpraak(mPrefs);
			new DasMixer();
			new SoundHolder();
		}
		return mPrefs;
	}

	/** Points the stand-in line's recording at a new temp file. */
	static File opptak() throws IOException
	{
		File f = File.createTempFile("opptak", ".pcm");
		f.deleteOnExit();
		System.setProperty("stubs.audio.out", f.getPath());
		return f;
	}

	/** The recording as interleaved 16-bit samples (left, right, ...). */
	static short[] lesOpptak(File f) throws IOException
	{
		byte[] b = Files.readAllBytes(f.toPath());
		short[] s = new short[b.length / 2];
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}
}
