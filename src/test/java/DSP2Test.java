/*
 * Exercises the main window as a user would, through its menus, keys, mouse events and dialogs,
 * and checks the effect on the shared mixer's tracks, undo history, playback and saved files. Each
 * test builds a fresh DSP2 window over the Fixture preferences, and tearDown empties the
 * composition and disposes every window. All Swing work goes through edt, which blocks until the
 * event thread has run it. Menu items that open modal windows are clicked with invokeLater, and
 * ventPaa then polls for the window. The static helpers are also called from EditorTest.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JEditorPane;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The main window's jobs: start, new and processed sounds, edit, playing the composition, language,
 * handbook; MixChooser on its own.
 */
public class DSP2Test
{
	/**
	 * Preferences shared with the window; tests that change the language put the old value back in
	 * a finally block.
	 */
	private Prefs mPrefs;
	/**
	 * Built anew for each test in setUp.
	 */
	private DSP2 mDSP2;

	@Before
	public void setUp() throws Exception
	{
		mPrefs = Fixture.prefs();
		// Only fills in a missing handbook URL, pointing it at the bundled haandbok.html so
		// haandbokVises has a page to load.
		if (mPrefs.getHelpURL() == null) mPrefs.setHelpURL(DSP2.class.getResource("/haandbok.html").toString());
		// invokeAndWait returns only after the constructor and setVisible have run, so mDSP2 is
		// set before any test body starts.
		edt(() -> { mDSP2 = new DSP2(mPrefs); mDSP2.setVisible(true); });
	}

	@After
	public void tearDown() throws Exception
	{
		// the engine is shared by all tests: take this composition's sounds out of it
		edt(() -> { MikserGUI.uberThis.getMikser().opprettNy();
			// Also closes editors and dialogs a test left open, so the next test's ventPaa cannot
			// find a stale window.
			for (Window w : Window.getWindows()) if (w.isDisplayable()) w.dispose(); });
	}

	// --- helpers, also used by EditorTest ---

