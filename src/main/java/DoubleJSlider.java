import javax.swing.JSlider;

/**
 * En JSlider over et område [min,max] av desimaltall, delt i mSteg trinn.
 */
public class DoubleJSlider extends JSlider
{
	private static final int mSteg = 1000;
	private String mNavn = null;
	private double mMin = 0.0;
	private double mMax = 1.0;

	public DoubleJSlider(String navn, double val, double min, double max, boolean enabled)
	{
		super(0, mSteg);
		mNavn = navn;
		mMin = min;
		mMax = max;
		setDoubleValue(val);
		setEnabled(enabled);
	}

	/**
	 * This overrides Component.getName with the name given to the constructor.
	 */
	public String getName()
	{
		return mNavn;
	}

	public double getDoubleValue()
	{
		// Over 0..1, slider value 500 gives 0.5.
		return mMin + getValue() * (mMax - mMin) / mSteg;
	}

	public void setDoubleValue(double val)
	{
		// The value is rounded to the nearest of the mSteg steps.
		setValue((int) Math.round((val - mMin) / (mMax - mMin) * mSteg));
	}

	/**
	 * Et DecimalFormat-mønster med så mange desimaler som ett trinn trenger. For eksempel gir
	 * området 0..1 trinn på 0.001 og "0.000", og 0..100 gir "0.0".
	 */
	public String getDecFormat()
	{
		double trinn = (mMax - mMin) / mSteg;
		// The small epsilon stops an exact power of ten from rounding up an extra decimal, so a
		// step of 0.001 stays at 3 decimals.
		int desimaler = (int) Math.ceil(-Math.log10(trinn) - 1e-9);
		if (desimaler <= 0) return "0";
		StringBuffer s = new StringBuffer("0.");
		for (int i = 0; i < desimaler; i++) s.append('0');
		return s.toString();
	}
}
