import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Jobs 2 and 3: the generators and processors compute sound that stays in range, and stop when
 * interrupted.
 */
public class LydBeregningTest
{
	/** A 4 s input holding one value. */
	static LydBasis likestroem(int v)
	{
		LydBasis inn = new LydBasis(null, null, Fixture.prefs());
		short[] s = new short[inn.getNSamples()];
		Arrays.fill(s, (short) v);
		inn.setSamples(s);
		return inn;
	}

	/** The largest step between neighbours: a sum wrapped past the short range jumps by about 65536. */
	static int hopp(short[] s)
	{
		int m = 0;
		// The difference is taken in int, so a step from 32767 to -32768 counts as 65535 and is
		// not wrapped.
		for (int i = 1; i < s.length; i++) m = Math.max(m, Math.abs(s[i] - s[i - 1]));
		return m;
	}

	@Test
	public void summerOverShortKlippes()
	{
		// Additive: every partial at full weight and the amplitude curve at its top
		LydAdditiv a = new LydAdditiv(null, null, Fixture.prefs());
		for (Object p : a.getParameterListe()) ((Parameter) p).setVal(1);
		((Kurve) a.getKurveListe().get(1)).get(0).y = Math.log(20000);
		a.lagLyd();
		assertTrue(hopp(a.getSamples()) < 40000);

		// Harmoni: a loud input, all wet; both windowed taps overlap
		LydHarmoni h = new LydHarmoni(likestroem(30000), null, Fixture.prefs());
		((Parameter) h.getParameterListe().get(0)).setVal(1);
		h.lagLyd();
		assertTrue(hopp(h.getSamples()) < 40000);
	}

	@Test
	public void romklangMedEtterklangNull()
	{
		// the comb filters get no feedback, so the reverb is the early reflections, not silence
		LydRomklang r = new LydRomklang(likestroem(10000), null, Fixture.prefs());
		((Parameter) r.getParameterListe().get(0)).setVal(0);
		r.lagLyd();
		// At 44100 Hz, index 44100 is 1 s into the output, well inside the 4 s input.
		assertTrue(r.getSamples()[44100] > 10000);
	}

	@Test
	public void lesingForbiInnlydensSlutt() throws Exception
	{
		// a 0.1 s ramp: a note that reads past its end holds the last sample
		LydBasis inn = new LydBasis(null, null, Fixture.prefs());
		short[] s = new short[4410];
		for (int i = 0; i < s.length; i++) s[i] = (short) (i * 7);
		inn.setSamples(s);
		LydMelodigenerator m = new LydMelodigenerator(inn, null, Fixture.prefs());
		m.lagLyd();
		// 4409 * 7 = 30863 is the input's last and largest value, so a note that holds it stays
		// within 0..30863.
		for (short v : m.getSamples()) assertTrue(v >= 0 && v <= 4409 * 7);

		// AlgKomp made 2 s long from the same 0.1 s input reads no index past the input's end
		LydAlgKomp a = new LydAlgKomp(inn, null, Fixture.prefs());
		// The samples are allocated again after the new duration is set. The test passes if no
		// index past the end is read, which would throw.
		a.setVarighet(2.0);
		a.allokerSamples();
		a.lagLyd();
	}

	@Test
	public void melodigeneratorensNoterLiggerRundtTillegget()
	{
		// spread 1 around offset 0: some of 50 notes lie below the note of spread 0
		LydMelodigenerator m = new LydMelodigenerator(likestroem(0), null, Fixture.prefs());
		m.setScale(new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
		double midt = m.getWeightedNote(0, 0);
		boolean under = false;
		// The notes are random, so 50 tries keep a spurious failure unlikely.
		for (int i = 0; i < 50; i++) under |= m.getWeightedNote(1, 0) < midt;
		assertTrue(under);
	}

	@Test
	public void avbruddUnderRapportStopperBeregningen()
	{
		// the interrupt comes while report sleeps after the first block
		LydAdditiv a = new LydAdditiv(null, null, Fixture.prefs());
		int[] rapporter = {0};
		// The counter is read and incremented in one expression, so only the first Double report
		// interrupts.
		a.addObserver((o, arg) -> { if (arg instanceof Double && rapporter[0]++ == 0) Thread.currentThread().interrupt(); });
		a.lagLyd();
		assertTrue(Thread.interrupted());	// also clears the flag for the next tests
		// Exactly one report shows that the computation stopped after the first block.
		assertEquals(1, rapporter[0]);
	}
}
