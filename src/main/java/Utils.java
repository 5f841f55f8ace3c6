import java.awt.Color;

/**
 * Felles hjelpemetoder og farger.
 */
public class Utils
{
	public static final Color mYellow       = new Color(1.0f, 0.85f, 0.1f);
	public static final Color mDarkestGrey  = new Color(0.2f, 0.2f, 0.2f);
	public static final Color mDarkGrey     = new Color(0.45f, 0.45f, 0.45f);
	public static final Color mLightGrey    = new Color(0.75f, 0.75f, 0.75f);
	public static final Color mLightestGrey = new Color(0.88f, 0.88f, 0.88f);
	public static final Color mGreen        = new Color(0.0f, 0.5f, 0.1f);

	/** Kutter av v til gitt antall desimaler, for eksempel dtrunc(1.23456, 2) = 1.23. */
	public static double dtrunc(double v, int decimals)
	{
		double f = Math.pow(10, decimals);
		// The cast to long cuts toward zero, so negative values move up: dtrunc(-1.237, 2) =
		// -1.23.
		return ((long) (v * f)) / f;
	}

	/** Skalerer x lineært fra [x1,x2] til [y1,y2]. */
	public static double scale(double x, double x1, double x2, double y1, double y2)
	{
		// An x outside [x1,x2] is extrapolated. Equal x1 and x2 divide by zero. Example: scale(5,
		// 0, 10, 100, 200) = 150.
		return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
	}

	/**
	 * Skalerer de n første verdiene slik at største absoluttverdi blir toppen av short-området.
	 * Bare nuller lar bufferen være som den er.
	 */
	public static void normalize(double[] buf, int n)
	{
		double max = 0.0;
		for (int i = 0; i < n; i++)
			if (Math.abs(buf[i]) > max) max = Math.abs(buf[i]);
		// Returning here keeps an all-zero buffer from being divided by zero.
		if (max == 0.0) return;
		// Example: a peak of 0.5 gives f = 65534, so that peak becomes 32767.
		double f = Short.MAX_VALUE / max;
		for (int i = 0; i < n; i++)
			buf[i] *= f;
	}
}
