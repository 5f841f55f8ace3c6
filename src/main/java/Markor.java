import java.util.Observable;

/**
 * En markør for et utvalg eller avspillingsposisjon, fra og til i sekunder. Hver endring
 * meldes til observatørene med argumentet "markor".
 */
public class Markor extends Observable
{
	private double mFraVerdi = 0.0;
	private double mTilVerdi = 0.0;

	public double getFraVerdi()
	{
		return mFraVerdi;
	}

	public double getTilVerdi()
	{
		return mTilVerdi;
	}

	public void setFraVerdi(double fra)
	{
		// Observers are notified even when the value is unchanged. setChanged is needed, or
		// Observable drops the notification.
		mFraVerdi = fra;
		setChanged();
		notifyObservers("markor");
	}

	public void setTilVerdi(double til)
	{
		mTilVerdi = til;
		setChanged();
		notifyObservers("markor");
	}
}
