import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Granulation: its random curves (pitch, amp, scatter, range, filter) draw new values each time;
 * many grains at one place clip.
 */
public class LydGranuleringTest
{
	@Test
	public void toBeregningerErUlike()
	{
		LydAdditiv inn = new LydAdditiv(null, null, Fixture.prefs());
		// The input is computed once and shared, so the two results can differ only through their
		// own random draws.
		inn.lagLyd();
		LydGranulering a = new LydGranulering(inn, null, Fixture.prefs());
		LydGranulering b = new LydGranulering(inn, null, Fixture.prefs());
		a.lagLyd();
		b.lagLyd();
		// not only in the last bits of a rounding: many samples are far apart
		short[] x = a.getSamples(), y = b.getSamples();
		int ulike = 0;
		for (int i = 0; i < x.length; i++) if (Math.abs(x[i] - y[i]) > 100) ulike++;
		// More than a tenth of all samples must differ.
		assertTrue(ulike > x.length / 10);
	}

	@Test
	public void mangeKornKlippes() throws Exception
	{
		// a loud input, no stretch: toward the end the overlap of 20 sums many grains at one place
		LydGranulering g = new LydGranulering(LydBeregningTest.likestroem(30000), null, Fixture.prefs());
		((Kurve) g.getKurveListe().get(2)).get(1).y = 1;
		// The samples are allocated again after the curve edit, before computing.
		g.allokerSamples();
		g.lagLyd();
		assertTrue(LydBeregningTest.hopp(g.getSamples()) < 40000);
	}
}
