/**
 * Romklang i Freeverb-stil for DasMixer: summen av venstre og høyre går gjennom åtte parallelle
 * dempede kamfiltre og så fire allpassfiltre i serie, for hver kanal (høyre med litt lengre
 * forsinkelser). wet 0..1 blander fra tørt signal til bare romklang.
 */
public class FreeVerb
{
	private static final int[] COMBS = { 1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617 };
	private static final int[] ALLPASSES = { 556, 441, 341, 225 };
	private static final int SPREAD = 23;
	private static final float FIXED_GAIN = 0.015f;
	private static final float FEEDBACK = 0.84f;
	private static final float DAMP = 0.2f;
	private static final float SCALE_WET = 3.0f;

	private float[][][] mComb = new float[2][COMBS.length][];
	private float[][] mFilter = new float[2][COMBS.length];
	private float[][][] mAllpass = new float[2][ALLPASSES.length][];
	private int[][] mCombIdx = new int[2][COMBS.length];
	private int[][] mAllpassIdx = new int[2][ALLPASSES.length];
	/**
	 * The default wet of 1/3 makes wet*SCALE_WET equal 1.
	 */
	private float mWet = 1.0f / SCALE_WET;

	public FreeVerb(int srate)
	{
		// Delay lengths scale with the rate; at 44100 the table values are used as they are.
		double k = srate / 44100.0;
		for (int c = 0; c < 2; c++)
		{
			// The right channel's delays are SPREAD (23) samples longer than the left's, which
			// keeps the two tails apart.
			for (int i = 0; i < COMBS.length; i++)
				mComb[c][i] = new float[(int) ((COMBS[i] + c * SPREAD) * k)];
			for (int i = 0; i < ALLPASSES.length; i++)
				mAllpass[c][i] = new float[(int) ((ALLPASSES[i] + c * SPREAD) * k)];
		}
	}

	/** Regner n rammer fra in til out (de kan være samme tabeller). */
	public void compute(int n, float[][] in, float[][] out)
	{
		for (int i = 0; i < n; i++)
		{
			// Both inputs are read before either output is written, which is what lets in and out
			// be the same arrays.
			float l = in[0][i], r = in[1][i];
			// One mono sum feeds both channels' filters.
			float input = (l + r) * FIXED_GAIN;
			// The dry signal falls as wet rises; at wet 1 only the reverb is heard.
			out[0][i] = l * (1 - mWet) + kanal(0, input) * mWet * SCALE_WET;
			out[1][i] = r * (1 - mWet) + kanal(1, input) * mWet * SCALE_WET;
		}
	}

	private float kanal(int c, float input)
	{
		float ut = 0;
		for (int j = 0; j < COMBS.length; j++)
		{
			float[] buf = mComb[c][j];
			int p = mCombIdx[c][j];
			float y = buf[p];
			// This one-pole lowpass in the feedback path damps high frequencies more with each
			// round trip.
			mFilter[c][j] = y * (1 - DAMP) + mFilter[c][j] * DAMP;
			buf[p] = input + mFilter[c][j] * FEEDBACK;
			// The index wraps around the circular delay.
			mCombIdx[c][j] = (p + 1 == buf.length) ? 0 : p + 1;
			ut += y;
		}
		for (int j = 0; j < ALLPASSES.length; j++)
		{
			float[] buf = mAllpass[c][j];
			int p = mAllpassIdx[c][j];
			float y = buf[p];
			// This is an allpass stage with feedback 0.5, and the stages run in series.
			buf[p] = ut + y * 0.5f;
			ut = y - ut;
			mAllpassIdx[c][j] = (p + 1 == buf.length) ? 0 : p + 1;
		}
		return ut;
	}

	public void setWet(float wet)
	{
		mWet = wet;
	}

	public float getWet()
	{
		return mWet;
	}

	/** Tømmer alle forsinkelser, så ingen hale fra før henger igjen. */
	public void reset()
	{
		for (int c = 0; c < 2; c++)
		{
			for (int i = 0; i < COMBS.length; i++)
			{
				java.util.Arrays.fill(mComb[c][i], 0f);
				mFilter[c][i] = 0f;
			}
			for (int i = 0; i < ALLPASSES.length; i++)
				java.util.Arrays.fill(mAllpass[c][i], 0f);
		}
	}
}
// END class FreeVerb
