/*
 * Applies ring modulation to the preceding sound: each input sample is multiplied by a sine wave
 * whose frequency and wet/dry share follow two time curves. setKurver creates the frequency curve
 * (1 to 2000, starting at 900) and the mix curve (0 to 1, starting at 0.5), and lagLyd looks both
 * up again by the same translated names before walking the samples, storing the result and
 * notifying observers.
 */
import java.awt.Color;

public class LydRingmodulator extends Lyd {
    @Override
    public String getAlg() {
	return mPrefs.tr("Lyd_ringmod_navn");
    }
    
    @Override
    public int getType() {
	return 1;
    }

    LydRingmodulator(Lyd forrige, String teksthode, Prefs prefs) {
	super(forrige, teksthode, prefs);
    }



    // Override setKurver og sett inn nødvendige kurver
    protected void setKurver() {
	final Color FREKV_COLOR = Color.red;
	final Color MIKS_COLOR = Color.blue;


	Kurve frekvKurve = new Kurve(mPrefs.tr("Lyd_ringmod_krv_frekvens"),
				     1, 2000, mUndoSupport);

   	frekvKurve.leggTil(0, 900);
   	frekvKurve.leggTil(getVarighet(), 900);
	frekvKurve.setColor(FREKV_COLOR);
	mKurveListe.add(frekvKurve);

 	Kurve miksKurve = new Kurve(mPrefs.tr("Lyd_ringmod_krv_miks"),
	 			    0, 1, mUndoSupport);
	miksKurve.leggTil(0, 0.5);
	miksKurve.leggTil(getVarighet(), 0.5);
	miksKurve.setColor(MIKS_COLOR);
	mKurveListe.add(miksKurve);

	setParamEndret(true);
    }
    
    // Override setParametre og sett inn nødvendige parametre
    protected void setParametre() {}

    public boolean canCompute() {
 	if (getVarighet() * 48000.0 > mPrefs.maxArrayLen) {
	    Warning.print("Duration too long. Can not compute.\n");
	    return false;
	}


	return true;
    }


    public void lagLyd() {
	System.out.println("LydRingmodulator.lagLyd");

	double andel;
	double frekv;

	double inc = 2 * Math.PI/mSampleRate;
	double t = 0;
	double k = 1.0/mSampleRate;

	// Fase for modulatoren
	double faseSteg;
	double fase = 0;

	long iterator = 0;

	Kurve frekvKurve = getKurve(mPrefs.tr("Lyd_ringmod_krv_frekvens"));
	Kurve miksKurve = getKurve(mPrefs.tr("Lyd_ringmod_krv_miks"));

	short[] gamleSamples = mInnLyd.getSamples();
	short[] samples = getEmptySamples();

	// Stops at the shorter of the output and input lengths, so output samples past the end of the
	// input are never written here.
	while (iterator < mNSamples && iterator < mInnLyd.mNSamples && !Thread.currentThread().isInterrupted()) {
	    frekv = frekvKurve.getValue(t);
	    andel = miksKurve.getValue(t);

	    // Adding 2π·frekv/mSampleRate to a running phase, rather than computing the sine from t,
	    // keeps the wave continuous when the frequency curve changes; at 900 Hz and 48000 samples
	    // per second each step is about 0.118 radians.
	    faseSteg = inc * frekv;
	    double sinus = Math.sin(fase);
	    fase += faseSteg;

	    // Bland modulert og umodulert signal etter andel
	    samples[(int)iterator] = (short) ((andel * sinus + (1-andel)) * gamleSamples[(int)iterator]);

	    iterator++;
	    t += k;

	    // Only true when iterator is a multiple of 1000, so progress is reported once per thousand
	    // samples.
	    if  (iterator / 1000. == (int)(iterator / 1000)) {
		report(((double)iterator) / mNSamples);
	    }
	}

	setSamples(samples);
	// Informer GUI-tråden
	setParamEndret(false);
	setChanged();
	notifyObservers();
    }
}
