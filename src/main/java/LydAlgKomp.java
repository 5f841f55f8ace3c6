/*
 * Algorithmic composition over an input sound: time advances in steps of 1/tempo, and each step
 * writes a grain copied from the start of the input and resampled by 2^sp. The offset sp comes
 * from one of five generators chosen by the AlgIdx parameter, then is scaled, shifted and clamped
 * to one octave either way. The gasdev fields and the locals lfg, rn and dSpred carry state from
 * grain to grain. When the loop ends or the thread is interrupted, the samples written so far are
 * stored and observers notified.
 */
import java.awt.Color;

public class LydAlgKomp extends Lyd {
   /**
    * When 1, gasdev_gset holds a second normal deviate that the next gasdev call returns.
    */
   private long gasdev_iset;         // tilstand for gasdev()
   private double gasdev_gset;

   public String getAlg() { return mPrefs.tr("Lyd_algkomp_navn"); }
   public int getType() { return 1; }
   LydAlgKomp(Lyd l, String s, Prefs p) { super(l, s, p); }
   protected void setKurver() {
      Kurve tempoKurve = new Kurve(mPrefs.tr("Lyd_algkomp_krv_tempo"),     1, 10, mUndoSupport);
      tempoKurve.leggTil(0, 4);
      tempoKurve.leggTil(getVarighet(),     6);
      tempoKurve.setColor(Color.red);
      mKurveListe.add(tempoKurve);
      Kurve tetthetKurve = new Kurve(mPrefs.tr("Lyd_algkomp_krv_tetthet"),  0, 1, mUndoSupport);
      tetthetKurve.leggTil(0, 0.8);
      tetthetKurve.leggTil(getVarighet(),  1);
      tetthetKurve.setColor(Color.blue);
      mKurveListe.add(tetthetKurve);
      Kurve spredningKurve = new Kurve(mPrefs.tr("Lyd_algkomp_krv_spredning"), 0, 1, mUndoSupport);
      spredningKurve.leggTil(0, 0.9);
      spredningKurve.leggTil(getVarighet(), 0.7);
      spredningKurve.setColor(Color.green);
      mKurveListe.add(spredningKurve);
      Kurve tilleggKurve = new Kurve(mPrefs.tr("Lyd_algkomp_krv_tillegg"),   -0.5, .5, mUndoSupport);
      tilleggKurve.leggTil(0, 0.1);
      tilleggKurve.leggTil(getVarighet(), 0);
      tilleggKurve.setColor(Color.yellow);
      mKurveListe.add(tilleggKurve);
      setParamEndret(true);
   }
   protected void setParametre() {
      Parameter p = new Parameter("AlgIdx", 0.0);
      mParameterListe.add(p);
      setParamEndret(true);
   }
   public boolean canCompute() {
      // Counts samples at 48000 per second against the limit; a 10 s sound counts as 480000.
      if (getVarighet() * 48000.0 > mPrefs.maxArrayLen) {
         Warning.print("Duration too long. Can not compute.\n");
         return false;
      } else 
      return true;
   }
   public void lagLyd() {
      System.out.println("LydAlgKomp.lagLyd");
      double t = 0.0;      // Tid
      double sp = 0;       // Spredning
      double dSpred = 0;   // sp-endring
      double rn = 0.5;     // Ran-verdi
      long   lfg = 50;     // frog-verdi
      Kurve tempoKurve = getKurve(mPrefs.tr("Lyd_algkomp_krv_tempo"));
      Kurve tetthetKurve = getKurve(mPrefs.tr("Lyd_algkomp_krv_tetthet"));
      Kurve spredningKurve = getKurve(mPrefs.tr("Lyd_algkomp_krv_spredning"));
      Kurve tilleggKurve = getKurve(mPrefs.tr("Lyd_algkomp_krv_tillegg"));
      short[] input = mInnLyd.getSamples();
      short[] output = getEmptySamples();
      while (t < mVarighet) {
         if (Thread.currentThread().isInterrupted())
            break;
         double tempo = tempoKurve.getValue(t);
         double tetthet = tetthetKurve.getValue(t);
         double spredning = spredningKurve.getValue(t);
         double tillegg = tilleggKurve.getValue(t);
         System.out.println("dens: " + tetthet + ", tempo: " + tempo);
         // An AlgIdx outside 0 to 4 matches no case and reuses the previous grain's sp, 0 for the
         // first grain.
         switch ((int)getParameter("AlgIdx").getVal()) {
         case 0:
            sp = (2 * Math.random() - 1) * spredning + tillegg;
            break;
         case 1:
            // Scaled so spredning/5 is one standard deviation.
            sp = gasdev() * spredning/5 + tillegg;
            break;
         case 2: {
               // Random walk: sp uses the current offset, which then takes a normal step of one
               // tenth and is held within ±spredning.
               sp = dSpred + tillegg;
               dSpred += gasdev()/10;
               if (dSpred < -spredning)
                  dSpred = -spredning;
               if (dSpred > spredning)
                  dSpred = spredning;
               break;
            }
         case 3: {
               long temp;
               long ran = 0;
               long ran2 = 50;
               double rn2 = 0.03125;
               // ran2 runs 50, 25, 12, 6, 3, 1 by integer halving, six passes, while the flip
               // chance rn2 doubles from 1/32 to 1, so the last pass always flips.
               while (ran2 >= 1) {
                  temp = lfg/ran2;
                  if (temp == 1)
                     lfg = lfg - ran2;
                  if (Math.random() < rn2)
                     temp = 1 - temp;
                  ran = ran + temp*ran2;
                  ran2 = ran2/2;
                  rn2 = 2*rn2;
               }
               sp = (ran/50 - 1) * spredning + tillegg;
               // The result becomes the next grain's lfg, linking successive values.
               lfg = ran;
               break;
            }
         case 4: {
               // Logistic map with eps rising from 3.4 at the start to 4.0 at the end; from rn =
               // 0.5 the first step gives 0.85.
               double eps = 0.6*t/mVarighet + 3.4;   // Logistisk avbildning
               rn = eps*rn*(1-rn);
               sp = (2 * rn - 1)*spredning + tillegg;
               break;
            }
         }
         // Clamping keeps faktor between 0.5 and 2; sp = 0.5 gives about 1.414.
         if (sp < -1) sp = -1;
         if (sp >   1) sp =  1;
         double faktor = Math.pow(2, sp);
         // Grain length is tetthet/tempo: tempo 4 and tetthet 0.8 give 0.2 s grains every 0.25 s.
         transpo(input, output, t, faktor, tetthet/tempo);
         t += 1.0 / tempo;
         report(t / mVarighet);
      }
      setSamples(output);
      setParamEndret(false);
      setChanged();
      notifyObservers();
   }

