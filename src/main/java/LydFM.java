/*
 * Synthesizes a frequency-modulated tone: a sine carrier whose phase is offset by a sine
 * modulator. setKurver sets up three curves (log-scaled frequency, log-scaled amplitude, linear
 * modulation index), and setParametre sets up one carrier-to-modulator ratio parameter. Both lists
 * are keyed by translated names, which the inner Compute later uses to look the curves and the
 * parameter up again. makeCompute hands out a Compute that fills successive blocks of short
 * samples, keeping both phases between calls so that blocks join without a jump.
 */
import java.awt.Color;

public class LydFM extends Lyd{
        
	@Override
	public String getAlg() {
		return mPrefs.tr("Lyd_fm_navn");
	}
	
    @Override
	public int getType(){
    	return 0;
    }

    LydFM(Lyd p_lyd, String navn, Prefs p_prefs){
		super(p_lyd, navn, p_prefs);
    }

    @Override
	protected void setKurver(){
		Kurve kurve;
		// Frequency and amplitude are stored as natural logs, so dragging a point changes them by
		// ratio. Compute undoes this with Math.exp.
		kurve = new Kurve(mPrefs.tr("Lyd_fm_krv_frekvens"),
						  Math.log(20.0), Math.log(5000.0),
						  mUndoSupport);
		kurve.leggTil(0.0, Math.log(297));
		kurve.leggTil(getVarighet(), Math.log(297));
		kurve.setColor(Color.red);
		mKurveListe.add(kurve);

		kurve = new Kurve(mPrefs.tr("Lyd_fm_krv_amplitude"),
						  Math.log(1), Math.log(20000.0),
						  mUndoSupport);
		kurve.leggTil(0.0, Math.log(19990));
		kurve.leggTil(getVarighet(), Math.log(138));
		kurve.setColor(Color.blue);
		mKurveListe.add(kurve);

		kurve = new Kurve(mPrefs.tr("Lyd_fm_krv_indeks"),
						  0.1, 20.0,
						  mUndoSupport);
		kurve.leggTil(0.0, 20.0);
		kurve.leggTil(getVarighet(), 1.0);
		kurve.setColor(Color.green);
		mKurveListe.add(kurve);

		setParamEndret(true);
	}

    protected void setParametre(){
		Parameter par;
		
		par = new Parameter(mPrefs.tr("Lyd_fm_par_cm"), 1.42, 0.0, 2.0);
		mParameterListe.add(par);

		setParamEndret(true);
    }
	
    public DSPCompute makeCompute(){
		System.out.println("LydFM.lagLyd");
		return new Compute();
    }
	
	class Compute extends DSPCompute {
		/**
		 * These initializers run once, when makeCompute creates the object, so the sample rate and
		 * the curve lookups are fixed for the life of this Compute. The names must match the ones
		 * used in setKurver.
		 */
		double omega = 2.0 * Math.PI / mSampleRate;
		double mod_phase = 0.0;
		double car_phase = 0.0;
		Kurve frekvensKurve = getKurve(mPrefs.tr("Lyd_fm_krv_frekvens"));
		Kurve amplitudeKurve = getKurve(mPrefs.tr("Lyd_fm_krv_amplitude"));
		Kurve indeksKurve = getKurve(mPrefs.tr("Lyd_fm_krv_indeks"));
		Parameter cmParameter = getParameter(mPrefs.tr("Lyd_fm_par_cm"));
            
		public boolean compute(short[] samples, int nSamples, 
							   double startTime, double endTime) { 
					
			double cm, omega_mod; 
			double[] frekvensSamples = null;
			double[] indeksSamples = null;
			double[] ampSamples = null;
			cm = cmParameter.getVal();
			// Each curve is sampled once per output sample across the block's time span, so the
			// three arrays line up index by index with samples.
			frekvensSamples = frekvensKurve.getValues(startTime, endTime, nSamples); 
			indeksSamples = indeksKurve.getValues(startTime, endTime, nSamples); 
			ampSamples = amplitudeKurve.getValues(startTime, endTime, nSamples); 
			for(int i=0; i < nSamples; i++){
				// Example at 48000 samples per second: the start value log(297) gives exp = 297
				// Hz, so the carrier advances 2π·297/48000 ≈ 0.0389 rad per sample. With cm = 1.42
				// the modulator advances ≈ 0.0552 rad, about 421.7 Hz.
				omega_mod = omega * Math.exp(frekvensSamples[i]); 
				double fm = indeksSamples[i] * Math.sin(mod_phase); 
				double car_value = Math.sin(car_phase + fm);
				// The amplitude curve tops out at log(20000), so inside that range the peak of
				// ±20000 fits a short.
				samples[i] = (short)(Math.exp(ampSamples[i]) *  car_value);
				// The ratio scales only the modulator's step, so cm = 1 puts both oscillators at
				// the same frequency.
				mod_phase += cm * omega_mod;
				car_phase += omega_mod;
			}
			return true;
		}
	}
}
