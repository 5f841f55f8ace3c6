import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** The sound editor's sample tools (job 6), curve editing (job 7) and preview (job 8). */
public class EditorTest
{
	private static final int CTRL = InputEvent.CTRL_MASK;
	private Prefs mPrefs = Fixture.prefs();
	private LydEditor mEd;

	@After
	public void tearDown() throws Exception
	{
		// Disposing ends the modal editor, which lets the thread started in vis return.
		DSP2Test.edt(() -> mEd.dispose());
	}

	// Shows the modal editor from another thread and waits until it is painted
	private void vis(Lyd lyd) throws Exception
	{
		DSP2Test.edt(() -> mEd = new LydEditor(lyd, mPrefs));
		// setVisible on a modal dialog blocks until it closes, so it runs on its own thread.
		new Thread(() -> mEd.setVisible(true)).start();
		DSP2Test.ventPaa(w -> w == mEd);
		// The wait and the direct paint lay out the curve area before the mouse helpers use its
		// size.
		Thread.sleep(300);
		DSP2Test.edt(() -> mEd.mKurveArea.paintImmediately(mEd.mKurveArea.getBounds()));
	}

	private void mus(int id, int mod, double x, double y) throws Exception
	{
		// Coordinates are rounded to whole pixels. The button 1 mask makes a drag a button-1 drag.
		DSP2Test.edt(() -> mEd.mKurveArea.dispatchEvent(new MouseEvent(mEd.mKurveArea, id, System.currentTimeMillis(),
			mod | InputEvent.BUTTON1_DOWN_MASK, (int) Math.round(x), (int) Math.round(y), 1, false, MouseEvent.BUTTON1)));
	}

	private void klikk(int mod, double x, double y) throws Exception
	{
		mus(MouseEvent.MOUSE_PRESSED, mod, x, y);
		mus(MouseEvent.MOUSE_RELEASED, mod, x, y);
	}

	private void tast(int mod, int kode) throws Exception
	{
		DSP2Test.tast(mEd.mKurveArea, mod, kode);
	}

	private short[] samples()
	{
		return mEd.getLyd().getSamples();
	}

