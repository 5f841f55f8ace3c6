import java.awt.Color;

/**
 * <p>Klassen granulerer innlyden.</p>
 * <p>Korn hentes fra innlyden og legges ut igjen, styrt av kurvene for
 * kornlengde, overlapp, strekking, transponering, rekkevidde bakover i innlyden,
 * inn- og utfasing (splice), tilfeldig transponering, tilfeldig filtrering,
 * tilfeldig amplitude og spredning av kornenes plassering.</p>
 */
public class LydGranulering extends Lyd
{

	/**
	 * @see Lyd#getAlg()
	 */
	public String getAlg() {
		return mPrefs.tr("Lyd_granulering_navn");
	}
	/**
	 * @see Lyd#getType()
	 */
	public int getType() {
		return 1;
	}

	/**
	 * Lager en granulering av innlyden.
	 * @param lyd inngangslydobjektet
	 * @param navn navnet som gis videre til Lyd.
	 * @param prefs En referanse til programmets preferanser.
	 */
	LydGranulering(Lyd lyd, String navn, Prefs prefs) {
	   	super(lyd, navn, prefs);
	}
	/**
	 * All curves are looked up again in lagLyd by their translated names, so each name here must
	 * match the one passed to getValue there.
	 */
	protected void setKurver() {
		Kurve kurve;

		kurve = new Kurve(mPrefs.tr("Lyd_granulering_krv_grain"), 0.01, 1.0, mUndoSupport);
		kurve.leggTil(0.0, 0.1);
		kurve.leggTil(getVarighet(), 0.04);
		kurve.setColor(Color.green);
		mKurveListe.add(kurve);

		kurve = new Kurve(mPrefs.tr("Lyd_granulering_krv_overlap"), 0.5, 30.0, mUndoSupport);
		kurve.leggTil(0.0, 1.0);
		kurve.leggTil(getVarighet(), 20.0);
		kurve.setColor(Color.yellow);
		mKurveListe.add(kurve);

		kurve = new Kurve(mPrefs.tr("Lyd_granulering_krv_stretch"), 0.5, 10.0, mUndoSupport);
		kurve.leggTil(0.0, 1.0);
		kurve.leggTil(getVarighet(), 5.0);
		kurve.setColor(Color.pink);
		mKurveListe.add(kurve);

		kurve = new Kurve(mPrefs.tr("Lyd_granulering_krv_pitch"), -24.0, 24.0, mUndoSupport);
		kurve.leggTil(0.0, -12.0);
		kurve.leggTil(getVarighet(), 12.0);
		kurve.setColor(Color.blue);
		mKurveListe.add(kurve);

		kurve = new Kurve(mPrefs.tr("Lyd_granulering_krv_range"), 0.0, 2.0, mUndoSupport);
		kurve.leggTil(0.0, 0.1);
		kurve.leggTil(getVarighet(), 0.04);
		kurve.setColor(Color.cyan);
		mKurveListe.add(kurve);

		kurve = new Kurve(mPrefs.tr("Lyd_granulering_krv_splice"), 0.005, 0.5, mUndoSupport);
		kurve.leggTil(0.0, 0.01);
		kurve.leggTil(getVarighet(), 0.1);
		kurve.setColor(Color.white);
		mKurveListe.add(kurve);
		
		kurve = new Kurve(mPrefs.tr("Lyd_granulering_krv_pitchrandom"), 0.0, 24.0, mUndoSupport);
		kurve.leggTil(0.0, 2.0);
		kurve.leggTil(getVarighet(), 18.0);
		kurve.setColor(Color.gray);
		mKurveListe.add(kurve);
		
		kurve = new Kurve(mPrefs.tr("Lyd_granulering_krv_filterrandom"), 0.0, 100.0, mUndoSupport);
		kurve.leggTil(0.0, 10.0);
		kurve.leggTil(getVarighet(), 70.0);
		kurve.setColor(Color.orange);
		mKurveListe.add(kurve);

		kurve = new Kurve(mPrefs.tr("Lyd_granulering_krv_amprandom"), 0.0, 100.0, mUndoSupport);
		kurve.leggTil(0.0, 10.0);
		kurve.leggTil(getVarighet(), 70.0);
		kurve.setColor(Color.red);
		mKurveListe.add(kurve);

		kurve = new Kurve(mPrefs.tr("Lyd_granulering_krv_scatter"), 0.0, 1.0, mUndoSupport);
		kurve.leggTil(0.0, 0.1);
		kurve.leggTil(getVarighet(), 0.9);
		kurve.setColor(Color.black);
		mKurveListe.add(kurve);
		
		setParamEndret(true);
	}
	protected void setParametre() {
	}
	/**
	 * Sjekker at resultatet ikke blir større enn største tillatte arraylengde.
	 */
	public boolean canCompute() {
		// The output may run the whole duration at up to 48000 Hz past the end of the input. For
		// example, 10 s adds 480000 samples to the input length.
		if (this.getVarighet() * 48000.0 +
				   mInnLyd.getNSamples() > mPrefs.maxArrayLen) {
			Warning.print("Sample too long. Can not granulate.\n");
			return false;
		}
		return true;
	}

