/*
 * Runs the samples of an input sound through a two-integrator state-variable filter, with cutoff
 * (in Hz) and Q each following a curve over time. The AlgIdx parameter picks which output is
 * written: 0 low-pass, 1 high-pass, 2 band-pass, 3 low-pass plus high-pass. canCompute guards the
 * length before lagLyd runs. lagLyd computes the whole sound in one pass, reports progress, stores
 * the result and notifies observers.
 */
import java.awt.Color;

public class LydFilter extends Lyd{

	public String getAlg() {
		return mPrefs.tr("Lyd_filter_navn");
	}

	public int getType(){
		return 1;
	}
	
	LydFilter(Lyd p_lyd, String navn, Prefs p_prefs){
		super(p_lyd, navn, p_prefs);
	}

	protected void setKurver(){
		Kurve kurve;
		kurve = new Kurve(mPrefs.tr("Lyd_filter_krv_frekvens"),
						  20.0, 5000, mUndoSupport);
		kurve.leggTil(0.0, 1000.0);
		kurve.leggTil(getVarighet(), 100);
		kurve.setColor(Color.red);
		mKurveListe.add(kurve);

		kurve = new Kurve(mPrefs.tr("Lyd_filter_krv_qfaktor"),
						  0.5, 10.0, mUndoSupport);
		kurve.leggTil(0.0, 0.7);
		kurve.leggTil(getVarighet(), 5.0);
		kurve.setColor(Color.blue);
		mKurveListe.add(kurve);
		setParamEndret(true);
	}

	protected void setParametre(){
		Parameter par;
		par = new Parameter("AlgIdx", 0.0);
		mParameterListe.add(par);

		setParamEndret(true);
	}

	public boolean canCompute(){
		// Uses a fixed rate of 48000 per second whatever mSampleRate is. For example, 10 s gives
		// 480000 samples to compare with maxArrayLen.
		double nSamples = getVarighet() * 48000;
		if(nSamples > mPrefs.maxArrayLen){
			Warning.print("Duration too long. Can not compute.\n");
			return false;
		}
		return true;
	}            
	
	public void lagLyd(){
		System.out.println("LydFilter.lagLyd");
		double lp = 0.0;
		double bp = 0.0;
		double hp = 0.0;
		double delta_time = 1.0 / mSampleRate;
		double omega = 2.0 * Math.PI / mSampleRate;
		double time = 0.0;
		double loudness = 0.5;
		long nSamples = this.mNSamples;
		Kurve frekvensKurve = getKurve(mPrefs.tr("Lyd_filter_krv_frekvens"));
		Kurve qfaktorKurve = getKurve(mPrefs.tr("Lyd_filter_krv_qfaktor"));
		short[] buffer = mInnLyd.getSamples();
		short[] samples = getEmptySamples();
		
		// an interrupt stops the loop, but the samples computed so far are still kept
		for(int i=0; i < nSamples && !Thread.currentThread().isInterrupted(); i++){
			// Q is turned into damping, so Q 0.7 gives about 1.43 and Q 5 gives 0.2; a higher Q
			// means a sharper resonance.
			double q = 1.0 / qfaktorKurve.getValue(time);
			// Hz becomes a per-sample coefficient: 1000 Hz at 48000 samples per second gives about
			// 0.131.
			double fc = frekvensKurve.getValue(time) * omega; 
			double in = (double)buffer[i];
			// The order matters. Low-pass integrates the previous band-pass, high-pass uses the
			// new low-pass, and band-pass integrates the new high-pass.
			lp = lp + fc * bp;
			hp = in - lp - q * bp;
			bp = fc * hp + bp;
			// Read again on every sample. A value outside 0 to 3 leaves that sample as
			// getEmptySamples returned it.
			switch((int)getParameter("AlgIdx").getVal()){
			case 0:
				// lp
				samples[i] = (short)(loudness * lp);
				break;
			case 1:
				// hp
				samples[i] = (short)(loudness * hp);
				break;
			case 2:
				// bp
				samples[i] = (short)(loudness * bp);
				break;
			case 3:
				// lp+hp
				samples[i] = (short)(loudness * (hp+lp));
				break;
			}
			time += delta_time;
			// True only when i is a multiple of 1000, because then the float and integer quotients
			// match. For example, 2000 gives 2.0 == 2, but 2500 gives 2.5 against 2.
			if((i/1000.0) == (i/1000)){
				report((double)i/nSamples);
			}
		}
		// Runs after an interrupt too, so a partial result is stored and the changed flag is still
		// cleared.
		setSamples(samples);
		setParamEndret(false);
		setChanged();
		notifyObservers();
	}
}