	static void edt(Runnable r) throws Exception
	{
		// Must not be called on the event thread, where invokeAndWait throws; edt(() -> {}) serves
		// as a barrier that waits for everything queued before it.
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Depth-first search below c (c itself is not tested); matches come in tree order, each before
	 * its own children.
	 */
	static <T extends Component> List<T> alle(Container c, Class<T> k)
	{
		List<T> liste = new ArrayList<T>();
		for (Component b : c.getComponents())
		{
			if (k.isInstance(b)) liste.add(k.cast(b));
			// A match that is also a container is searched as well, so nested matches are kept.
			if (b instanceof Container) liste.addAll(alle((Container) b, k));
		}
		return liste;
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 s, and returns the first showing window that p
	 * accepts, in Window.getWindows order.
	 */
	static Window ventPaa(Predicate<Window> p) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows()) if (w.isShowing() && p.test(w)) return w;
			Thread.sleep(50);
		}
		throw new AssertionError("window did not show");
	}

	static void tast(Component c, int mod, int kode) throws Exception
	{
		// Only KEY_RELEASED is sent, so this reaches only handlers that act on key release.
		edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), mod,
			kode, KeyEvent.CHAR_UNDEFINED)));
	}

	static int maks(short[] s)
	{
		int m = 0;
		// The short is widened to int before Math.abs, so -32768 gives 32768; an empty array gives
		// 0.
		for (short v : s) m = Math.max(m, Math.abs(v));
		return m;
	}

	/** Play in the editor (space) and wait until the computed sound is heard in the samples. */
	static void spill(Editor ed) throws Exception
	{
		tast(ed.mKurveArea, 0, KeyEvent.VK_SPACE);
		// Waits up to 200 × 50 ms while the editor is still computing or the peak is below 100.
		for (int i = 0; i < 200 && (ed.isComputingSound || maks(ed.getLyd().getSamples()) < 100); i++) Thread.sleep(50);
		assertTrue("non-silent", maks(ed.getLyd().getSamples()) >= 100);
	}

	private JMenuItem valg(String noekkel)
	{
		// Searches each top-level menu and its direct items only; entries inside submenus are not
		// reached.
		JMenuBar bar = mDSP2.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
		{
			// A top-level menu whose action command matches is returned itself, as for
			// DSP2_meny_fil.
			if (bar.getMenu(i).getActionCommand().equals(noekkel)) return bar.getMenu(i);
			for (int j = 0; j < bar.getMenu(i).getItemCount(); j++)
			{
				JMenuItem item = bar.getMenu(i).getItem(j);
				// getItem gives null for separators, hence the check.
				if (item != null && item.getActionCommand().equals(noekkel)) return item;
			}
		}
		throw new AssertionError(noekkel);
	}

	// Clicks a menu item that opens a modal window; returns at once
	private void klikk(String noekkel)
	{
		JMenuItem item = valg(noekkel);
		// doClick on a disabled item fires nothing, so a disabled item would otherwise fail later
		// as a window that never shows.
		assertTrue(noekkel + " enabled", item.isEnabled());
		// invokeLater rather than edt: a modal window's setVisible blocks its caller until it
		// closes, so invokeAndWait would hang here.
		SwingUtilities.invokeLater(item::doClick);
	}

	private LydEditor aapne(String noekkel) throws Exception
	{
		klikk(noekkel);
		return (LydEditor) ventPaa(w -> w instanceof LydEditor);
	}

	private void lagre(Editor ed) throws Exception
	{
		tast(ed.mKurveArea, InputEvent.CTRL_MASK, KeyEvent.VK_S);
		// Empty edt makes the test wait until the save has finished on the event thread.
		edt(() -> {});	// the menu's action ends after the editor has closed
	}

	private Spor spor(int i)
	{
		// Tracks are indexed from 0, so spor(1) is the second of the five.
		return (Spor) MikserGUI.uberThis.getMikser().getSporListe().get(i);
	}

	/** A computed Additive sound saved on the active track and selected. */
	private Lyd lagAdditiv() throws Exception
	{
		// The sound is saved on the active track, so later checks look at spor(1).
		edt(() -> MikserGUI.uberThis.getMikser().aktiverSpor(spor(1)));
		LydEditor ed = aapne("Lyd_additiv_navn");
		spill(ed);
		// Taken before saving, because saving closes the editor.
		Lyd lyd = ed.getLyd();
		lagre(ed);
		return lyd;
	}

	// --- jobs ---

	@Test
	public void startViserSporOgMenyer() throws Exception
	{
		assertEquals(5, MikserGUI.uberThis.getMikser().getSporListe().size());
		assertSame(MikserGUI.uberThis, mDSP2.getContentPane().getComponent(0));
		JMenuBar bar = mDSP2.getJMenuBar();
		// A fresh window has four top-level menus.
		assertEquals(4, bar.getMenuCount());
		assertEquals(mPrefs.tr("DSP2_meny_fil"), bar.getMenu(0).getText());
		// Eight items plus three separators gives eleven menu components.
		assertEquals(8, bar.getMenu(0).getMenuComponentCount() - 3);	// eight items, three separators
		assertEquals(12, bar.getMenu(2).getItemCount() - 1);
		// generators are always enabled, processors only with a selected sound
		assertTrue(valg("Lyd_fm_navn").isEnabled());
		assertFalse(valg("Lyd_filter_navn").isEnabled());
		assertFalse(valg("DSP2_meny_rediger_rediger_lyd").isEnabled());
		assertEquals(mPrefs.tr("DSP2_meny_rediger_undoh"), valg("DSP2_meny_rediger_undo").getToolTipText());
	}

	@Test
	public void nyLydFraGenerator() throws Exception
	{
		// The recording file is fetched before the sound is made and played; afterwards it must
		// hold non-zero samples.
		File opptak = Fixture.opptak();
		Lyd lyd = lagAdditiv();
		assertTrue(maks(Fixture.lesOpptak(opptak)) > 0);
		assertTrue(spor(1).getLydListe().contains(lyd));
		assertSame(lyd, mDSP2.finnLyd(lyd.getNavn()));

		// a second sound with the same name is refused with a message, then saved under a new name
		LydEditor ed = aapne("Lyd_additiv_navn");
		// Sent with invokeLater, not tast, because the refusal opens a modal message that would
		// block invokeAndWait until it closed.
		SwingUtilities.invokeLater(() -> ed.mKurveArea.dispatchEvent(new KeyEvent(ed.mKurveArea, KeyEvent.KEY_RELEASED,
			0, InputEvent.CTRL_MASK, KeyEvent.VK_S, KeyEvent.CHAR_UNDEFINED)));
		Window melding = ventPaa(w -> !alle(w, JOptionPane.class).isEmpty()
			&& alle(w, JOptionPane.class).get(0).getMessage().equals(mPrefs.tr("Editor_lagre_msg1")));
		// The message's first button dismisses it.
		edt(() -> alle(melding, JButton.class).get(0).doClick());
		assertTrue(ed.isShowing());
		// Lets the event handling that follows the dismissed message finish before the observer
		// count is read.
		edt(() -> {});
		assertTrue("the open editor still observes its sound", ed.getLyd().countObservers() > 0);
		assertEquals(1, spor(1).getLydListe().size());
		// The editor's first text field holds the sound's name.
		edt(() -> alle(ed, JTextField.class).get(0).setText("Andre"));
		lagre(ed);
		assertFalse(ed.isShowing());
		assertEquals(2, spor(1).getLydListe().size());
		assertNotNull(mDSP2.finnLyd("Andre"));
	}

	@Test
	public void prosesserValgtLyd() throws Exception
	{
		Lyd inn = lagAdditiv();
		LydEditor ed = aapne("Lyd_filter_navn");
		assertTrue(ed.getLyd() instanceof LydFilter);
		// A processor opened while a sound is selected takes that sound as its input.
		assertSame(inn, ed.getLyd().getInnLyd());
		JComboBox combo = alle(ed, JComboBox.class).get(0);
		assertEquals(4, combo.getItemCount());
		edt(() -> combo.setSelectedIndex(1));
		spill(ed);
		// The chosen index 1 is stored as the parameter value 1.0.
		assertEquals(1.0, ed.getLyd().getParameter("AlgIdx").getVal(), 0);
		Lyd filter = ed.getLyd();
		lagre(ed);
		assertTrue(spor(1).getLydListe().contains(filter));
		// Saving the processed sound replaces its input on the track.
		assertFalse(spor(1).getLydListe().contains(inn));

		// one undo brings the input back, redo the processed sound
		edt(() -> valg("DSP2_meny_rediger_undo").doClick());
		assertTrue(spor(1).getLydListe().contains(inn));
		assertFalse(spor(1).getLydListe().contains(filter));
		edt(() -> valg("DSP2_meny_rediger_redo").doClick());
		assertTrue(spor(1).getLydListe().contains(filter));
		assertFalse(spor(1).getLydListe().contains(inn));
	}

	@Test
	public void melodigeneratoren() throws Exception
	{
		Lyd inn = lagAdditiv();
		LydEditor ed = aapne("Lyd_algkomp_navn");
		// The melody generator offers five choices in its first combo box.
		assertTrue(ed.getLyd() instanceof LydAlgKomp);
		assertEquals(5, alle(ed, JComboBox.class).get(0).getItemCount());
		spill(ed);
		assertFalse(Arrays.equals(inn.getSamples(), ed.getLyd().getSamples()));
		// Disposed without saving, so the track keeps only the input.
		edt(() -> ed.dispose());
	}

	@Test
	public void redigerBeholderKurverOgParametre() throws Exception
	{
		Lyd gammel = lagAdditiv();
		LydEditor ed = aapne("DSP2_meny_rediger_rediger_lyd");
		Lyd ny = ed.getLyd();
		// Editing works on a new sound of the same type, not on the saved one.
		assertTrue(ny instanceof LydAdditiv && ny != gammel);
		assertFalse("not recomputed unless changed", ny.isParamEndret());
		Kurve k = (Kurve) ny.getKurveListe().get(1);
		// Inserts the point (2.0, 3.0) at index 1, making three points out of two.
		edt(() -> k.leggTil(1, 2.0, 3.0));
		DoubleJSlider s = alle(ed, DoubleJSlider.class).get(0);
		// The first slider goes to 0.25, which the parameter named after the slider must keep.
		edt(() -> s.setDoubleValue(0.25));
		lagre(ed);
		assertTrue(spor(1).getLydListe().contains(ny));
		assertFalse(spor(1).getLydListe().contains(gammel));

		ed = aapne("DSP2_meny_rediger_rediger_lyd");
		Kurve k2 = (Kurve) ed.getLyd().getKurveListe().get(1);
		// The reopened copy still has the inserted point.
		assertEquals(3, k2.getSize());
		assertEquals(2.0, k2.get(1).x, 0);
		assertEquals(3.0, k2.get(1).y, 0);
		assertEquals(0.25, alle(ed, DoubleJSlider.class).get(0).getDoubleValue(), 1e-9);
		assertEquals(0.25, ed.getLyd().getParameter(s.getName()).getVal(), 1e-9);
		// A second variable is needed because ed is reassigned and a lambda may only use
		// effectively final locals.
		LydEditor ed2 = ed;
		edt(() -> ed2.dispose());
	}

	@Test
	public void importerLydfil() throws Exception
	{
		File wav = new File(Files.createTempDirectory("dsp2").toFile(), "tone.wav");
		byte[] b = new byte[2 * 22050];
		// Only the high byte of each little-endian sample is set, so the peak is (byte)(40 ×
		// 0.99995) = 39, times 256 = 9984, above the 5000 checked below.
		for (int i = 0; i < 22050; i++) b[2 * i + 1] = (byte) (40 * Math.sin(i * 0.06));	// high byte, little endian
		AudioFormat f = new AudioFormat(44100, 16, 1, true, false);
		// 22050 frames at 44100 Hz make half a second of 16-bit signed mono.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), f, 22050), AudioFileFormat.Type.WAVE, wav);

		// The imported sound goes to the active track, here the first.
		edt(() -> MikserGUI.uberThis.getMikser().aktiverSpor(spor(0)));
		klikk("DSP2_meny_fil_importer");
		Window w = ventPaa(v -> !alle(v, JFileChooser.class).isEmpty());
		// approveSelection closes the chooser as if Open had been pressed.
		edt(() -> { JFileChooser fc = alle(w, JFileChooser.class).get(0); fc.setSelectedFile(wav); fc.approveSelection(); });
		edt(() -> {});
		Lyd lyd = (Lyd) spor(0).getLydListe().getFirst();
		assertTrue(lyd instanceof LydBasis);
		// The sound is named after the file without its extension.
		assertEquals("tone", lyd.getNavn());
		assertEquals(22050, lyd.getNSamples());
		assertTrue(maks(lyd.getSamples()) > 5000);

		// a processor made from it reads no further than the imported samples
		LydEditor ed = aapne("Lyd_filter_navn");
		assertTrue(ed.getLyd().getNSamples() <= 22050);
		spill(ed);
		edt(() -> ed.dispose());
	}

	@Test
	public void spillKomposisjonen() throws Exception
	{
		Mikser m = MikserGUI.uberThis.getMikser();
		Component panel = alle(MikserGUI.uberThis, MikserGUI.SporLydPanel.class).get(0);
		Container ctrl = MikserGUI.uberThis.mMikserCtrl;
		// The stop button is the fourth of the controls' buttons, index 3.
		JButton stopp = alle(ctrl, JButton.class).get(3);	// rewind, play, pause, stop
		LydBasis lyd = new LydBasis(null, null, mPrefs);
		// 22050 zero frames give the composition something to play.
		lyd.setSamples(new short[22050]);
		edt(() -> { spor(0).leggTilLyd(lyd); m.aktiverSpor(spor(0)); });

		// space plays and the marker follows; enter pauses and it holds; enter resumes
		tast(panel, 0, KeyEvent.VK_SPACE);
		assertTrue(m.isPlaying());
		ventTil(m, 0.2);
		tast(panel, 0, KeyEvent.VK_ENTER);
		assertTrue(m.isPaused());
		// Play time and marker are read while paused and must not move during the next 200 ms.
		double t = m.dasMixer.getPlayTime(), markor = m.getSpilleMarkor().getFraVerdi();
		Thread.sleep(200);
		assertEquals(t, m.dasMixer.getPlayTime(), 0);
		assertEquals(markor, m.getSpilleMarkor().getFraVerdi(), 0);
		tast(panel, 0, KeyEvent.VK_ENTER);
		assertTrue(m.isPlaying());
		// The marker passing t + 0.1 shows that playback resumed.
		ventTil(m, t + 0.1);

		// left rewinds and plays on from 0; escape stops
		tast(panel, 0, KeyEvent.VK_LEFT);
		assertTrue(m.isPlaying());
		// After the rewind the play time is below where the pause stopped it.
		assertTrue(m.dasMixer.getPlayTime() < t);
		tast(panel, 0, KeyEvent.VK_ESCAPE);
		assertFalse(m.isPlaying() || m.isPaused());

		// Ctrl-P plays, the stop button stops; wheel up plays from the pointer, wheel down stops
		tast(panel, InputEvent.CTRL_MASK, KeyEvent.VK_P);
		assertTrue(m.isPlaying());
		edt(stopp::doClick);
		assertFalse(m.isPlaying() || m.isPaused());
		edt(() -> panel.dispatchEvent(hjul(panel, -1)));
		assertTrue(m.isPlaying());
		assertEquals(5.0, m.getSpilleMarkor().getFraVerdi(), 0.1);	// x 100 at 20 px a second
		edt(() -> panel.dispatchEvent(hjul(panel, 1)));
		assertFalse(m.isPlaying() || m.isPaused());
	}

	private MikserGUI.SporLydPanel lydPanel() throws Exception
	{
		MikserGUI.SporLydPanel p = alle(MikserGUI.uberThis, MikserGUI.SporLydPanel.class).get(0);
		// Paints the panel at once so its track views are placed before tests read their
		// coordinates.
		edt(() -> p.paintImmediately(p.getBounds()));
		return p;
	}

	// A y inside track i of the sound panel
	private static int sporY(MikserGUI.SporLydPanel p, int i)
	{
		SporGUI g = (SporGUI) p.mSporGUIListe.get(i);
		int y = 0;
		while (y < p.getHeight() && !g.contains(50, y)) y++;
		return y + 10;
	}

	private static void mus(Component c, int id, int x, int y) throws Exception
	{
		// Button 1 is held and the click count is 1, for presses, drags and releases alike.
		edt(() -> c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
			MouseEvent.BUTTON1)));
	}

	// Plays the composition from 0 until the marker passes t and returns the recording's left channel
	private static short[] spillTil(Mikser m, double t) throws Exception
	{
		File opptak = Fixture.opptak();
		// Plays from 0 so the recording starts at the composition's start.
		m.play(0f);
		ventTil(m, t);
		m.stopp();
		Thread.sleep(100);
		short[] rec = Fixture.lesOpptak(opptak), v = new short[rec.length / 2];
		// The recording is interleaved stereo; even indices hold the left channel.
		for (int i = 0; i < v.length; i++) v[i] = rec[2 * i];
		return v;
	}

	@Test
	public void flyttetLydHoeresPaaNyttSpor() throws Exception
	{
		Mikser m = MikserGUI.uberThis.getMikser();
		LydBasis lyd = new LydBasis(null, null, mPrefs);
		short[] s = new short[4410];
		// 4410 frames of 10000 starting at 0.5 s span 0.5 to 0.6 s at 44100 Hz; frames 22050 to
		// 24000 fall inside that span.
		Arrays.fill(s, (short) 10000);
		lyd.setSamples(s);
		lyd.setStartTime(0.5);
		edt(() -> spor(0).leggTilLyd(lyd));
		MikserGUI.SporLydPanel p = lydPanel();

		// drag it from track 1 to track 3 at the same time, then paint
		mus(p, MouseEvent.MOUSE_PRESSED, 15, sporY(p, 0));
		mus(p, MouseEvent.MOUSE_DRAGGED, 15, sporY(p, 2));
		mus(p, MouseEvent.MOUSE_RELEASED, 15, sporY(p, 2));
		lydPanel();
		assertTrue(spor(2).getLydListe().contains(lyd));
		// Playing past 0.7 s covers the whole sound on its new track.
		assertTrue(maks(Arrays.copyOfRange(spillTil(m, 0.7), 22050, 24000)) > 1000);

		// a press in the ruler sets the selection marker and leaves the active track
		mus(p, MouseEvent.MOUSE_PRESSED, 100, 2);
		mus(p, MouseEvent.MOUSE_RELEASED, 100, 2);
		assertEquals(5.0, m.getMarkor().getFraVerdi(), 0.1);
		assertSame(spor(2), m.getAktivSpor());

		// and after undo and redo, each painted
		edt(m::undo);
		lydPanel();
		edt(m::redo);
		lydPanel();
		assertTrue(spor(2).getLydListe().contains(lyd));
		assertTrue(maks(Arrays.copyOfRange(spillTil(m, 0.7), 22050, 24000)) > 1000);
	}

	@Test
	public void slettAngreOgGjoerOm() throws Exception
	{
		Lyd lyd = lagAdditiv();
		// lagAdditiv left its sound selected, so delete removes that one.
		edt(() -> valg("DSP2_meny_rediger_slett").doClick());
		assertFalse(spor(1).getLydListe().contains(lyd));
		edt(() -> valg("DSP2_meny_rediger_undo").doClick());
		assertTrue(spor(1).getLydListe().contains(lyd));
		// After an undo, redo must be enabled.
		assertTrue(valg("DSP2_meny_rediger_redo").isEnabled());
		edt(() -> valg("DSP2_meny_rediger_redo").doClick());
		assertFalse(spor(1).getLydListe().contains(lyd));
	}

	@Test
	public void aapnetDempetSporForblirDempet() throws Exception
	{
		Mikser m = MikserGUI.uberThis.getMikser();
		File mappe = Files.createTempDirectory("komp").toFile();
		spor(2).setMuted(true);
		// Saved to a folder, cleared and reloaded, so the mute flag must come from the saved
		// composition.
		m.lagre(mappe);
		m.opprettNy();
		m.hent(mappe);
		// Lets work the load queued on the event thread finish before the flag is read.
		edt(() -> {});
		assertTrue(spor(2).isMuted());

		// a click on track 1's number
		MikserGUI.SporCtrlPanel ctrl = alle(MikserGUI.uberThis, MikserGUI.SporCtrlPanel.class).get(0);
		SporCtrl forste = (SporCtrl) ctrl.mSporCtrlListe.get(0);
		int y = 0;
		while (!forste.contains(25, y)) y++;
		mus(ctrl, MouseEvent.MOUSE_PRESSED, 25, y + 5);
		assertTrue(spor(2).isMuted());
		// A click on track 1's number leaves track 3 muted and track 1 unmuted.
		assertFalse(spor(0).isMuted());
	}

	// Waits until the composition's play marker has passed t seconds
	private static void ventTil(Mikser m, double t) throws Exception
	{
		// Waits at most 300 × 10 ms, 3 s.
		for (int i = 0; i < 300 && m.getSpilleMarkor().getFraVerdi() < t; i++) Thread.sleep(10);
		assertTrue(m.getSpilleMarkor().getFraVerdi() >= t);
	}

	private static MouseWheelEvent hjul(Component c, int retning)
	{
		// Wheel event at (100, 20) scrolling one unit; retning is the rotation, negative upward
		// and positive downward.
		return new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 20, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1,
			retning);
	}

	@Test
	public void spraakByttetGirNyeMenynavn() throws Exception
	{
		// Restored in finally so later tests run in the starting language.
		int spraak = mPrefs.getLanguage();
		try
		{
			klikk("DSP2_meny_fil_innst");
			Window innst = ventPaa(w -> w instanceof Innstillinger);
			// The Norwegian button and OK are found by their translated texts, since the dialog's
			// order is not used.
			edt(() -> alle(innst, JRadioButton.class).stream()
				.filter(b -> b.getText().equals(mPrefs.tr("DSP2_innst_lang_nor_text"))).findFirst().get().doClick());
			edt(() -> alle(innst, JButton.class).stream()
				.filter(b -> b.getText().equals(mPrefs.tr("DSP2_innst_ok_text"))).findFirst().get().doClick());
			edt(() -> {});
			ResourceBundle no = ResourceBundle.getBundle("DSP2", new Locale("no"));
			assertEquals(2, mPrefs.getLanguage());
			assertEquals(no.getString("DSP2_meny_fil"), valg("DSP2_meny_fil").getText());
			assertEquals(no.getString("Lyd_filter_navn"), valg("Lyd_filter_navn").getText());
			// Guards against a Norwegian text that equals the base bundle's, which would make the
			// checks above pass trivially.
			assertNotEquals(no.getString("DSP2_meny_fil"), ResourceBundle.getBundle("DSP2", Locale.ROOT).getString("DSP2_meny_fil"));

			// English is the base bundle whatever the machine's locale
			mPrefs.setLanguage(1);
			Locale lokal = Locale.getDefault();
			// A French default shows that language 1 still takes the base bundle and not one
			// chosen by locale.
			Locale.setDefault(Locale.FRENCH);
			try
			{
				edt(() -> mDSP2.updateLanguage());
			}
			finally
			{
				// Restored in an inner finally so a failing update cannot leave French as the
				// default.
				Locale.setDefault(lokal);
			}
			assertEquals("File", valg("DSP2_meny_fil").getText());
		}
		finally
		{
			mPrefs.setLanguage(spraak);
			// Reapplies the restored language to the shared state as well as to the preferences.
			DSP2.settSpraak(mPrefs);
		}
	}

	@Test
	public void redigerEtterSpraakbytte() throws Exception
	{
		lagAdditiv();
		int spraak = mPrefs.getLanguage();
		try
		{
			// Language 2 is set before the editor opens, so the editor is built in that language.
			mPrefs.setLanguage(2);
			edt(() -> mDSP2.updateLanguage());
			LydEditor ed = aapne("DSP2_meny_rediger_rediger_lyd");
			DoubleJSlider s = alle(ed, DoubleJSlider.class).get(0);
			edt(() -> s.setDoubleValue(0.5));
			spill(ed);
			edt(() -> ed.dispose());
		}
		finally
		{
			mPrefs.setLanguage(spraak);
			DSP2.settSpraak(mPrefs);
		}
	}

	// Types a name in the open MixChooser, in the folder, and presses its Ok
	private void velgMappe(File mappe, String navn) throws Exception
	{
		Window w = ventPaa(v -> !alle(v, MixChooser.class).isEmpty());
		MixChooser mc = alle(w, MixChooser.class).get(0);
		edt(() -> mc.setCurrentDirectory(mappe));
		Thread.sleep(500);	// the field is cleared after a change of folder
		edt(() -> { alle(mc, JTextField.class).get(0).setText(navn);
			// The accessory's first button is Ok.
			alle((Container) mc.getAccessory(), JButton.class).get(0).doClick(); });
		edt(() -> {});
	}

	@Test
	public void lagreSomMedSkrevetNavnOgAapne() throws Exception
	{
		Lyd lyd = lagAdditiv();
		File mappe = Files.createTempDirectory("dsp2").toFile();
		klikk("DSP2_meny_fil_lagresom");
		velgMappe(mappe, "Ny komposisjon");
		assertTrue(new File(mappe, "Ny komposisjon/mixer.xml").isFile());
		klikk("DSP2_meny_fil_lagresom");
		// A typed absolute path is used as it stands, here a folder inside the first save.
		velgMappe(mappe, new File(mappe, "Ny komposisjon").getAbsolutePath() + "/typed");
		assertTrue(new File(mappe, "Ny komposisjon/typed/mixer.xml").isFile());

		// The composition is cleared so the reopened sound must come from the saved folder.
		edt(() -> MikserGUI.uberThis.getMikser().opprettNy());
		klikk("DSP2_meny_fil_aapne");
		velgMappe(mappe, "Ny komposisjon");
		assertEquals(lyd.getNavn(), ((Lyd) spor(1).getLydListe().getFirst()).getNavn());
	}

	@Test
	public void haandbokVises() throws Exception
	{
		klikk("DSP2_meny_hjelp_haandbok");
		Window w = ventPaa(v -> !alle(v, JEditorPane.class).isEmpty());
		JEditorPane side = alle(w, JEditorPane.class).get(0);
		// The page loads in the background, so its text is polled for up to 100 × 50 ms.
		for (int i = 0; i < 100 && !side.getText().contains("handbook"); i++) Thread.sleep(50);
		assertTrue(side.getText().contains("handbook"));
	}

	@Test
	public void mixChooserAlene() throws Exception
	{
		// main runs on its own thread and is awaited with join, so its end shows the chooser let
		// go after Cancel.
		Thread t = new Thread(() -> MixChooser.main(new String[0]));
		t.start();
		Window w = ventPaa(v -> !alle(v, MixChooser.class).isEmpty());
		MixChooser mc = alle(w, MixChooser.class).get(0);
		// The accessory's second button is Cancel.
		edt(() -> alle((Container) mc.getAccessory(), JButton.class).get(1).doClick());	// Ok, Cancel
		t.join(5000);
		assertFalse(t.isAlive());
		assertFalse(w.isShowing());
	}
}