	@Test
	public void sampleverktoy() throws Exception
	{
		LydBasis lyd = new LydBasis(null, null, mPrefs);
		short[] orig = new short[44100];
		// The values run from 1000 to 5999, all positive, so the tool checks can compare directly
		// against o.
		for (int i = 0; i < orig.length; i++) orig[i] = (short) (1000 + i % 5000);
		lyd.setSamples(orig);
		vis(lyd);

		// select by dragging from x=100 to x=300
		mus(MouseEvent.MOUSE_PRESSED, 0, 100, 50);
		mus(MouseEvent.MOUSE_DRAGGED, 0, 200, 50);
		mus(MouseEvent.MOUSE_DRAGGED, 0, 300, 50);
		mus(MouseEvent.MOUSE_RELEASED, 0, 300, 50);
		// The selection is in seconds, and times 44100 gives sample indices.
		int fra = (int) (mEd.mKurveArea.getFraVerdi() * 44100), til = (int) (mEd.mKurveArea.getTilVerdi() * 44100);
		assertTrue(fra > 0 && til > fra + 1000 && til < orig.length);

		// fade out, fade in, amp down, amp up, reverse: the selection only; undo, redo, undo
		int[] taster = {KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD, KeyEvent.VK_MINUS, KeyEvent.VK_EQUALS, KeyEvent.VK_R};
		for (int kode : taster)
		{
			tast(CTRL, kode);
			short[] s = samples();
			// Everything outside the selection stays as it was.
			assertArrayEquals(Arrays.copyOf(orig, fra), Arrays.copyOf(s, fra));
			assertArrayEquals(Arrays.copyOfRange(orig, til, orig.length), Arrays.copyOfRange(s, til, s.length));
			for (int i = fra; i < til; i++)
			{
				double o = orig[i], t = (i - fra) / (double) (til - fra);
				// A fade out is about o * (1 - t) and never above o.
				if (kode == KeyEvent.VK_COMMA) assertTrue(s[i] <= o && Math.abs(s[i] - o * (1 - t)) < 0.25 * o);
				if (kode == KeyEvent.VK_PERIOD) assertTrue(s[i] <= o * 1.01 && Math.abs(s[i] - o * t) < 0.25 * o);
				// Amp down takes away 10%, cut toward zero by the short cast: 1000 gives 900.
				if (kode == KeyEvent.VK_MINUS) assertEquals((short) (o - o * 0.1), s[i]);
				// Amp up adds 10%: 1000 gives 1100, and the largest value 5999 gives 6598.
				if (kode == KeyEvent.VK_EQUALS) assertEquals((short) (o + o * 0.1), s[i]);
				// Reverse mirrors inside the selection, so its first sample is orig[til - 1].
				if (kode == KeyEvent.VK_R) assertEquals(orig[til - 1 - (i - fra)], s[i]);
			}
			// Undo, redo, undo returns to orig, so each tool starts from the same samples.
			tast(CTRL, KeyEvent.VK_Z);
			assertArrayEquals(orig, samples());
			tast(CTRL, KeyEvent.VK_Y);
			assertArrayEquals(s, samples());
			tast(CTRL, KeyEvent.VK_Z);
			assertArrayEquals(orig, samples());
		}

		// Ctrl-A selects the whole sound, in seconds
		tast(CTRL, KeyEvent.VK_A);
		assertEquals(0.0, mEd.mKurveArea.getFraVerdi(), 0);
		assertEquals(lyd.getVarighet(), mEd.mKurveArea.getTilVerdi(), 0);
		// The same drag again gives back fra and til from before Ctrl-A.
		mus(MouseEvent.MOUSE_PRESSED, 0, 100, 50);
		mus(MouseEvent.MOUSE_DRAGGED, 0, 300, 50);
		mus(MouseEvent.MOUSE_RELEASED, 0, 300, 50);

		// cut, undo, redo
		tast(CTRL, KeyEvent.VK_X);
		short[] s = samples();
		assertEquals(orig.length - (til - fra), s.length);
		// After a cut, fra holds the first sample after the selection, and the sample before fra
		// is kept.
		assertEquals(orig[til], s[fra]);
		assertEquals(orig[fra - 1], s[fra - 1]);
		tast(CTRL, KeyEvent.VK_Z);
		assertArrayEquals(orig, samples());
		tast(CTRL, KeyEvent.VK_Y);
		assertArrayEquals(s, samples());
		// This goes back to orig before the copy.
		tast(CTRL, KeyEvent.VK_Z);

		// copy and paste inserts the selection at its start
		tast(CTRL, KeyEvent.VK_C);
		assertArrayEquals(orig, samples());
		// Paste inserts at fra and moves the rest right by til - fra.
		tast(CTRL, KeyEvent.VK_V);
		s = samples();
		assertEquals(orig.length + (til - fra), s.length);
		assertArrayEquals(Arrays.copyOfRange(orig, fra, orig.length), Arrays.copyOfRange(s, til, s.length));
		assertArrayEquals(Arrays.copyOfRange(orig, fra, til), Arrays.copyOfRange(s, fra, til));
		tast(CTRL, KeyEvent.VK_Z);
		assertArrayEquals(orig, samples());

		// a selection larger than a clip may be is refused
		int maks = mPrefs.maxClipLen;
		// 100 samples is far below the selection, so the cut must change nothing. The limit is put
		// back in finally.
		mPrefs.maxClipLen = 100;
		try
		{
			tast(CTRL, KeyEvent.VK_X);
			assertArrayEquals(orig, samples());
		}
		finally
		{
			mPrefs.maxClipLen = maks;
		}

		// amp up leaves a selection as it is when 10% more would pass full scale
		short[] hoy = new short[orig.length];
		// 31000 + 10% = 34100, which would pass 32767.
		Arrays.fill(hoy, (short) 31000);
		DSP2Test.edt(() -> mEd.getLyd().setSamples(hoy));
		tast(CTRL, KeyEvent.VK_EQUALS);
		assertArrayEquals(hoy, samples());
	}

	// The curve area's y for the value v of curve k
	private double y(Kurve k, double v)
	{
		double h = mEd.mKurveArea.getHeight();
		// Top row is maxY and bottom row minY, with the same 1 px offset used for x. With h 200
		// and a range of 0 to 1, v 0.5 gives 101.
		return 1 + h - (v - k.getMinY()) * h / (k.getMaxY() - k.getMinY());
	}

