/**
 * Adds reverberation to the preceding sound: lagLyd sums 19 delayed, weighted copies of the input
 * as early reflections, passes that sum through six parallel comb filters with low-pass feedback,
 * then an allpass filter and an output delay, and mixes the result with the early reflections by
 * the gain curve. The reverb-time parameter sets the comb feedback. The mixed signal is normalized
 * before setSamples and observers are notified. canCompute refuses durations whose length at 48000
 * samples per second exceeds the configured maximum array length.
 */
public class LydRomklang extends Lyd {
    @Override
    public String getAlg() {
	return mPrefs.tr("Lyd_romklang_navn");
    }

    @Override
    public int getType() {
	return 1;
    }

    // Konstruktør
    LydRomklang(Lyd forrige, String teksthode, Prefs prefs) {
	super(forrige, teksthode, prefs);

    }

    protected void setKurver() {
	Kurve gainKurve = new Kurve(mPrefs.tr("Lyd_romklang_krv_gain"),
				    0, 1, mUndoSupport);
	gainKurve.leggTil(0, 0.8);
	gainKurve.leggTil(getVarighet(), 0.8);
	mKurveListe.add(gainKurve);

	setParamEndret(true);
    }

    protected void setParametre() {
	Parameter par = new Parameter(mPrefs.tr("Lyd_romklang_par_etterklang"),
				      3, 0, 20);
	mParameterListe.add(par);
	setParamEndret(true);
    }

    public boolean canCompute() {
 	if (getVarighet() * 48000.0 > mPrefs.maxArrayLen) {
	    Warning.print("Duration too long. Can not compute.\n");
	    return false;
	}

	return true;
    }