   /**
    * Fills from tidspunkt to tidspunkt+varighet, reading the input from its first sample by linear
    * interpolation at a position that advances by faktor per output sample.
    */
   private void transpo(short[] inn, short[] ut, double tidspunkt, double faktor, double varighet) {
      double d = 0.0;
      double k = 1.0;
      long tSlutt = (long)((tidspunkt + varighet) * mSampleRate);
      if (tSlutt >= mNSamples)
         tSlutt = mNSamples - 1;
      for (int i = (int)(tidspunkt * mSampleRate); i < tSlutt; i++) {
         long j = (long)d;
         if (j >= 0) {
            // Clamping keeps j+1 in range, which needs at least two input samples; past the end
            // d−j exceeds 1, so min holds the last sample.
            if (j >= inn.length - 1)
               j = inn.length - 2;
            double s = inn[(int)j+1] - inn[(int)j];
            ut[i] = (short) (inn[(int)j] + Math.min(d - j, 1)*s);
         } else {
            ut[i] = inn[0];
         }
         // The last 1000 samples fade by 0.99 per sample, to about 4.3e-5 at the end; a grain
         // shorter than that fades throughout.
         if (i > (tSlutt - 1000)) {
            ut[i] = (short)(ut[i] * k);
            k *= 0.99;
         }
         d += faktor;
      }
   }
   /**
    * Polar Box–Muller method: a point in the unit disc, with rim and origin rejected, yields two
    * normal deviates; one is returned, the other cached.
    */
   private double gasdev() {
      double randn;
      if (gasdev_iset == 0) {
         double v1,v2,rsq,fac;
         do {
            v1 = 2 * Math.random() - 1;
            v2 = 2 * Math.random() - 1;
            rsq = v1*v1 + v2*v2;
         } while (rsq >= 1 || rsq == 0);
         fac = Math.sqrt(-2*Math.log(rsq)/rsq);
         gasdev_gset = v1 * fac;
         gasdev_iset = 1;
         randn = v2 * fac;
      } else {
         gasdev_iset = 0;
         randn = gasdev_gset;
      }
      return randn;
   }
}
