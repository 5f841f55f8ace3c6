import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Draws and handles the control panel for one track: the number circle, the divider lines and the
 * speaker button.
 */
public class SporCtrl {
	/* Spor som ligger bak */
	private Spor mSpor = null;
	/* Plassering */
	private int mX = 0;
	private int mY = 0;
	/* Dimensjoner */
	private int mW = 0;
	private int mH = 0;

	/* om knappen er i avstengt eller på */
	private boolean mIsMuted = false;

	/* Fontene som brukes */
	private Font mFontBig = new Font("SansSerif", Font.BOLD, 16);
	private Font mFontMedium = new Font("SansSerif", Font.BOLD, 14);
	private Font mFontSmall = new Font("SansSerif", Font.BOLD, 12);

	// Bildene som brukes
	private Image mVolOnImg = null;
	private Image mVolOnImgSel = null;
	private Image mVolOffImg = null;
	private Image mVolOffImgSel = null;

	// Store bilder
	private Image mVolOnImgL = null;
	private Image mVolOnImgSelL = null;
	private Image mVolOffImgL = null;
	private Image mVolOffImgSelL = null;

	// Mellomstore bilder
	private Image mVolOnImgM = null;
	private Image mVolOnImgSelM = null;
	private Image mVolOffImgM = null;
	private Image mVolOffImgSelM = null;

	// Små bilder
	private Image mVolOnImgS = null;
	private Image mVolOnImgSelS = null;
	private Image mVolOffImgS = null;
	private Image mVolOffImgSelS = null;

	/* Referansen til innstillingene */
	private Prefs mPrefs = null;

	/* referansen til JComponent instansen */
	private JComponent mJComp = null;

	private boolean mIsActive = false;

	SporCtrl(Spor pSpor, int pX, int pY, int pW, int pH, JComponent pJComp, Prefs pPrefs) {
		Toolkit myToolkit = Toolkit.getDefaultToolkit();
		ClassLoader myClassLoader = getClass().getClassLoader();

		mJComp = pJComp;
		mSpor = pSpor;
		mPrefs = pPrefs;
		// Position and size are shrunk by one pixel so the panel's edge line is not painted over.
		mX = pX + 1;
		mY = pY + 1;
		mW = pW - 1;
		mH = pH - 1;
		// Henter bildene
		mVolOnImgL = myToolkit.getImage(myClassLoader.getResource("images/speaker_large_on.gif"));
		mVolOffImgL = myToolkit.getImage(myClassLoader.getResource("images/speaker_large_off.gif"));
		mVolOnImgSelL = myToolkit.getImage(myClassLoader.getResource("images/speaker_large_on_sel.gif"));
		mVolOffImgSelL = myToolkit.getImage(myClassLoader.getResource("images/speaker_large_off_sel.gif"));
		mVolOnImgM = myToolkit.getImage(myClassLoader.getResource("images/speaker_medium_on.gif"));
		mVolOffImgM = myToolkit.getImage(myClassLoader.getResource("images/speaker_medium_off.gif"));
		mVolOnImgSelM = myToolkit.getImage(myClassLoader.getResource("images/speaker_medium_on_sel.gif"));
		mVolOffImgSelM = myToolkit.getImage(myClassLoader.getResource("images/speaker_medium_off_sel.gif"));
		mVolOnImgS = myToolkit.getImage(myClassLoader.getResource("images/speaker_small_on.gif"));
		mVolOffImgS = myToolkit.getImage(myClassLoader.getResource("images/speaker_small_off.gif"));
		mVolOnImgSelS = myToolkit.getImage(myClassLoader.getResource("images/speaker_small_on_sel.gif"));
		mVolOffImgSelS = myToolkit.getImage(myClassLoader.getResource("images/speaker_small_off_sel.gif"));

		/* setter mVol*Img til et av bildene over. */
		setSpeakerImages();
	}

	/**
	 * The icon set follows the height. Above 70 uses the large set, 51 to 70 the medium set, and
	 * the small set otherwise. The same limits choose the circle size and the font in paint.
	 */
	private void setSpeakerImages() {
		// Setter bildene etter høyden
		if (mH > 70) {
			mVolOnImg = mVolOnImgL;
			mVolOffImg = mVolOffImgL;
			mVolOnImgSel = mVolOnImgSelL;
			mVolOffImgSel = mVolOffImgSelL;
		} else if (mH > 50) {
			mVolOnImg = mVolOnImgM;
			mVolOffImg = mVolOffImgM;
			mVolOnImgSel = mVolOnImgSelM;
			mVolOffImgSel = mVolOffImgSelM;
		} else {
			mVolOnImg = mVolOnImgS;
			mVolOffImg = mVolOffImgS;
			mVolOnImgSel = mVolOnImgSelS;
			mVolOffImgSel = mVolOffImgSelS;
		}
	}