	public void lagLyd() 
	{
		System.out.println("LydGranulering.lagLyd");

		double nextTime = 0.0;
		int outNSamples = 0;
		double pos = 0.0;
		double sampleTime = 0.0;
		double v1 = 0.0, v2 = 0.0;
		double startTid = 0;
		double grainSize = 0;
		double overlap;
		double stretchFactor;
		double pitchTrans;
		double range;
		double splice;
		double pitchRandom;
		double filterRandom;
		double ampRandom;
		double dither;
		
		// Innlydens samples.
		short in_samples[] = mInnLyd.getSamples();
		// Utbufferet som kornene legges inn i.
		short samples[] = getSamples();
		
		int iters = 0;
		
		// Each pass places one grain. Curve values are read at the grain's output time nextTime.
		while (true) {
			
			if(Thread.currentThread().isInterrupted())
				break;

			// Stopper når kornet ville gå forbi varigheten.
			if (nextTime + grainSize >= getVarighet())
				break;

			// Henter verdiene ut fra kurvene.
			grainSize = getValue(mPrefs.tr("Lyd_granulering_krv_grain"), nextTime);
			
			overlap = getValue(mPrefs.tr("Lyd_granulering_krv_overlap"), nextTime);
			
			stretchFactor = getValue(mPrefs.tr("Lyd_granulering_krv_stretch"), nextTime);
			
			pitchTrans = getValue(mPrefs.tr("Lyd_granulering_krv_pitch"), nextTime);
			
			range = getValue(mPrefs.tr("Lyd_granulering_krv_range"), nextTime);
			
			splice = getValue(mPrefs.tr("Lyd_granulering_krv_splice"), nextTime);
			
			pitchRandom = getValue(mPrefs.tr("Lyd_granulering_krv_pitchrandom"), nextTime);
			
			filterRandom = getValue(mPrefs.tr("Lyd_granulering_krv_filterrandom"), nextTime);
			
			ampRandom = getValue(mPrefs.tr("Lyd_granulering_krv_amprandom"), nextTime);
			
			dither = getValue(mPrefs.tr("Lyd_granulering_krv_scatter"), nextTime);

			// Transponering med tilfeldig avvik, i halvtoner.
			double pitchNoise = 2.0 * Math.random() - 1.0;
			pitchTrans = pitchTrans + pitchRandom * pitchNoise;
			// This converts semitones to a playback rate: +12 gives 2.0, -12 gives 0.5, and 0
			// gives 1.0.
			double rate = Math.pow(2.0, pitchTrans / 12.0);
			double ampNoise = 2.0 * Math.random() - 1.0;
			// ampRandom is a percentage. The factor 0.1 leaves headroom, because the envelope
			// peaks at 2 and overlapping grains add up.
			double amp = (1.0 + ampRandom * ampNoise / 100.0) * 0.1;

			// This is the fade length in samples. For example, 0.01 s at 44100 Hz gives 441.
			int stepsInSplice = (int)(splice * mSampleRate);

			// Sjekker at ikke kornet er for lite.
			if (grainSize < 2.0 * splice)
				grainSize = 2.0 * splice;

			// Kornet kan hentes et stykke bakover i innlyden.
			startTid = nextTime - range * Math.random();

			// If the start would fall before the input begins, the grain is read from nextTime
			// instead.
			if (startTid < 0)
				startTid = nextTime;

			int inStartPos = (int)(startTid*mSampleRate);


			sampleTime = 0.0;	

			// The write position is pos plus a random offset of up to dither times the grain
			// spacing, in samples.
			int outPos = (int)((pos + dither *
					Math.random() *
					grainSize / overlap) * mSampleRate);

			// Tilfeldig lavpassfilter (tilstandsvariabelfilter) for kornet.
			double filterState=0;
			double feedBack=0;
			double lowPassHz = 70*Math.pow(2,7*Math.random() );
			double omega=2*Math.PI*lowPassHz/mSampleRate;
			double random1=(0.0+filterRandom*Math.random()/100.0);

			// q shrinks as random1 grows. With random1 at 0, q is 1/2.8.
			double q=1/(random1*20.0+2.8);
			
			int grainStep=0;
			double grainSamples=mSampleRate*grainSize;
			double out_sample = 0.0;
			// The grain ends at the end of the output buffer, when the read position nears the
			// end, at grainSamples steps, or on interrupt.
			while ((outPos < mNSamples) && (Math.ceil(sampleTime + inStartPos) < (mNSamples - 2)) && (grainStep <= grainSamples) && (!Thread.currentThread().isInterrupted())) {
				
				
				double splicePr = (double)(grainStep) / grainSamples;
				// Inn- og utfasing av kornet.
				double envelope;
				// This is a raised-cosine fade from 0 to 2 over stepsInSplice. It holds at 2, then
				// falls back to 0 over the last splice.
				if (grainStep < stepsInSplice) {
					envelope = 1.0 - Math.cos(Math.PI * (double)grainStep / 
							(double)stepsInSplice);
				} else if (grainStep < grainSamples - stepsInSplice) {
					envelope = 2.0;
				} else {
					envelope = 1.0 + Math.cos(Math.PI* 
							(grainStep - grainSamples + stepsInSplice) / 
							(double)stepsInSplice);
				}

				// Lineær interpolasjon i innlyden; utenfor innlyden beholdes forrige verdi.
				int iv1 = (int)Math.floor(sampleTime);
				int iv2 = iv1 + 1;
				// Both interpolation neighbours must lie inside the input. Otherwise out_sample
				// keeps its previous value.
				if ((iv1 + inStartPos < mInnLyd.mNSamples) && (iv2 + inStartPos < mInnLyd.mNSamples)) {
					v1 = (double)in_samples[iv1 + inStartPos];
					v2 = (double)in_samples[iv2 + inStartPos];
					out_sample = (iv2 - sampleTime) * v1 +
						(sampleTime - iv1) * v2;
				}

				
				// With filterRandom at 0, the filter is skipped and the interpolated sample passes
				// unchanged.
				if (filterRandom != 0) {
					// Selve filteret oppdateres.
					filterState=filterState+omega*feedBack;
					feedBack=feedBack+omega*(out_sample-filterState-q*feedBack);

					// Verdien fra filteret blandes inn med random1 som andel.
					out_sample=feedBack*random1+out_sample*(1.0-random1);
				}		
			
								
				// Legger kornet til utbufferet.
				int io1 = samples[outPos];
				// The sum is formed in int and clamped to the short range before it is stored back.
				io1 += out_sample*envelope*amp;
				samples[outPos] = (short)Math.max(-32768, Math.min(32767, io1));
				

				// outNSamples tracks the highest output index written.
				if (outPos > outNSamples)
					outNSamples = outPos;
				outPos++;
				sampleTime = sampleTime + rate;
				grainStep++;
				
			}


			// Stretch only slows output time, while pos advances in input time. For example, grain
			// 0.1, overlap 2, stretch 5 moves nextTime by 0.01 and pos by 0.05.
			nextTime = nextTime + grainSize / (overlap * stretchFactor);
			pos += grainSize / overlap;

			// Progress is reported every tenth grain.
			if (iters/10.0 == (int)(iters/10.0)) {
			    report(nextTime/mVarighet);
				}
			iters++;

		}

		setSamples(samples);

		   setParamEndret(false);
		   setChanged();
		   notifyObservers();

	}
}
