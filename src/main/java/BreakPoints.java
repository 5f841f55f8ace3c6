import java.awt.geom.Point2D;
import java.util.LinkedList;

/**
 * En kopi av en kurve (x i sekunder fra lydens start, y verdi) som miksetråden kan lese trygt
 * mens kurven endres: setBreaks lager nye tabeller og bytter dem inn i ett steg.
 */
public class BreakPoints
{
	private static class Punkter
	{
		double[] x;
		double[] y;
	}

	/**
	 * The field is volatile, and a published Punkter is never changed again. A reader therefore
	 * sees either the old set of tables or the complete new set.
	 */
	private volatile Punkter mPunkter = null;

	/** Tar en kopi av punktene (Point2D.Double, x stigende). */
	public void setBreaks(LinkedList liste)
	{
		Punkter p = new Punkter();
		int n = (liste == null) ? 0 : liste.size();
		p.x = new double[n];
		p.y = new double[n];
		for (int i = 0; i < n; i++)
		{
			Point2D.Double pt = (Point2D.Double) liste.get(i);
			p.x[i] = pt.x;
			p.y[i] = pt.y;
		}
		mPunkter = p;
	}

	/**
	 * Verdien ved tid t (sekunder), lineært mellom punktene; før første punkt gis første verdi,
	 * etter siste punkt siste verdi. Uten punkter gis 0.
	 */
	public double getValue(double t)
	{
		// The reference is read once, so x and y come from the same swap even if setBreaks runs in
		// between.
		Punkter p = mPunkter;
		if (p == null || p.x.length == 0) return 0.0;
		int n = p.x.length;
		if (t <= p.x[0]) return p.y[0];
		if (t >= p.x[n - 1]) return p.y[n - 1];

		// Binærsøk etter segmentet x[lo] <= t < x[hi].
		int lo = 0, hi = n - 1;
		while (hi - lo > 1)
		{
			int mid = (lo + hi) >>> 1;
			if (p.x[mid] <= t) lo = mid;
			else hi = mid;
		}
		double dx = p.x[hi] - p.x[lo];
		// Equal x values make a zero-width segment, so the left value is returned instead of
		// dividing by zero.
		if (dx <= 0.0) return p.y[lo];
		// For example, points (0,0) and (2,10) with t=0.5 give 2.5.
		return p.y[lo] + (t - p.x[lo]) * (p.y[hi] - p.y[lo]) / dx;
	}
}
