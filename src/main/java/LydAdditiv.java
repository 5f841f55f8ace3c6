/*
 * Additive synthesis: each sample sums the first eight harmonics of one running phase, weighted by
 * eight parameters and scaled by an amplitude curve. setKurver and setParametre register curves
 * and weights under translated names, and Compute looks them up again by those same names, so the
 * strings must match. The curves hold natural logarithms, which compute exponentiates per sample.
 * A Compute keeps its phase between compute calls, so blocks join without a jump.
 */
import java.awt.Color;

public class LydAdditiv extends Lyd {
   public String getAlg() { return mPrefs.tr("Lyd_additiv_navn"); }
   public int getType() { return 0; }
   LydAdditiv(Lyd l, String s, Prefs p) { super(l, s, p); }
   /**
    * Frequency defaults to a flat 297 Hz and amplitude to a fall from 10000 to 1 across the
    * duration, both stored as logs.
    */
   protected void setKurver() {
      Kurve f = new Kurve(mPrefs.tr("Lyd_additiv_krv_frekvens"), Math.log(20), Math.log(5000), mUndoSupport);
      f.leggTil(0, Math.log(297));
      f.leggTil(getVarighet(), Math.log(297));
      f.setColor(Color.red);
      mKurveListe.add(f);
      Kurve a = new Kurve(mPrefs.tr("Lyd_additiv_krv_amplitude"), Math.log(1), Math.log(20000), mUndoSupport);
      a.leggTil(0, Math.log(10000));
      a.leggTil(getVarighet(), Math.log(1));
      a.setColor(Color.blue);
      mKurveListe.add(a);
      setParamEndret(true);
   }
   /**
    * Weights for the fundamental and seven overtones; only the fourth overtone starts at 0.99
    * instead of 0.8.
    */
   protected void setParametre() {
      Parameter p;
      p = new Parameter(mPrefs.tr("Lyd_additiv_par_grunnfrek"), 0.8, 0, 1);
      mParameterListe.add(p); 
      p = new Parameter(mPrefs.tr("Lyd_additiv_par_overtone1"), 0.8, 0, 1);
      mParameterListe.add(p); 
      p = new Parameter(mPrefs.tr("Lyd_additiv_par_overtone2"), 0.8, 0, 1);
      mParameterListe.add(p); 
      p = new Parameter(mPrefs.tr("Lyd_additiv_par_overtone3"), 0.8, 0, 1);
      mParameterListe.add(p); 
      p = new Parameter(mPrefs.tr("Lyd_additiv_par_overtone4"), 0.99, 0, 1);
      mParameterListe.add(p); 
      p = new Parameter(mPrefs.tr("Lyd_additiv_par_overtone5"), 0.8, 0, 1);
      mParameterListe.add(p); 
      p = new Parameter(mPrefs.tr("Lyd_additiv_par_overtone6"), 0.8, 0, 1);
      mParameterListe.add(p); 
      p = new Parameter(mPrefs.tr("Lyd_additiv_par_overtone7"), 0.8, 0, 1);
      mParameterListe.add(p); 
      setParamEndret(true);
   }
   public DSPCompute makeCompute() {
      System.out.println("LydAdditiv.lagLyd");
      return new Compute();
   }
   class Compute extends DSPCompute {
      double fRec00 = 0, fRec01 = 0;
      /**
       * Radians per sample for 1 Hz; at 44100 samples per second, 297 Hz advances the phase by
       * about 0.0423 radians a sample.
       */
      double omega = 2 * Math.PI / mSampleRate;
      double phase = 0;
      /**
       * Resolved when the Compute is built, so the curves must already exist when makeCompute is
       * called.
       */
      Kurve frekvensKurve = getKurve(mPrefs.tr("Lyd_additiv_krv_frekvens"));
      Kurve amplitudeKurve = getKurve(mPrefs.tr("Lyd_additiv_krv_amplitude"));

      public boolean compute(short[] output, int size, double tStart, double tEnd) {
         double[] frekvens = frekvensKurve.getValues(tStart, tEnd, size);
         double[] amplitude = amplitudeKurve.getValues(tStart, tEnd, size);
         // Parameters are read once per block, so a change takes effect at the next block; halving
         // caps the eight weights at a combined 4.
         double s2Fundamental = 0.5 * getParameter(mPrefs.tr("Lyd_additiv_par_grunnfrek")).getVal();
         double s2Overtone1 = 0.5 * getParameter(mPrefs.tr("Lyd_additiv_par_overtone1")).getVal();
         double s2Overtone2 = 0.5 * getParameter(mPrefs.tr("Lyd_additiv_par_overtone2")).getVal();
         double s2Overtone3 = 0.5 * getParameter(mPrefs.tr("Lyd_additiv_par_overtone3")).getVal();
         double s2Overtone4 = 0.5 * getParameter(mPrefs.tr("Lyd_additiv_par_overtone4")).getVal();
         double s2Overtone5 = 0.5 * getParameter(mPrefs.tr("Lyd_additiv_par_overtone5")).getVal();
         double s2Overtone6 = 0.5 * getParameter(mPrefs.tr("Lyd_additiv_par_overtone6")).getVal();
         double s2Overtone7 = 0.5 * getParameter(mPrefs.tr("Lyd_additiv_par_overtone7")).getVal();
         for (int i = 0; i < size; i++) {
            double fVal0 = 0;
            double sFreq = Math.exp(frekvens[i]) * omega;
            // Overtonene beregnes rekursivt fra sin og cos av fasen
            double fV0 = Math.sin(phase);
            double fV1 = Math.cos(phase);
            double fV2 = 2 * fV1;
            // With φ the phase, these give sin 2φ, 2cos 2φ, sin 3φ, cos 3φ and sin 4φ, each from
            // the previous ones by product-to-sum identities.
            double fSinSine = fV0 * fV2;
            double fCosSine =  fV2 * fV2 - 2;
            double fSinSineminus1 = (1 + fCosSine) * fV0;
            double fCosSineminus1 = (fCosSine - 1) * fV1;
            double fSinSineminus2 = fCosSine * fSinSine;
            double fSinS3SS2 = fV2 * fSinSineminus2 - fSinSineminus1;
            double fSinminus2SS3S2 = 2 * fCosSineminus1 * fSinSineminus1;
            // The polynomial 7s − 56s³ + 112s⁵ − 64s⁷ in s = sin φ equals sin 7φ.
            double fSinS3S5SS4 =
               (7 - 56 * (fV0*fV0) + 112 * (fV0*fV0*(fV0*fV0)) - 64 * (fV0*fV0) * (fV0*fV0*(fV0*fV0))) * fV0;
            fVal0 += fV0 * s2Fundamental;
            fVal0 += fSinSine * s2Overtone1;
            fVal0 += fSinSineminus1 * s2Overtone2;
            fVal0 += fSinSineminus2 * s2Overtone3;
            fVal0 += fSinS3SS2 * s2Overtone4;
            fVal0 += fSinminus2SS3S2 * s2Overtone5;
            fVal0 += fSinS3S5SS4 * s2Overtone6;
            // 2cos φ·sin 7φ − sin 6φ gives sin 8φ, the eighth harmonic.
            fVal0 += (-fSinminus2SS3S2 + fV2 * fSinS3S5SS4) * s2Overtone7;
            // The sum is clamped to the short range before the cast, so it saturates instead of
            // wrapping around.
            output[i] = (short) Math.max(-32768, Math.min(32767, Math.exp(amplitude[i]) * fVal0));
            // The phase is never reduced; it carries into the next block unchanged.
            phase += sFreq;
         }
         return true;
      }
   }
}
