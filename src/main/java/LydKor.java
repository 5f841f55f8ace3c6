import java.awt.Color;

/**
 * <p>Koreffekt: innlyden sendes gjennom en sinusmodulert forsinkelse med
 * tilbakekobling og blandes med originalen.</p>
 * 
 */
public class LydKor extends Lyd
{

	/**
	 * @see Lyd#getAlg()
	 */
	public String getAlg() {
		return mPrefs.tr("Lyd_kor_navn");
	}

	/**
	 * @see Lyd#getType()
	 */
	public int getType() {
		return 1;
	}

	/**
	 * Lager en koreffekt av innlyden.
	 * 
	 * @param lyd
	 *            inngangslydobjektet.
	 * @param navn
	 *            navnet som gis videre til Lyd.
	 * @param prefs
	 *            En referanse til programmets preferanser.
	 */
    LydKor(Lyd lyd, String navn, Prefs prefs) {
	    	super(lyd, navn, prefs);
    }
	protected void setKurver() {
    	Kurve x;
    	
    	x = new Kurve(mPrefs.tr("Lyd_kor_krv_frekvens"), 0.1, 10.0, mUndoSupport);
    	x.leggTil(0.0, 0.3);
    	x.leggTil(getVarighet(), 0.7);

    	x.setColor(Color.blue);
    	mKurveListe.add(x);

	x = new Kurve(mPrefs.tr("Lyd_kor_krv_dybde"), 0.0, 0.02, mUndoSupport);
	x.leggTil(0.0, 0.002);
	x.leggTil(getVarighet(), 0.019);
	x.setColor(Color.red);
	mKurveListe.add(x);
	
	x = new Kurve(mPrefs.tr("Lyd_kor_krv_feedback"), 0.0, 0.9, mUndoSupport);
	x.leggTil(0.0, 0.8);
	x.leggTil(getVarighet(), 0.1);
	x.setColor(Color.green);
	mKurveListe.add(x);
	
	setParamEndret(true);
    }
    
  protected void setParametre() {
	Parameter p;

	p = new Parameter(mPrefs.tr("Lyd_kor_par_miks"), 0.5, 0.0, 1.0);
	mParameterListe.add(p);

	setParamEndret(true);		
    }
  /**
   * Sjekker at varigheten ikke gir et for stort array.
   */
  public boolean canCompute() {
  	if (this.getVarighet() * 48000.0 > mPrefs.maxArrayLen) {
		Warning.print("Duration too long. Can not compute.\n");
  		return false;
	}
  	return true;
  }
  public void lagLyd() 
	{
		System.out.println("LydKor.lagLyd" );
		//
		// Konstanter.
		double twoPiTs 		= 2*Math.PI / mSampleRate;
		double t 			= 0.0;
		double ts 		= 1.0 / mSampleRate;	

		long writePtr 	= 0; 	// skriveposisjon i forsinkelsen
		double outputSignal 	= 0; 	// forsinket signal
		double fase 			= 0; 	// fase

		//
		// Definering parameter.
		double paraMiks =
			getParameter(mPrefs.tr("Lyd_kor_par_miks")).getVal();
		
		double notMiks = 1.0 - paraMiks;

		short circBuf[] = new short[50000];
		for (int i = 0; i < 50000; i++) 
			circBuf[i] = 0;
					
		Kurve freq 		= getKurve(mPrefs.tr("Lyd_kor_krv_frekvens"));
		Kurve depth 	= getKurve(mPrefs.tr("Lyd_kor_krv_dybde"));
		Kurve feedback 	= getKurve(mPrefs.tr("Lyd_kor_krv_feedback"));

		short in_samples[] = mInnLyd.getSamples();
		short out_samples[] = getSamples();
		
		int i = 0;
		int iters = 0;
		
		while (true) {

			if (i >= mNSamples)
				break;

			if (Thread.currentThread().isInterrupted())
				break;

			// Forsinkelsen svinger sinusformet rundt halve dybden.
			double f1 				= depth.getValue(t) * mSampleRate / 2;
			double feedbackCoeff	= feedback.getValue(t);
			double incr 			= freq.getValue(t) * twoPiTs;
			double delay 		= (Math.sin(fase)+1) * f1 + 1.0;
			double sampl_delay 		= (long)delay; 
			fase = fase + incr;
			// frac weights the nearer sample in the linear interpolation.
			double frac = 1.0 - delay + sampl_delay;
			
			
			// Skriver utbufferets nåværende verdi til forsinkelsen.
			circBuf[(int)writePtr] 	= out_samples[i]; 

			// Leser delayet. Interpolerer mellom 2 verdier lineært.
			long x = (long)(writePtr - sampl_delay + 1);
			// Read indices wrap at 48000 to match writePtr. The buffer has 50000 entries.
			if (x < 0) 
				x = x + 48000;
			double readDelayV1 = circBuf[(int)x];
			
			x = (long)(writePtr - sampl_delay);
			if (x < 0)
				x = x + 48000;
			double readDelayV2 = readDelayV1 - circBuf[(int)x];
			outputSignal = (long)(circBuf[(int)x] + frac * readDelayV2);
			
			// Blander forsinket signal med innlyden.
    		short y = (short)((1.0 - feedbackCoeff) * outputSignal * paraMiks + 
								in_samples[i] * notMiks);    		
    		   		
			out_samples[i] = y;

			// Tilbakekobling til forsinkelsen.
			circBuf[(int)writePtr] = (short)(y + feedbackCoeff * outputSignal);
			
			writePtr++;
			if(writePtr == 48000) 
				writePtr = 0;

			i++;
			t = t + ts;
			iters++;
			if (iters/1000.0 == iters/1000) {
				report((double)iters/mNSamples);
				}
		}

		setSamples(out_samples);

		//
		// Markerer at lyden er oppdatert.
		setParamEndret(false);

		setChanged();
		notifyObservers();

	}
}
