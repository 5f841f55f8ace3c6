/*
 * Per sample, a phase with slight vibrato drives a pulse of deltoner equal cosines, which feeds
 * two resonant filters in parallel tuned by the formant curves; their outputs are mixed and scaled
 * by the amplitude curve. All curves hold natural logs. Phase, vibrato time and both filters'
 * state live in the Compute and carry across blocks.
 */
import java.awt.Color;

/*
 Genererer et båndbegrenset pulstog som filtreres gjennom to formantfiltre.
 Parameteren er antall deltoner.
*/

public class LydBuzz extends Lyd {
   public String getAlg() { return mPrefs.tr("Lyd_buzz_navn"); }
   public int getType() { return 0; }

   LydBuzz(Lyd l, String s, Prefs p) { super(l, s, p); }

   protected void setKurver() {
      Kurve f = new Kurve(mPrefs.tr("Lyd_buzz_krv_frekvens"),   Math.log(20),  Math.log(5000),  mUndoSupport);
      f.leggTil(0,            Math.log(312));
      f.leggTil(getVarighet(), Math.log(298));
      f.setColor(Color.red);
      mKurveListe.add(f);
      Kurve a = new Kurve(mPrefs.tr("Lyd_buzz_krv_amplitude"), Math.log(1),  Math.log(20000),  mUndoSupport);
      a.leggTil(0,         Math.log(20000));
      a.leggTil(getVarighet(),  Math.log(1));
      a.setColor(Color.blue);
      mKurveListe.add(a);
      // Formant 1 sits near 615 Hz, rises to near 2561 Hz at 0.36 s and returns by the end;
      // formant 2 stays near 1004 Hz.
      Kurve fm1 = new Kurve(mPrefs.tr("Lyd_buzz_krv_formant1"),   Math.log(100),  Math.log(3000),  mUndoSupport);
      fm1.leggTil(0,         Math.log(614.719));
      fm1.leggTil(0.082,      Math.log(614.719));
      fm1.leggTil(0.36,      Math.log(2560.606));
      fm1.leggTil(getVarighet(),  Math.log(614.719));
      fm1.setColor(Color.green);
      mKurveListe.add(fm1);
      Kurve fm2 = new Kurve(mPrefs.tr("Lyd_buzz_krv_formant2"),  Math.log(100),  Math.log(3000),  mUndoSupport);
      fm2.leggTil(0,         Math.log(1003.896));
      fm2.leggTil(getVarighet(),  Math.log(1003.896));
      fm2.setColor(Color.yellow);
      mKurveListe.add(fm2);
      setParamEndret(true);
   }
   protected void setParametre() {
      Parameter p = new Parameter(mPrefs.tr("Lyd_buzz_par_deltoner"), 20.0, 0.0, 100.0);
      mParameterListe.add(p); 
      setParamEndret(true);
   }
   public DSPCompute makeCompute() {
      System.out.println("LydBuzz.lagLyd");
      return new Compute();
   }
   class Compute extends DSPCompute {
      double omega = 2 * Math.PI / mSampleRate;
      double inc_time = 1.0 / mSampleRate;
      double time = 0;
      double theta = 0.0;
      double filt1Prev = 0.0;
      double filt1Prev2 = 0.0;
      double filt2Prev = 0.0;
      double filt2Prev2 = 0.0;
      Kurve frekvensKurve = getKurve(mPrefs.tr("Lyd_buzz_krv_frekvens"));
      Kurve amplitudeKurve = getKurve(mPrefs.tr("Lyd_buzz_krv_amplitude"));
      Kurve formant1Kurve = getKurve(mPrefs.tr("Lyd_buzz_krv_formant1"));
      Kurve formant2Kurve = getKurve(mPrefs.tr("Lyd_buzz_krv_formant2"));

      public boolean compute(short[] output, int size, double tStart, double tEnd) {
         double[] amplitude = amplitudeKurve.getValues(tStart, tEnd, size);
         double[] frekvens = frekvensKurve.getValues(tStart, tEnd, size);
         double[] formant1 = formant1Kurve.getValues(tStart, tEnd, size);
         double[] formant2 = formant2Kurve.getValues(tStart, tEnd, size);
         int deltoner = (int)getParameter(mPrefs.tr("Lyd_buzz_par_deltoner")).getVal();
         // An even count is raised by one, so 20 becomes 21 and 0 becomes 1, keeping the later
         // division nonzero; with an odd count sin(N·arg)/sin(arg) tends to +N at every multiple
         // of 2π, matching the value substituted there.
         if (deltoner/2 * 2 == deltoner)
            deltoner++;
         for (int i = 0; i < size; i++) {
            double omega1 = Math.exp(frekvens[i]);
            // Vibrato of 1% depth at 40 radians per second, about 6.4 Hz.
            omega1 = omega1 *  (1.0 + 0.01 * Math.sin(40.0 * time));
            omega1 = omega1 * omega;
            double arg = 0.5 * theta;
            // theta reduced to [0, 2π) only to detect where sin(arg) is zero; arg itself uses the
            // unreduced theta.
            double fVal0 = theta - (int)(theta / (2 * Math.PI)) * 2 * Math.PI;
            double fir;
            if (fVal0 < 1.0e-6 || fVal0 > (2 * Math.PI - 1.0e-6))
               fir = deltoner;
            else
               fir = Math.sin(deltoner * arg) / Math.sin(arg);
            // Division by deltoner normalises the peak of the pulse train to about 1.
            fir = Math.cos((deltoner + 1) * arg) * fir / deltoner;
            theta += omega1;
            // Første formantfilter
            omega1 = Math.exp(formant1[i]);
            omega1 *= omega;
            // State-variable form: filt1Prev2 is the low-pass state and filt1Prev the band-pass
            // state that reaches the output, with 0.15 as damping.
            fVal0 = filt1Prev2 + omega1 * filt1Prev;
            double iir = fir - fVal0;
            iir -= 0.15 * filt1Prev;
            filt1Prev2 = fVal0;
            fVal0 = omega1 * iir + filt1Prev;
            filt1Prev = fVal0;
            // Andre formantfilter
            fVal0 = Math.exp(formant2[i]);
            fVal0 *= omega;
            double fVal1 = filt2Prev2 + fVal0 * filt2Prev;
            iir = fir - fVal1;
            iir -= 0.15 * filt2Prev;
            filt2Prev2 = fVal1;
            fVal1 = fVal0 * iir + filt2Prev;
            filt2Prev = fVal1;
            fVal0 = Math.exp(amplitude[i]);
            // Formant 2 is mixed at half the level of formant 1.
            output[i] = (short)(fVal0 * (filt1Prev + filt2Prev * 0.5));
            time += inc_time;
         }
         return true;
      }
   }
}
