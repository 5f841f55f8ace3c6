import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Granulation's random curves (pitch, amp, scatter, range, filter) draw new values each time. */
public class LydGranuleringTest
{
	@Test
	public void toBeregningerErUlike()
	{
		LydAdditiv inn = new LydAdditiv(null, null, Fixture.prefs());
		inn.lagLyd();
		LydGranulering a = new LydGranulering(inn, null, Fixture.prefs());
		LydGranulering b = new LydGranulering(inn, null, Fixture.prefs());
		a.lagLyd();
		b.lagLyd();
		// not only in the last bits of a rounding: many samples are far apart
		short[] x = a.getSamples(), y = b.getSamples();
		int ulike = 0;
		for (int i = 0; i < x.length; i++) if (Math.abs(x[i] - y[i]) > 100) ulike++;
		assertTrue(ulike > x.length / 10);
	}
}
