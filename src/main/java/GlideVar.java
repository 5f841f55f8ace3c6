/**
 * En verdi som glir mot et mål: startverdi og glidefaktor.
 */
public class GlideVar
{
	private float mVerdi;
	private float mFaktor;

	/**
	 * Both values are only stored; no method in this class changes them.
	 */
	public GlideVar(float verdi, float faktor)
	{
		mVerdi = verdi;
		mFaktor = faktor;
	}
}
