/**
 * <p>Transponerer innlyden med to forsinkelsestapper som krysstones med et
 * cosinusvindu, og blander resultatet med innlyden.</p>
 *
 */
public class LydHarmoni extends Lyd {

	/**
	 * @see Lyd#getAlg()
	 */
	public String getAlg() {
		return mPrefs.tr("Lyd_harmoni_navn");
	}

	/**
	 * @see Lyd#getType()
	 */
	public int getType() {
		return 1;
	}
	/**
	 * Lager en harmonisering av innlyden.
	 * @param lyd inngangslydobjektet.
	 * @param navn navnet som gis videre til Lyd.
	 * @param prefs En referanse til programmets preferanser.
	 */
	LydHarmoni(Lyd lyd, String navn, Prefs prefs) {
	   	super(lyd, navn, prefs);
	}
	protected void setKurver() {
		Kurve x;

		x = new Kurve(mPrefs.tr("Lyd_harmoni_krv_intervall"), -12.0, 12.0, mUndoSupport);
		x.leggTil(0.0, -4.0);
		x.leggTil(getVarighet(), 4.0);
		
		mKurveListe.add(x);
	    
		setParamEndret(true);
	}
	protected void setParametre() {
		Parameter p;

		p = new Parameter(mPrefs.tr("Lyd_harmoni_par_miks"), 0.5, 0.0, 1.0);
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
		System.out.println("LydHarmoni.lagLyd");
		
		long delayBufWtr  = 0;
		double pos = 0;
		// Minste forsinkelse i samples.
		int minStart = 5000;
		
		double amp; 
		
		/*Laster opp cosine-vinduet. */
		double[] wind = new double[(int)(4096 * 1.001)];
		// The window is indexed by phase*4096 with phase in [0,1). Distance is measured from the
		// nearer edge, so the window is symmetric.
		for (int i = 0; i < 4095; i++) {
			int avstand;
			if (i >= 2048)
				avstand = 4096 - i;
			else
				avstand = i;
			// The window is zero within 512 entries of an edge. It ramps to 1 by 1546, shaped as a
			// quarter cosine.
			if (avstand < 512)
				amp=0;
			else if (avstand >= 1546)
				amp=1;
			else
				amp = (avstand - 512) / 1024.0;
			wind[i] = Math.cos(
				Math.PI/2*(1.0 - amp));
			}

		double rrate;
		double frac;
		double in1;
		double out1;
		int out3;
		double halvtone;
		
		// Ringbufferet for forsinkelsen nullstilles.
		   short[] inutbuffer = new short[11000];
		   for (int i = 0; i < 11000; i++)  { 
			   inutbuffer[i] = 0;
		   }
		   
		   double ts = 1.0 / mSampleRate;
		   double t = 0.0;
		   
			
		    // Multiplying semitones by ln2/12 and exponentiating gives the frequency ratio.
		    halvtone = Math.log(2) / 12.0;// En halvtone.

		// Lengden på forsinkelsessveipet i samples.
		double y = mSampleRate * 0.065;

		short in_samples[] = mInnLyd.getSamples();
		
		short samples[] = getEmptySamples();

		Kurve x;
		
		int count = 0;
		int iters = 0;
		
		x=getKurve(mPrefs.tr("Lyd_harmoni_krv_intervall"));
		
		while(true) {
			
			if (count >= mNSamples)
				break;

			if(Thread.currentThread().isInterrupted())
				break;
			
			// rrate = (1 - ratio)/y is the phase step per sample. For example, +12 semitones gives
			// -1/y, so the delay sweeps its full y samples once per y samples.
			rrate = Math.exp(x.getValue(t) *
					 halvtone);
			rrate = 1 - rrate;
			rrate = rrate / y;
					
			// Første tapp.
			double phase = (pos - (int)pos) ;
			// The tap delay is minStart plus phase times y samples. The 0.065 s sweep at 44100 Hz
			// spans about 2866 samples.
			in1 = y * phase + minStart;
				out3 = (int)in1;
			frac = 1.0 - in1 + out3;

			// Skriver innlyden til ringbufferet.
			if(count < mInnLyd.mNSamples)   
				inutbuffer[(int)delayBufWtr] = in_samples[count];
			
			// Read indices wrap at 10000, the same point where delayBufWtr wraps.
			long j = (delayBufWtr - out3); 
			 if (j < 0)
		   			  j = j + 10000;
				long v2 = inutbuffer[(int)j];
				  j = (delayBufWtr - out3 + 1);
				  if (j < 0) 
		 			  j = j + 10000;
				  long v3 = inutbuffer[(int)j] - v2;
				   // Vinduet gir kryssfading mellom de to tappene.
					out1 = wind[(int)(Math.abs(phase) * 4096)] * (v2 + frac * v3);

			// Andre tapp, en halv periode forskjøvet.
    double phase2=(pos + 0.5 - (int)(pos+0.5));
    
    pos = pos + rrate; 
	in1 = y * phase2 + minStart;
out3 = (int)in1;
	double frac2 = 1.0 - in1 + out3;

	j = (delayBufWtr - out3);
	if (j < 0) j = j + 10000;
	v2 = inutbuffer[(int)j];
	j = (delayBufWtr - out3 + 1);
	if (j < 0) j = j + 10000;
	double v4 = ((double)inutbuffer[(int)j] - (double)v2);
	out1 = out1 + wind[(int)(Math.abs(phase2) * 4096)] * ((double)v2 + frac2 * v4);

			if (count < mInnLyd.mNSamples) {
				double miks = getParameter(mPrefs.tr("Lyd_harmoni_par_miks")).getVal();
				// The dry signal reads count-minStart, so the first 5000 output samples are left
				// silent.
				if (count < minStart) {
					samples[count] = (short)0;
				} else{
					samples[count] = (short)(int)Math.max(-32768, Math.min(32767, (1.0-miks)*
							in_samples[count-minStart]+miks*out1));
				}
			}

delayBufWtr++;
count++;
t+=ts;
if (delayBufWtr == 10000)
	delayBufWtr = 0;
		
iters++;
// Progress is reported every 1000 samples.
if (iters/1000.0 == iters/1000) {
	report((double)iters/mNSamples);
	}
	
}    
	      setSamples(samples);

		   setParamEndret(false);
		   setChanged();
		  notifyObservers();
	      
	}
}