	@Test
	public void kurverOgTidsfelt() throws Exception
	{
		LydAdditiv lyd = new LydAdditiv(null, null, mPrefs);
		vis(lyd);
		Kurve k = (Kurve) lyd.getKurveListe().get(1);
		double w = mEd.mKurveArea.getWidth(), var = k.getVarighet();
		double y1 = y(k, k.getValue(1.0));

		// a press on the line adds a point, a drag moves it, shift-click deletes it
		klikk(0, 1 + w / var, y1);
		assertEquals(3, k.getSize());
		assertEquals(1.0, k.get(1).x, 0.05);
		double yLagt = k.get(1).y;
		mus(MouseEvent.MOUSE_PRESSED, 0, 1 + w / var, y1);
		mus(MouseEvent.MOUSE_DRAGGED, 0, 1 + 1.5 * w / var, y1 - 20);
		mus(MouseEvent.MOUSE_DRAGGED, 0, 1 + 2 * w / var, y1 - 40);
		mus(MouseEvent.MOUSE_RELEASED, 0, 1 + 2 * w / var, y1 - 40);
		assertEquals(2.0, k.get(1).x, 0.05);
		// Dragging 40 px up raises the value.
		assertTrue(k.get(1).y > yLagt + 0.5);
		klikk(InputEvent.SHIFT_DOWN_MASK, 1 + 2 * w / var, y1 - 40);
		assertEquals(2, k.getSize());

		// undo brings the point back where it was dragged, and then where it was added
		tast(CTRL, KeyEvent.VK_Z);
		assertEquals(3, k.getSize());
		assertEquals(2.0, k.get(1).x, 0.05);
		tast(CTRL, KeyEvent.VK_Z);
		assertEquals(1.0, k.get(1).x, 0.05);
		tast(CTRL, KeyEvent.VK_Z);
		assertEquals(2, k.getSize());
		tast(CTRL, KeyEvent.VK_Y);
		assertEquals(3, k.getSize());

		// a hidden curve takes no presses
		JCheckBox vis = DSP2Test.alle(mEd, JCheckBox.class).stream()
			.filter(c -> c.getActionCommand().equals(k.getNavn())).findFirst().get();
		DSP2Test.edt(() -> vis.doClick());
		assertFalse(k.isSelected());
		// A click on the hidden curve's line at 3 s must add nothing.
		klikk(0, 1 + 3 * w / var, y(k, k.getValue(3.0)));
		assertEquals(3, k.getSize());

		// start and duration: text that is no number puts the old value back
		List<JTextField> felt = DSP2Test.alle(mEd.mStartVarPanel, JTextField.class);
		DSP2Test.edt(() -> { felt.get(0).setText("abc"); felt.get(0).postActionEvent();
			felt.get(1).setText("x2"); felt.get(1).postActionEvent(); });
		// Invalid text is replaced by the last value: start 0.0 and duration 4.0.
		assertEquals("0.0", felt.get(0).getText());
		assertEquals("4.0", felt.get(1).getText());
		DSP2Test.edt(() -> { felt.get(1).setText("2.5"); felt.get(1).postActionEvent(); });
		assertEquals(2.5, mEd.mStartVarPanel.getVarighet(), 0);

		// a new duration moves the amp curve that the mixer plays by; a curve of one point keeps it
		Kurve amp = lyd.getAmpKurve(), en = new Kurve("en", 0.0, 1.0, null);
		en.leggTil(0.0, 0.5);
		// After setVarighet(2.0), the breakpoints the mixer plays by must read 0 at 1 s.
		DSP2Test.edt(() -> { amp.leggTil(1, 2.0, 0.0); lyd.setVarighet(2.0); en.setVarighet(2.0); });
		assertEquals(0.0, amp.breakpoints.getValue(1.0), 1e-9);
		// The one-point curve keeps its point at 0.
		assertEquals(0.0, en.get(0).x, 0);
	}

