import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * Job 4: a sound file imported as a LydBasis through Lyd.setSample (SoundHolder, AudioFileInfo,
 * MyAudioFileBuffer): samples and duration, stereo mixed down, another rate converted, and an
 * unreadable file refused.
 */
public class LydSampleTest
{
	/** Writes little-endian signed PCM as a WAV file. */
	private static File wav(byte[] pcm, float srate, int bits, int channels) throws Exception
	{
		// Signed, little-endian PCM, matching the byte order the loops below write.
		AudioFormat f = new AudioFormat(srate, bits, channels, true, false);
		File fil = File.createTempFile("lyd", ".wav");
		fil.deleteOnExit();
		// The frame count is bytes over frame size, e.g. 8820 / 2 = 4410 for the mono case.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f,
			pcm.length / f.getFrameSize()), AudioFileFormat.Type.WAVE, fil);
		return fil;
	}

	private static LydBasis importer(File fil)
	{
		LydBasis lyd = new LydBasis(null, null, Fixture.prefs());
		assertTrue(lyd.setSample(fil.getPath()));
		return lyd;
	}

	@Test
	public void importerWav() throws Exception
	{
		// Mono 16 bit at the sound's own rate: the samples come back unchanged; (N-1)/rate s maps back to N.
		short[] s = new short[4410];
		byte[] b = new byte[s.length * 2];
		for (int i = 0; i < s.length; i++)
		{
			s[i] = (short) (i * 7 - 15000);
			b[2 * i] = (byte) s[i];
			b[2 * i + 1] = (byte) (s[i] >> 8);
		}
		LydBasis lyd = importer(wav(b, 44100f, 16, 1));
		assertEquals(4410, lyd.getNSamples());
		// Duration is (N-1)/rate: 4409 / 44100 ≈ 0.09998 s.
		assertEquals(4409 / 44100.0, lyd.getVarighet(), 1e-6);
		assertArrayEquals(s, lyd.getSamples());

		// Stereo 16 bit: left 1000 and right 3000 mix down to 2000.
		b = new byte[1000 * 4];
		for (int i = 0; i < 1000; i++)
		{
			b[4 * i] = (byte) 1000; b[4 * i + 1] = (byte) (1000 >> 8);
			b[4 * i + 2] = (byte) 3000; b[4 * i + 3] = (byte) (3000 >> 8);
		}
		lyd = importer(wav(b, 44100f, 16, 2));
		assertEquals(1000, lyd.getNSamples());
		// (1000 + 3000) / 2 = 2000.
		assertEquals(2000, lyd.getSamples()[500]);

		// Mono 24 bit at 22050 Hz: twice the frames at 44100, same duration, values interpolated.
		b = new byte[2205 * 3];
		for (int i = 0; i < 2205; i++)
		{
			// Shifted up 8 bits so that the top 16 bits of the 24-bit sample hold i * 10.
			int v = (i * 10) << 8;
			b[3 * i] = (byte) v; b[3 * i + 1] = (byte) (v >> 8); b[3 * i + 2] = (byte) (v >> 16);
		}
		lyd = importer(wav(b, 22050f, 24, 1));
		assertEquals(4410, lyd.getNSamples());
		assertEquals(4409 / 44100.0, lyd.getVarighet(), 1e-6);
		short[] ut = lyd.getSamples();
		// 2205 frames at 22050 Hz become 4410 at 44100 Hz. Output 200 is input 100 = 1000, and
		// output 201 lies halfway to 1010, giving 1005.
		assertEquals(1000, ut[200]);
		assertEquals(1005, ut[201]);
	}

	@Test
	public void uleseligFilGirFalse() throws Exception
	{
		File fil = File.createTempFile("ikkelyd", ".wav");
		fil.deleteOnExit();
		// Plain text that no audio file reader recognises.
		Files.write(fil.toPath(), "ikke en lydfil".getBytes());
		LydBasis lyd = new LydBasis(null, null, Fixture.prefs());
		assertFalse(lyd.setSample(fil.getPath()));
	}
}
