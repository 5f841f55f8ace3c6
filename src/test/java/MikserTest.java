/*
 * Tests the composition, Mikser, through its tracks, undo and redo, length, save and open, new
 * composition, mix to disk and playback. A fresh Mikser is built before each test on the Prefs
 * that Fixture shares across the JVM. Each test builds short LydBasis sounds with known samples
 * and acts on the mixer. It then checks track lists, start times, or PCM read back from WAV files.
 * The @After step empties the composition and restores the Prefs values these tests change,
 * because later test classes get the same Prefs object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The composition (Mikser): moving sounds across tracks with undo and redo (job 10), its length
 * (13), save and open (16), a new composition (17), mix to disk (18), and the play marker.
 */
public class MikserTest
{
	private Prefs prefs;
	private Mikser m;

	@Before
	public void opp()
	{
		prefs = Fixture.prefs();
		// The length is set before the Mikser is built, and the length test counts on starting
		// from it: 60 goes to 90, then back down to 60 and 30.
		prefs.setKompLen(60);
		m = new Mikser(prefs);
	}

	@After
	public void ned()
	{
		m.opprettNy(); // takes this test's sounds out of the engine
		// Puts back the two Prefs values this class changes, since the Prefs object outlives this
		// test.
		prefs.setKompLen(480);
		prefs.setMTDStereo(true);
	}

	private Spor spor(int i)
	{
		return (Spor) m.getSporListe().get(i);
	}

	private LydBasis lyd(int n, int verdi, double start)
	{
		LydBasis l = new LydBasis(null, null, prefs);
		short[] s = new short[n];
		// The values cycle over verdi..verdi+99, so the data varies and differs between sounds;
		// for example, 1000 gives 1000, 1001 … 1099, 1000. That gives beskriv's sample hash and
		// the mix checks something to tell sounds apart.
		for (int i = 0; i < n; i++) s[i] = (short) (verdi + i % 100);
		l.setSamples(s);
		l.setStartTime(start);
		return l;
	}