    public void lagLyd() {
	System.out.println("LydRomklang.lagLyd");

	// Keeps the mixed signal as doubles so Utils.normalize can rescale it before the final cast to
	// short.
	double[] befores = new double[mNSamples];

	double inc = 1.0 / mSampleRate;
	double t = 0.;

	// Løpende indekser i allpass- og utgangsforsinkelsen
	int allpass_idx = 0;
	int dynaDelWriteIdx = 0;

	// Tidspunkter (sekunder) for de tidlige refleksjonene
	final double tapTimes[] = {0.00, 0.0043, 0.0215, 0.0225, 0.0268,
				   0.0270, 0.0298, 0.0458,
				   0.0485, 0.0572, 0.0587, 0.0595, 0.0612, 0.0707,
				   0.0708, 0.0726, 0.0741, 0.0753, 0.0797};

	// Forsterkning for hver refleksjon
	final double tapGains[] = {1.0, 0.841, 0.504, 0.491, 0.379,
				   0.380, 0.346, 0.289, 0.272,
				   0.192, 0.193, 0.217, 0.181, 0.180,
				   0.181, 0.176, 0.142, 0.167, 0.134};

	// Forsinkelser (sekunder) for kamfiltrene, indeks 1-6 brukes
	final double delayTime[] = {0, 0.04999, 0.05591, 0.06101, 0.06803, 0.07207, 0.07793};

	// Lavpassfaktorer i tilbakekoblingen til kamfiltrene
	final double combFaktor[] = {0, 0.46, 0.48, 0.5, 0.52, 0.53, 0.55};

	final int combAntall = 6;
	final double allpassGain = 0.7;
	final int delayBufLen = 4000;

	// Index 0 of each comb array is unused, so loops run from 1 to combAntall in step with
	// delayTime and combFaktor.
	double combBuffer[][] = new double[7][delayBufLen];	// Kamfilterbuffere
	double combGain[] = new double[7];
	double combState[] = new double[7];
	double allpassBuffer[] = new double[300];
	double dynaDelBuffer[] = new double[delayBufLen];

	int delsamp[] = new int[20];	// Refleksjonsforsinkelser i samples
	int combDelay[] = new int[7];	// Kamfilterforsinkelser i samples
	int combIdx[] = new int[7];	// Skriveposisjon i kamfilterbufferne

	// Tilbakekobling ut fra ønsket etterklangstid; under 0.366 s gir den ingen tilbakekobling
	double feedback = Math.max(0, 1.0 - 0.366 / getParameter(mPrefs.tr("Lyd_romklang_par_etterklang")).getVal());

	// Each comb gain is feedback times (1 - combFaktor); a reverb time of 3 gives feedback 1 -
	// 0.366/3 = 0.878, and comb 1 gets 0.878 × 0.54 ≈ 0.474.
	for (int i=1;i<= combAntall;i++) {
	    combDelay[i] = (int)(delayTime[i]*mSampleRate);
	    combGain[i] = feedback * (1 - combFaktor[i]);
	    combState[i] = 0;
	    combIdx[i] = 0;
	}

	for (int i=0; i<=18 ; i++) {
	    delsamp[i] = (int)(tapTimes[i]*mSampleRate);
	} 

	int allpassDelay = (int)(0.006 * mSampleRate);
	// The last reflection time minus the longest comb delay, in samples: at 48000 per second, 3825
	// - 3740 = 85 samples.
	int outDelaySize = delsamp[18] - combDelay[combAntall];

	Kurve gainKrv = getKurve(mPrefs.tr("Lyd_romklang_krv_gain"));

	short[] gamleSamples = mInnLyd.getSamples();
	short[] samples = getEmptySamples();

	for (int sampleIdx = 0; sampleIdx < mNSamples && !Thread.currentThread().isInterrupted(); sampleIdx++) {
	    // Tidlige refleksjoner
	    double echo = 0.0;
	    // Indices before the start or past the end of the input count as silence, so reflections
	    // can ring on into a longer output.
	    for (int i=0; i<=18; i++) {
		int innIdx = sampleIdx - delsamp[i];
		double inn;
		if (innIdx < 0) {
		    inn = 0.0;
		} else if (innIdx < mInnLyd.mNSamples) {
		    inn = gamleSamples[innIdx];
		} else {
		    inn = 0.0;
		}
		echo += tapGains[i] * inn;
	    }

	    // Parallelle kamfiltre med lavpass i tilbakekoblingen
	    double combSum = 0.0;
	    for (int i=1; i<=combAntall; i++) {
		// Writes the input plus fed-back state, then reads the value written combDelay samples
		// earlier from a 4000-sample ring buffer.
		combBuffer[i][combIdx[i]] = echo + combGain[i] * combState[i];
		double ute = combBuffer[i][(delayBufLen + combIdx[i] - combDelay[i]) % delayBufLen];
		combSum += ute;
		// A one-pole low-pass of the comb output, so high frequencies fade faster in the feedback.
		combState[i] = combFaktor[i] * combState[i] + ute;
		combIdx[i] = (combIdx[i] + 1) % delayBufLen;
	    }

	    // Allpassfilter
	    double allpassOut = allpassBuffer[(300 + allpass_idx - allpassDelay) % 300];
	    double allpassDiff = allpassGain * (combSum - allpassOut);
	    allpassBuffer[allpass_idx] = combSum + allpassDiff;
	    double allpassRes = allpassDiff + allpassOut;
	    allpass_idx = (allpass_idx + 1) % 300;

	    // Utgangsforsinkelse
	    dynaDelBuffer[dynaDelWriteIdx] = allpassRes;
	    double delayed = dynaDelBuffer[(delayBufLen + dynaDelWriteIdx - outDelaySize) % delayBufLen];
	    dynaDelWriteIdx = (dynaDelWriteIdx + 1) % delayBufLen;

  	    // A gain of 1 outputs only early reflections, 0 only the late reverb.
  	    double dry = gainKrv.getValue(t);
	    double wet = (1-dry)*delayed + dry*echo;
	    samples[sampleIdx] = (short) (int)wet;
	    befores[sampleIdx] = wet;

	    // Integer division makes this true only at multiples of 1000.
	    if  (sampleIdx / 1000. == sampleIdx / 1000) {
		report((double)sampleIdx / mNSamples);
	    }
	    t += inc;
	}

	// Normalization runs on the full double signal, then every sample is cast back to short.
	Utils.normalize(befores, mNSamples);
	for (int i=0; i<mNSamples; i++) {
	    samples[i] = (short) (int) befores[i];
	}

	setSamples(samples);
	// Informer GUI-tråden
	setParamEndret(false);
	setChanged();
	notifyObservers();
    }
}
