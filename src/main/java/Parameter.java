/**
 * En navngitt parameter til en algoritme: en verdi i et område [min,max], eller en indeks som
 * velger et alternativ (da uten område, min og max er 0).
 */
public class Parameter
{
	private String mNavn = null;
	private double mVal = 0.0;
	private double mMin = 0.0;
	private double mMax = 0.0;

	Parameter(String navn, double val, double min, double max)
	{
		mNavn = navn;
		mVal = val;
		mMin = min;
		mMax = max;
	}

	/** En indeks-parameter: ingen område. */
	Parameter(String navn, double val)
	{
		// An index parameter has min = max = 0.
		this(navn, val, 0.0, 0.0);
	}

	public String getName()
	{
		return mNavn;
	}

	public double getVal()
	{
		return mVal;
	}

	/**
	 * The value is stored as given, without checking min and max.
	 */
	public void setVal(double val)
	{
		mVal = val;
	}

	public double getMin()
	{
		return mMin;
	}

	public double getMax()
	{
		return mMax;
	}
}
