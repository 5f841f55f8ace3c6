import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Samples lagret i en midlertidig fil (i Prefs.getTempDir() når den er satt), slettet når
 * programmet avslutter. Feil meldes gjennom Warning.
 */
public class TempFile
{
	private File mFil = null;

	private TempFile(File fil)
	{
		mFil = fil;
	}

	public static TempFile createAndHandleExceptions(String prefix, String suffix)
	{
		// A null folder makes File.createTempFile use the system's default temporary folder.
		File mappe = (Prefs.uberThis != null) ? Prefs.uberThis.getTempDir() : null;
		try {
			File fil = File.createTempFile(prefix, suffix, mappe);
			fil.deleteOnExit();
			return new TempFile(fil);
		} catch (IOException ioe) {
			Warning.print("Could not create temporary file", ioe);
			// Returns an object without a file. Later writes only warn, and reads warn and give an
			// empty array.
			return new TempFile(null);
		}
	}

	/** Erstatter innholdet i filen med s. */
	public void writeShorts(short[] s)
	{
		try {
			if (mFil == null) throw new IOException("No temporary file");
			DataOutputStream ut = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(mFil)));
			// writeShort stores each sample as two bytes, high byte first, which matches
			// readShort.
			for (int i = 0; i < s.length; i++) ut.writeShort(s[i]);
			ut.close();
		} catch (IOException ioe) {
			Warning.print("Could not write temporary file", ioe);
		}
	}

	/** Leser alle samples i filen, eller ingen ved feil. */
	public short[] readShorts()
	{
		try {
			if (mFil == null) throw new IOException("No temporary file");
			// The sample count comes from the file length. An odd trailing byte is ignored.
			short[] s = new short[(int) (mFil.length() / 2)];
			DataInputStream inn = new DataInputStream(
				new BufferedInputStream(new FileInputStream(mFil)));
			for (int i = 0; i < s.length; i++) s[i] = inn.readShort();
			inn.close();
			return s;
		} catch (IOException ioe) {
			Warning.print("Could not read temporary file", ioe);
			return new short[0];
		}
	}
}