	public void paint(Graphics2D pGraph, boolean pIsActive) {
		int mDiam = 0;
		Font mFont = null;

		mIsActive = pIsActive;

		if (mIsActive) {
			pGraph.setBackground(mPrefs.getSelectColor());
		} else {
			pGraph.setBackground(mPrefs.getSporCtrlBGColor());
		}
		pGraph.clearRect(mX, mY, mW, mH);

		pGraph.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		pGraph.setPaint(Color.white);
		if (mH > 70) {
			mDiam = 20;
		} else if (mH > 50) {
			mDiam = 16;
		} else {
			mDiam = 12;
		}
		// Tegner sirkelen hvor sporets nummer vises
		pGraph.fillOval(mW / 2 - mDiam / 2, mY + (mH / 4 - mDiam / 2), mDiam, mDiam);

		pGraph.setPaint(mPrefs.getSporCtrlFGColor());
		if (mH > 70) {
			mFont = mFontBig;
		} else if (mH > 50) {
				mFont = mFontMedium;
		} else {
				mFont = mFontSmall;
		}
		pGraph.setFont(mFont);
		// Skriver inn sporets nummer
		pGraph.drawString("" + mSpor.getNr(), mW / 2 - mDiam / 4, mY + (mH / 4 + mDiam / 4) + 1);

		pGraph.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		// Tegner streken i midten
		pGraph.setPaint(Utils.mDarkestGrey);
		pGraph.drawLine(mX + 5, mY + mH / 2 - 1, mX + mW - 5, mY + mH / 2 - 1);
		pGraph.setPaint(Color.white);
		pGraph.drawLine(mX + 5, mY + mH / 2, mX + mW - 5, mY + mH / 2);

		Image mVolImg = null;

		/* henter riktig bilde basert på de ulike tilfellene. */
		setSpeakerImages();

		if (mIsMuted) {
			if (mIsActive) {
				mVolImg = mVolOffImgSel;
			} else {
				mVolImg = mVolOffImg;
			}
		} else {
			if (mIsActive) {
				mVolImg = mVolOnImgSel;
			} else {
				mVolImg = mVolOnImg;
			}
		}
		// The speaker is placed just below the middle line. The hit box in checkMute is fixed at
		// mX + 10 and 40 by 30 pixels, not taken from this image position.
		pGraph.drawImage(mVolImg, mW / 2 - mDiam / 4 - 2, mY + mH / 2 + mDiam / 4 + 2, mJComp);

		pGraph.setPaint(Utils.mDarkestGrey);
		pGraph.drawLine(mX, mY + mH - 2, mX + mW, mY + mH - 2);
		pGraph.setPaint(Color.white);
		pGraph.drawLine(mX, mY + mH - 1, mX + mW, mY + mH - 1);
	}

	/* Sjekker om bruker har trykket på høyttaler-ikonet, og eventuelt oppdaterer
	   mIsMuted, til slutt returneres mIsMuted, true gir spor i mute.
	 */
	public boolean checkMute(int pX, int pY) {
		// A click inside the icon area flips the track's own state, which Open and New also set.
		// The state is pushed to the track on every call, whether or not the click hit the icon.
		mIsMuted = mSpor.isMuted();
		if (new Rectangle2D.Double(mX + 10, mY + mH / 2 + 10, 40, 30).contains(pX, pY)) {
  			mIsMuted = !mIsMuted;
		}
  		mSpor.setMuted(mIsMuted);
		return mIsMuted;
	}

	/* Gir sann om punktet (pX, pY) ligger innenfor denne instansen av SporCtrl, ellers
	   false.*/
	public boolean contains(int pX, int pY) {
		if (new Rectangle2D.Double(mX, mY, mW, mH).contains(pX, pY)) {
			return true;
		}
		return false;
	}

	/* Setter ny horisontal posisjon */
	public void setX(int pX) {
		// The same one-pixel offset as in the constructor.
		mX = pX + 1;
	}

	/* Setter ny vertikal posisjon */
	public void setY(int pY) {
		mY = pY + 1;
	}

	/* Setter ny bredde */
	public void setW(int pW) {
		mW = pW - 1;
	}

	/* Setter ny høyde */
	public void setH(int pH) {
		mH = pH - 1;
	}

	/* returnerer referansen til spor instansen */
	public Spor getSpor() {
		return mSpor;
	}
}