	private static short[] les(File wav, int kanaler) throws Exception
	{
		AudioInputStream ais = AudioSystem.getAudioInputStream(wav);
		assertEquals(kanaler, ais.getFormat().getChannels());
		byte[] b = ais.readAllBytes();
		short[] s = new short[b.length / 2];
		// The mixdown is read as little-endian 16-bit samples; in a stereo file, frame i's left
		// sample is at 2*i and its right at 2*i+1.
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	@Test
	public void flyttTilAnnetSporAngreOgGjoerOm()
	{
		Lyd a = lyd(441, 1000, 1.0), b = lyd(441, 2000, 3.0), c = lyd(441, 3000, 5.0);
		spor(0).leggTilLyd(a);
		spor(0).leggTilLyd(b);
		// With false, c is not selected, so the drag below moves only a and b, as the assertions
		// show.
		spor(0).leggTilLyd(c, false);
		m.aktiverSpor(spor(0));

		// One drag as MikserGUI makes it: 0.5 s in track 1, then 0.5 s more into track 3, release.
		m.flyttLyder(0, 0.5);
		m.aktiverSpor(spor(0));
		m.flyttLyder(2, 0.5);
		m.aktiverSpor(spor(2));
		m.setMoveIsDone(true);
		// The drag is closed with setMoveIsDone and a zero step; its two 0.5 s steps add up to 1.0
		// s, taking a from 1.0 to 2.0 and b from 3.0 to 4.0.
		m.flyttLyder(0, 0.0);

		assertEquals(Arrays.asList(c), spor(0).getLydListe());
		assertEquals(Arrays.asList(a, b), spor(2).getLydListe());
		assertEquals(2.0, a.getStartTime(), 1e-9);
		assertEquals(4.0, b.getStartTime(), 1e-9);
		assertEquals(5.0, c.getStartTime(), 1e-9);

		// The whole drag is one undo step.
		m.undo();
		assertTrue(spor(2).getLydListe().isEmpty());
		assertTrue(spor(0).getLydListe().containsAll(Arrays.asList(a, b, c)));
		assertEquals(1.0, a.getStartTime(), 1e-9);
		assertEquals(3.0, b.getStartTime(), 1e-9);
		assertTrue(m.canRedo());

		m.redo();
		assertEquals(Arrays.asList(c), spor(0).getLydListe());
		assertEquals(Arrays.asList(a, b), spor(2).getLydListe());
		assertEquals(2.0, a.getStartTime(), 1e-9);
		// Undo after redo moves them back again.
		m.undo();
		assertEquals(1.0, a.getStartTime(), 1e-9);
		m.redo();

		// An undone add leaves the engine too.
		Lyd d = lyd(441, 4000, 7.0);
		spor(1).leggTilLyd(d);
		m.undo();
		// Undoing the add takes d out of the engine as well as out of the track.
		assertFalse(d.isInMixer);

		// Delete the selected sounds, and undo it from the mixer.
		spor(2).fjernLyder();
		assertTrue(spor(2).getLydListe().isEmpty());
		m.undo();
		assertEquals(2, spor(2).getLydListe().size());
	}

	@Test
	public void lengdeMedKnappeneOgLydSomGaarForbi() throws Exception
	{
		MikserGUI gui = new MikserGUI(m, prefs);
		// The control panel is private, so reflection reaches it; it is given a size so that
		// clicks at y 290 land on the length buttons.
		Field f = MikserGUI.class.getDeclaredField("mSporCtrlPanel");
		f.setAccessible(true);
		JPanel ctrl = (JPanel) f.get(gui);
		ctrl.setSize(50, 300);
		int[] xer = { 45, 4, 4, 4 }; // inc, dec, dec, dec (never below 30 s)
		int[] forventet = { 90, 60, 30, 30 };
		for (int i = 0; i < xer.length; i++)
		{
			ctrl.dispatchEvent(new MouseEvent(ctrl, MouseEvent.MOUSE_PRESSED, 0, 0, xer[i], 290, 1, false));
			assertEquals(forventet[i], m.getVarighet(), 1e-9);
			assertEquals(forventet[i], prefs.getKompLen());
		}

		// A sound placed past the end makes the composition longer.
		spor(0).leggTilLyd(lyd(44101, 0, 40.0));
		assertEquals(41.0, m.getVarighet(), 1e-6);
	}

	/** Everything the composition holds, as text. */
	private String beskriv()
	{
		StringBuilder sb = new StringBuilder(m.getNavn());
		for (int i = 0; i < m.getSporListe().size(); i++)
		{
			sb.append("\nspor ").append(spor(i).getNr()).append(spor(i).isMuted());
			LinkedList lyder = spor(i).getLydListe();
			for (int j = 0; j < lyder.size(); j++)
			{
				Lyd l = (Lyd) lyder.get(j);
				sb.append("\n ").append(l.getClass().getName()).append(' ').append(l.getID()).append(' ')
					.append(l.getNavn()).append(' ').append(l.getStartTime()).append(' ').append(l.getVarighet())
					.append(' ').append(l.getSampleRate()).append(' ').append(Arrays.hashCode(l.getSamples()));
				for (int k = 0; k < l.getParameterListe().size(); k++)
					sb.append(" p").append(((Parameter) l.getParameterListe().get(k)).getVal());
				// Copied so that adding the amp and pan curves doesn't touch the sound's own curve
				// list.
				LinkedList kurver = new LinkedList(l.getKurveListe());
				kurver.add(l.getAmpKurve());
				kurver.add(l.getPanKurve());
				for (int k = 0; k < kurver.size(); k++)
				{
					Kurve ku = (Kurve) kurver.get(k);
					sb.append(" k");
					// Every point of every curve goes into the text, so any lost or changed
					// breakpoint makes the comparison after loading fail.
					for (int p = 0; p < ku.getSize(); p++) sb.append(ku.get(p));
				}
			}
		}
		return sb.toString();
	}

	@Test
	public void lagreOgHent() throws Exception
	{
		m.setNavn("Min komposisjon");
		Lyd a = lyd(4410, 500, 1.0);
		a.getAmpKurve().get(1).y = 0.25;
		a.getPanKurve().get(0).y = -0.5;
		a.getAmpKurve().modifyBreakpoints();
		a.getPanKurve().modifyBreakpoints();
		a.setNavn("a");
		spor(0).leggTilLyd(a);

		LydAdditiv g = new LydAdditiv(null, null, prefs);
		g.setVarighet(0.5);
		g.allokerSamples();
		Parameter p = (Parameter) g.getParameterListe().get(2);
		g.setParameter(p.getName(), 0.3);
		((Kurve) g.getKurveListe().get(0)).get(1).y = Math.log(500);
		g.lagLyd();
		g.setStartTime(0.25);
		spor(1).leggTilLyd(g);

		spor(2).leggTilLyd(lyd(4410, 9000, 0.0));
		// The muted track must come back muted and must stay silent in both mixes.
		spor(2).setMuted(true);

		File mappe = Files.createTempDirectory("komp").toFile();
		File foer = File.createTempFile("foer", ".wav"), etter = File.createTempFile("etter", ".wav");
		foer.deleteOnExit();
		etter.deleteOnExit();
		// The reference mix and description are taken before hent, so both come from the
		// composition as built, not as loaded.
		m.lagre(mappe);
		m.miksTilDisk(foer);
		String beskrivelse = beskriv();

		m.hent(mappe);
		assertEquals(beskrivelse, beskriv());
		assertEquals(mappe, m.getMappe());
		// Loading starts with an empty undo history.
		assertFalse(m.canUndo());
		// It plays the same: each sound once, at its place, with its curves, the muted one silent.
		m.miksTilDisk(etter);
		assertTrue(Arrays.equals(les(foer, 2), les(etter, 2)));
	}

	@Test
	public void nyKomposisjonErTom() throws Exception
	{
		final LinkedList meldinger = new LinkedList();
		// The observer records every notification argument, so the test can look for opprett_ny.
		m.addObserver((o, arg) -> meldinger.add(arg));
		spor(0).leggTilLyd(lyd(4410, 5000, 0.0));
		spor(1).leggTilLyd(lyd(4410, 5000, 0.0));
		spor(1).setMuted(true);
		m.setNavn("x");

		m.opprettNy();
		assertTrue(meldinger.contains("opprett_ny"));
		for (int i = 0; i < m.getSporListe().size(); i++)
		{
			assertTrue(spor(i).getLydListe().isEmpty());
			assertFalse(spor(i).isMuted());
		}
		assertEquals("", m.getNavn());
		assertNull(m.getMappe());
		assertFalse(m.canUndo());
		// Nothing of it is left in the engine.
		File wav = File.createTempFile("tom", ".wav");
		wav.deleteOnExit();
		// Rendering straight from the engine, bypassing Mikser, shows that no sound of this test
		// remains there: all 0.2 s must be zero.
		m.dasMixer.render(wav, 0.2, true);
		for (short s : les(wav, 2)) assertEquals(0, s);
	}

	@Test
	public void miksTilDiskStereoOgMono() throws Exception
	{
		Lyd l = lyd(4410, 10000, 0.5);
		l.getPanKurve().get(0).y = -1.0; // hard left
		l.getPanKurve().get(1).y = -1.0;
		l.getPanKurve().modifyBreakpoints();
		spor(0).leggTilLyd(l);
		File wav = File.createTempFile("mtd", ".wav");
		wav.deleteOnExit();

		m.miksTilDisk(wav);
		short[] st = les(wav, 2);
		// The sound starts at 0.5 s and its 4410 samples last 0.1 s, so the mix runs 0.6 * 44100 =
		// 26460 frames, give or take one.
		assertEquals(26460, st.length / 2, 1); // 0 .. end of the sound at 0.6 s
		int i = 22050 + 10; // frame 10 of the sound: 0.7 * 10010
		// Frame 100 lies before the sound's start at 0.5 s, so it is silent.
		assertEquals(0, st[2 * 100]);
		assertEquals(7007, st[2 * i]);
		// With the pan hard left, the right channel of the sound's frame stays 0.
		assertEquals(0, st[2 * i + 1]);

		prefs.setMTDStereo(false);
		m.miksTilDisk(wav);
		short[] mono = les(wav, 1);
		assertEquals(26460, mono.length, 1);
		// The mono frame is half of left plus right: (7007 + 0) / 2 = 3503.5, checked as 3504
		// within 1.
		assertEquals(3504, mono[i], 1);
	}

	@Test
	public void spilleMarkorenFoelgerOgStopperVedSlutten() throws Exception
	{
		m.setVarighet(0.3);
		m.play(0.0f);
		assertTrue(m.isPlaying());
		double maks = 0;
		long slutt = System.currentTimeMillis() + 5000;
		// Polls every 10 ms, with a 5 s limit so that a playback that never ends fails the test
		// instead of hanging it.
		while (m.isPlaying() && System.currentTimeMillis() < slutt)
		{
			Thread.sleep(10);
			maks = Math.max(maks, m.getSpilleMarkor().getFraVerdi());
		}
		assertFalse(m.isPlaying());
		assertFalse(m.isPaused());
		// The marker moved but never reached the 0.3 s end before playback stopped by itself, not
		// paused.
		assertTrue(maks > 0.0 && maks < 0.3);
	}
}
