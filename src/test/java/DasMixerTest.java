import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The engine (DasMixer, SoundObject, FreeVerb) as the program drives it: the editor's Play and the
 * mixer's composition reach the sound output (the stand-in device's recording), with the sounds'
 * places, amp and pan curves, mutes, volume, rate, reverb, and the render to disk.
 */
public class DasMixerTest
{
	private static final int SR = 44100;
	private Prefs mPrefs;
	private Mikser mMikser;
	private DasMixer mDasMixer;

	@Before
	public void setUp()
	{
		mPrefs = Fixture.prefs();
		mMikser = new Mikser(mPrefs);
		mDasMixer = mMikser.dasMixer;
	}

	@After
	public void tearDown()
	{
		mMikser.opprettNy();
		// Volume 10, rate 1 and a dry reverb are put back so no later test plays with these
		// settings.
		mMikser.setVolume(10);
		mMikser.setRate(1.0);
		if (mDasMixer.freeVerb != null) mDasMixer.freeVerb.setWet(0f);
	}

	/** A sound of n frames holding the value v, placed at start seconds on the first track. */
	private Lyd plasser(int n, short v, double start)
	{
		short[] s = new short[n];
		Arrays.fill(s, v);
		Lyd lyd = new LydBasis(null, null, mPrefs);
		lyd.setSamples(s);
		lyd.setStartTime(start);
		((Spor) mMikser.getSporListe().get(0)).leggTilLyd(lyd);
		return lyd;
	}

	/** Plays the composition from 0 for the given seconds and returns what the output got. */
	private short[] spill(double sekunder) throws Exception
	{
		File f = Fixture.opptak();
		mMikser.play(0f);
		// This polls the engine's play time rather than the clock, so the recording covers at
		// least the given seconds.
		while (mDasMixer.getPlayTime() < sekunder)
			Thread.sleep(5);
		mMikser.stopp();
		Thread.sleep(100);
		return Fixture.lesOpptak(f);
	}

	/** Channel c (0 left, 1 right) of an interleaved recording. */
	private static short[] kanal(short[] rec, int c)
	{
		short[] k = new short[rec.length / 2];
		for (int i = 0; i < k.length; i++)
			k[i] = rec[2 * i + c];
		return k;
	}

	/** Sum of absolute values over frames from..to-1. */
	private static long energi(short[] k, int fra, int til)
	{
		long e = 0;
		for (int i = fra; i < til && i < k.length; i++)
			e += Math.abs(k[i]);
		return e;
	}

	private static int forsteOver(short[] k, int grense)
	{
		for (int i = 0; i < k.length; i++)
			if (Math.abs(k[i]) > grense) return i;
		return -1;
	}