	@Test
	public void angreDragEtterNyttPunkt() throws Exception
	{
		LydAdditiv lyd = new LydAdditiv(null, null, mPrefs);
		vis(lyd);
		Kurve k = (Kurve) lyd.getKurveListe().get(1);
		double w = mEd.mKurveArea.getWidth(), var = k.getVarighet();
		double y1 = y(k, k.getValue(1.0));
		double y0 = y(k, k.get(0).y);

		// a point above the curve's range is not added, and undo then removes none
		DSP2Test.edt(() -> k.leggTilEkstra(1, 1.0, k.getMaxY() + 1));
		tast(CTRL, KeyEvent.VK_Z);
		assertEquals(2, k.getSize());

		// add a point at 1 s, then drag the start point down
		klikk(0, 1 + w / var, y1);
		// The start point's y and the added point, before the drag.
		double[] foer = { k.get(0).y, k.get(1).x, k.get(1).y };
		mus(MouseEvent.MOUSE_PRESSED, 0, 1, y0);
		mus(MouseEvent.MOUSE_DRAGGED, 0, 1, y0 + 30);
		mus(MouseEvent.MOUSE_RELEASED, 0, 1, y0 + 30);
		double etter = k.get(0).y;
		assertTrue(etter < foer[0] - 0.1);

		tast(CTRL, KeyEvent.VK_Z);
		// Undo reverses only the drag, and the added point stays.
		assertArrayEquals(foer, new double[] { k.get(0).y, k.get(1).x, k.get(1).y }, 1e-9);
		tast(CTRL, KeyEvent.VK_Y);
		assertArrayEquals(new double[] { etter, foer[1], foer[2] }, new double[] { k.get(0).y, k.get(1).x, k.get(1).y }, 1e-9);
	}

	// The editor's play control with this tooltip
	private JButton knapp(String tips)
	{
		return DSP2Test.alle(mEd, JButton.class).stream().filter(b -> tips.equals(b.getToolTipText())).findFirst().get();
	}

	private void klikk(JButton b) throws Exception
	{
		DSP2Test.edt(b::doClick);
	}

	// Waits until the player has passed t seconds, and returns where the marker is
	private double ventTil(double t) throws Exception
	{
		// This polls every 10 ms for up to about 3 s, then flushes the queue so the marker has
		// been updated.
		for (int i = 0; i < 300 && DasMixer.uberThis.getSingleFilePlayerTime() < t; i++) Thread.sleep(10);
		DSP2Test.edt(() -> {});
		assertTrue(DasMixer.uberThis.getSingleFilePlayerTime() >= t);
		return mEd.getLyd().getSpilleMarkor().getFraVerdi();
	}

	@Test
	public void forhaandsvisning() throws Exception
	{
		LydBasis lyd = new LydBasis(null, null, mPrefs);
		lyd.setSamples(new short[3 * 44100]);
		vis(lyd);
		// Buttons are found by tooltip. Play and pause carry their key after two spaces.
		JButton rewind = knapp(mPrefs.tr("DSP2_rewind_msg")), play = knapp(mPrefs.tr("DSP2_play_msg") + "  SPACE"),
			pause = knapp(mPrefs.tr("DSP2_pause_msg") + "  RETURN");

		// play: the marker follows; pause holds it; pause again resumes
		klikk(play);
		assertTrue(lyd.isPlaying());
		// By the time 0.2 s has played, the marker must have moved past 0.1 s.
		assertTrue(ventTil(0.2) > 0.1);
		klikk(pause);
		assertTrue(lyd.isPaused());
		double t = DasMixer.uberThis.getSingleFilePlayerTime(), markor = lyd.getSpilleMarkor().getFraVerdi();
		Thread.sleep(200);
		assertEquals(t, DasMixer.uberThis.getSingleFilePlayerTime(), 0);
		assertEquals(markor, lyd.getSpilleMarkor().getFraVerdi(), 0);
		klikk(pause);
		assertTrue(lyd.isPlaying());
		assertTrue(ventTil(t + 0.2) > t);

		// rewind while playing starts again from 0; play while playing stops, the marker back at 0
		klikk(rewind);
		assertTrue(lyd.isPlaying());
		assertTrue(DasMixer.uberThis.getSingleFilePlayerTime() < t);
		ventTil(0.1);
		klikk(play);
		assertTrue(lyd.isStopped());
		assertEquals(0.0, lyd.getSpilleMarkor().getFraVerdi(), 0);

		// at fewer pixels than seconds the ruler still paints to its end
		Editor.KurveArea[] smal = new Editor.KurveArea[1];
		// A curve area 2 px wide for a 3 s sound, so it has fewer pixels than seconds.
		DSP2Test.edt(() -> { smal[0] = mEd.new KurveArea(lyd); smal[0].setSize(2, 100); });
		// The paint runs on a daemon thread with a 5 s join, so a paint that never ends fails the
		// test instead of hanging it.
		Thread maler = new Thread(() -> smal[0].paint(new BufferedImage(2, 100, BufferedImage.TYPE_INT_RGB).getGraphics()));
		maler.setDaemon(true);
		maler.start();
		maler.join(5000);
		assertFalse(maler.isAlive());
	}
}
