/*
 * Feedback echo over the input sound: each input sample plus a fed-back share of the delayed
 * signal goes into a 50000-slot circular buffer, which is read back at a fractional delay from the
 * time curve and mixed with the dry input. The buffer and its write index live in the Compute, so
 * echoes carry from one block into the next.
 */
import java.awt.Color;

public class LydEkko extends Lyd {
   public String getAlg() { return mPrefs.tr("Lyd_ekko_navn"); }
   public int getType() { return 1; }
   LydEkko(Lyd l, String s, Prefs p) { super(l, s, p); }
   protected void setKurver() {
      Kurve t = new Kurve(mPrefs.tr("Lyd_ekko_krv_tid"),  .01,    1, mUndoSupport);
      t.leggTil(0,            .2);
      t.leggTil(getVarighet(),  .2);
      t.setColor(Color.red);
      mKurveListe.add(t);
      Kurve a = new Kurve(mPrefs.tr("Lyd_ekko_krv_feedback"),   0,    1, mUndoSupport);
      a.leggTil(0,         .2);
      a.leggTil(getVarighet(),  .2);
      a.setColor(Color.blue);
      mKurveListe.add(a);
      Kurve mix = new Kurve(mPrefs.tr("Lyd_ekko_krv_miks"),  0,    1, mUndoSupport);
      mix.leggTil(0,         .5);
      mix.leggTil(getVarighet(),  .5);
      mix.setColor(Color.green);
      mKurveListe.add(mix);
      setParamEndret(true);
   }
   protected void setParametre() {}
   public DSPCompute makeCompute() {
      System.out.println("LydEkko.lagLyd");
      return new Compute();
   }
   class Compute extends DSPCompute {
      /**
       * At 48000 samples per second the 1 s upper bound on delay reads 48001 slots back, which
       * fits.
       */
      int delay[] = new int[50000];
      long pt = 0;                     // Peker til plassholder i delay
      Kurve tidKurve = getKurve(mPrefs.tr("Lyd_ekko_krv_tid"));
      Kurve tilbakekoblingKurve = getKurve(mPrefs.tr("Lyd_ekko_krv_feedback"));
      Kurve miksKurve = getKurve(mPrefs.tr("Lyd_ekko_krv_miks"));

      public Compute() {
         needsInput = true;
      }
      public boolean compute(short[] input, short[] output, int size, double tStart, double tEnd) {
         double[] tid = tidKurve.getValues(tStart, tEnd, size);
         double[] tilbakekobling = tilbakekoblingKurve.getValues(tStart, tEnd, size);
         double[] miks = miksKurve.getValues(tStart, tEnd, size);

         for (int i = 0; i < size; i++) {
            short inVal = 0;
            // Past the end of a shorter input the dry signal is zero, so the echo tail keeps
            // sounding.
            if (i < input.length) {
               inVal = input[i];
            }

            double forsinkelse = tid[i] * mSampleRate;
            // At least one sample of delay, so reads never hit the slot pt is about to overwrite.
            if (forsinkelse < 1) forsinkelse = 1;
            double back = tilbakekobling[i];
            double mix = miks[i];
            long del = (int) forsinkelse;
            // Linear interpolation between the samples del and del+1 back; for 8820.3 samples the
            // weight on the older one is 0.3.
            double fak1 = forsinkelse - del;
            long peker = pt - del;
            if (peker < 0) peker += 50000;
            long val0 = delay[(int) peker];
            peker = pt - del - 1;
            if (peker < 0) peker += 50000;
            long val1 = delay[(int) peker];
            long dout = val0 + (int)(fak1 * (val1 - val0));
            // With back 0.2 each repeat is a fifth of the one before.
            delay[(int) pt] = inVal + (int)(back * dout);
            pt++;
            if (pt == 50000)
               pt = 0;
            // mix 0 gives only the dry input, 1 only the echo; the default 0.5 weights them
            // equally.
            output[i] = (short) (mix * dout + (1 - mix) * inVal);
         }
         return true;
      }
   }
}