	@Test
	public void editorensPlayNaarUtgangen() throws Exception
	{
		// 0.2 s of a 440 Hz sine at amplitude 8000.
		short[] s = new short[SR / 5];
		for (int i = 0; i < s.length; i++)
			s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SR));
		Lyd lyd = new LydBasis(null, null, mPrefs);
		lyd.setSamples(s);
		File f = Fixture.opptak();
		lyd.play();
		while (mDasMixer.isSingleFilePlayerPlaying())
			Thread.sleep(5);
		// The player time stops at the sound's length, exactly 0.2 s.
		assertEquals(0.2, mDasMixer.getSingleFilePlayerTime(), 1e-9);
		Thread.sleep(100);
		short[] rec = Fixture.lesOpptak(f);
		// The editor's play goes out unscaled, with the same samples on both channels.
		assertArrayEquals(s, Arrays.copyOf(kanal(rec, 0), s.length));
		assertArrayEquals(s, Arrays.copyOf(kanal(rec, 1), s.length));
		// After the sound, the output is silent.
		assertEquals(0, energi(kanal(rec, 0), s.length, rec.length / 2));
	}

	@Test
	public void komposisjonenSpillesPaaRettSted() throws Exception
	{
		plasser(SR / 5, (short) 10000, 0.1);
		short[] rec = spill(0.4);
		short[] v = kanal(rec, 0), h = kanal(rec, 1);
		// Volume 0.7, centred with equal power: 10000 * 0.7 * cos(pi/4).
		short nivaa = (short) Math.round(10000 * 0.7 * Math.cos(Math.PI / 4));
		// 10000 * 0.7 * 0.7071 rounds to 4950. The sound starts at frame 4410, so the output is
		// silent before that.
		assertEquals(0, energi(v, 0, SR / 10) + energi(h, 0, SR / 10));
		for (int i = SR / 10; i < SR / 10 + SR / 5; i++)
		{
			assertEquals(nivaa, v[i]);
			assertEquals(nivaa, h[i]);
		}
		assertEquals(0, energi(v, SR / 10 + SR / 5, v.length));

		// The volume slider: 5 of 10 halves the level.
		mMikser.setVolume(5);
		// Frame 8820 is 0.2 s, inside the sound. 4950 / 2 = 2475, within 1.
		assertEquals(nivaa / 2, kanal(spill(0.4), 0)[SR / 5], 1);
	}

	@Test
	public void ampOgPanKurverOgMute() throws Exception
	{
		Lyd lyd = plasser(SR / 5, (short) 10000, 0.0);
		// Pan hard left, amp falling from 1 at 0 s to 0 at 0.2 s.
		lyd.getPanKurve().endre(0, 0.0, -1.0);
		lyd.getPanKurve().endre(1, 0.2, -1.0);
		lyd.getAmpKurve().endre(1, 0.2, 0.0);
		short[] rec = spill(0.3);
		short[] v = kanal(rec, 0);
		assertEquals(0, energi(kanal(rec, 1), 0, v.length));
		// At frame 0 the amp is 1 and hard left has no cos(pi/4) factor: 10000 * 0.7 = 7000.
		assertEquals(7000, v[0]);
		// At 0.1 s the amp is 0.5, giving 3500.
		assertEquals(3500, v[SR / 10]);
		// Frame 7938 is 0.18 s, where the amp is 0.1, giving 700.
		assertEquals(700, v[SR / 5 - SR / 50], 1);

		Spor spor = (Spor) mMikser.getSporListe().get(0);
		spor.setMuted(true);
		rec = spill(0.3);
		assertTrue(rec.length > 0);
		// A muted track still yields a recording, but only of zeros.
		assertEquals(0, energi(rec, 0, rec.length));
		spor.setMuted(false);
		assertEquals(7000, spill(0.3)[0]);
	}

	@Test
	public void hastighetOgRomklang() throws Exception
	{
		plasser(SR / 5, (short) 10000, 0.1);
		// Rate 2: the sound starts at 0.05 s and lasts 0.1 s.
		mMikser.setRate(2.0);
		short[] v = kanal(spill(0.4), 0);
		// The threshold 2500 is about half the playing level of 4950.
		int start = forsteOver(v, 2500);
		// 0.1 s at rate 2 is 0.05 s, which is frame 2205, within 3 frames.
		assertEquals(SR / 20, start, 3);
		int slutt = start;
		while (Math.abs(v[slutt]) > 2500) slutt++;
		// 0.2 s at rate 2 lasts 0.1 s, which is 4410 frames, within 6.
		assertEquals(SR / 10, slutt - start, 6);
		mMikser.setRate(1.0);

		// The reverb leaves a tail after the sound's end; wet 0 plays it dry again.
		mDasMixer.enableFreeVerb();
		mDasMixer.freeVerb.setWet(0.5f);
		v = kanal(spill(0.6), 0);
		// The sound ends at 0.3 s. 10 ms later is frame 4410 + 8820 + 441 = 13671.
		int hale = SR / 10 + SR / 5 + SR / 100;
		// Over the next 0.1 s the average level must exceed 100.
		assertTrue(energi(v, hale, hale + SR / 10) > SR / 10 * 100);
		mDasMixer.freeVerb.setWet(0f);
		v = kanal(spill(0.6), 0);
		assertEquals(0, energi(v, hale, v.length));
	}

	@Test
	public void renderGirSammeSomAvspilling() throws Exception
	{
		Lyd lyd = plasser(SR / 5, (short) 10000, 0.05);
		lyd.getPanKurve().endre(1, 0.2, 1.0);
		mDasMixer.enableFreeVerb();
		mDasMixer.freeVerb.setWet(0.3f);
		short[] rec = spill(0.4);

		File wav = File.createTempFile("miks", ".wav");
		wav.deleteOnExit();
		mDasMixer.render(wav, 0.4, true);
		short[] render = les(wav);
		// 0.4 s is 17640 frames of two channels.
		assertEquals((int) (0.4 * SR) * 2, render.length);
		// The render must match the live playback sample for sample.
		assertArrayEquals(render, Arrays.copyOf(rec, render.length));

		mDasMixer.render(wav, 0.4, false);
		short[] mono = les(wav);
		for (int i = 0; i < mono.length; i++)
			assertEquals((rec[2 * i] + rec[2 * i + 1]) / 2.0, mono[i], 1.0);
	}

	private static short[] les(File wav) throws Exception
	{
		AudioInputStream in = AudioSystem.getAudioInputStream(wav);
		assertEquals(SR, in.getFormat().getSampleRate(), 0);
		byte[] b = in.readAllBytes();
		short[] s = new short[b.length / 2];
		// WAV sample data is little-endian, two bytes per sample.
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}
}
