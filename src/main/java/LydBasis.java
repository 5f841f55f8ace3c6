/**
 * Sound type whose curve, parameter and sound-making steps do nothing.
 */
public class LydBasis extends Lyd {
   public String getAlg() { return mPrefs.tr("Lyd_basis_navn"); }
   public int getType() { return 1; }
   public void setKurver() {}
   public void setParametre() {}
   public void lagLyd() {}
   LydBasis(Lyd l, String s, Prefs p) { super(l, s, p); }
}
