import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

/**
 * Draws one spor's lane and keeps one LydGUI per Lyd that has been drawn, reusing it between
 * paints.
 */
public class SporGUI
{
	private Spor mSpor = null; // this spor
	private LinkedList mLydGUIListe = null; // list of lydGUIs for this spor

	/**
	 * Gap in pixels kept above and below each lyd box inside the lane.
	 */
	private final int mLydTopOffset = 10;

	private Color mFGColor = Utils.mDarkestGrey;
	private Color mBGColor = Utils.mLightGrey;
	/**
	 * Pixels per unit of lyd time: a lyd starting at 2 with length 3 spans x from mX+20 to mX+50
	 * at scale 10.
	 */
	private double mScale = 10;

	private int mX = 0;
	private int mY = 0;
	private int mW = 0;
	private int mH = 0;

	private boolean mUseAmp = false;
	private boolean mUsePan = false;

	private Prefs mPrefs;

	private Stroke mStroke1 = new BasicStroke(1);
	private Stroke mStroke2 = new BasicStroke(1, BasicStroke.CAP_BUTT,
		BasicStroke.JOIN_BEVEL, 0, new float[] {4}, 0);


	public Spor getSpor() { return mSpor; }

	public double getScale() { return mScale; }


	SporGUI(Spor spor, int x, int y, int w, int h, Prefs prefs)
	{
		mSpor = spor;
		mPrefs = prefs;
		mLydGUIListe = new LinkedList();

		mX = x+1;
		mY = y+1;
		mW = w-1;
		mH = h-1;
	}


	public void paint(Graphics2D g, boolean shiftIsHeld, boolean useAmp, boolean usePan)
	{
		mUseAmp = useAmp;
		mUsePan = usePan;

		mBGColor = mPrefs.getSporBGColor();
		mFGColor = mPrefs.getSporFGColor();

		// draw background
		g.setBackground(mBGColor);
		g.clearRect(mX, mY, mW, mH);

		// Order matters: axis first, then lyds over it, then the border last so nothing covers it.
		paintXAxis(g);
		paintLyder(g);
		paintRamme(g);
	}


	private void paintXAxis(Graphics2D g)
	{
		g.setStroke(mStroke2);
		g.setPaint(mFGColor);
		g.draw(new Line2D.Double(mX, mY+(mH/2), mX+mW, mY+(mH/2)));
	}


	private void paintRamme(Graphics2D g)
	{
		g.setStroke(mStroke1);
		// paint the bottom border
		g.setPaint(Utils.mDarkestGrey);
		g.drawLine(mX, mY+mH-1, mX+mW, mY+mH-1);

		g.setPaint(Color.white);
		g.drawLine(mX, mY+mH, mX+mW, mY+mH);
	}


	private void paintLyder(Graphics2D g)
	{
		if (mSpor == null || mSpor.getLydListe() == null)
			return;

		LydGUI lydGUI = null;
		Lyd lyd = null;

		// remove guis that don't have a lyd anymore; the track has taken the lyd out of the
		// mixer, and a lyd moved to another track plays and is observed there
		for (int i = mLydGUIListe.size()-1; i >= 0; i--)
		{
			lydGUI = (LydGUI)mLydGUIListe.get(i);
			if (!harLyd(lydGUI))
			{
				mLydGUIListe.remove(lydGUI);
				lydGUI.setLyd(null);
				lydGUI = null;
			}
		}

		Rectangle clip = g.getClipBounds();
		for (int i = 0; i < mSpor.getLydListe().size(); i++)
		{
			lyd = (Lyd)mSpor.getLydListe().get(i);

			int myH = mH - (mLydTopOffset*2);
			int myY = mY + mLydTopOffset;
			int myW = (int) (lyd.getVarighet() * mScale);
			int myX = mX + (int) (lyd.getStartTime() * mScale);

			Rectangle lydRect = new Rectangle(myX, myY, myW, myH);
			// Only lyds touching the clip get a LydGUI, so off-screen lyds never get one and are
			// not seen by mouse handling until painted.
			if (clip.intersects(lydRect))
			{
				boolean lydGUIFound = false;
				lydGUI = null;

				// check if we need to make a new lydGUI or update the existing one
				for (int j = 0; j < mLydGUIListe.size() && !lydGUIFound; j++)
				{
					lydGUI = (LydGUI)mLydGUIListe.get(j);
					if (lydGUI.getLyd() == lyd)
						lydGUIFound = true;
				}

				if (!lydGUIFound)
				{
					lydGUI = new LydGUI(lyd, myX, myY, myW, myH, false, true);
					mLydGUIListe.add(lydGUI);
				}

				// refresh my lydGUI
				lydGUI.setScale(mScale);
				lydGUI.setX((int)(lyd.getStartTime() * mScale + mX));
				lydGUI.setY(myY);
				lydGUI.setW(myW);
				lydGUI.setH(myH);

				// find out if lyd is active
				boolean isActive = false;
				if ((mSpor.getAktivLydListe() != null) &&
								(mSpor.getAktivLydListe().contains(lyd)))
								isActive = true;

				// paint it
				lydGUI.paint(g, isActive, mUseAmp, mUsePan);
			}
		}
	}


	private boolean harLyd(LydGUI lydGUI)
	{
		if (lydGUI.getLyd() == null || mSpor == null)
			return false;

		Lyd lyd;
		for (int i = 0; i < mSpor.getLydListe().size(); i++)
		{
			lyd = (Lyd)mSpor.getLydListe().get(i);
			if (lyd == lydGUI.getLyd())
				return true;
		}

		return false;
	}


	public boolean contains(double x, double y)
	{
		// Height is one more than the drawn area so the white bottom border row still counts as
		// inside.
		Rectangle2D bounds = new Rectangle2D.Double(mX, mY, mW, mH+1);
		if (bounds.contains(x, y))
			return true;

		return false;
	}


	public LydGUI sjekkMousePress(MouseEvent e, boolean ctrlKey, boolean shiftKey, Bool kurvePressed)
	{
		for (int i = 0; i < mLydGUIListe.size(); i++)
		{
			LydGUI lydGUI = (LydGUI)mLydGUIListe.get(i);

			// tell the lydGUI what the mouse has done
			if (lydGUI.contains(e.getX(), e.getY()))
			{
				kurvePressed.value = lydGUI.sjekkMousePress(e, shiftKey);
				return lydGUI;
			}
		}

		// A press on empty lane space deselects every lyd unless ctrlKey is set.
		if (!ctrlKey && mSpor != null)
			mSpor.deaktiverAlleLyder();

		return null;
	}


	public void sjekkMouseDrag(MouseEvent e)
	{
		for (int i = 0; i < mLydGUIListe.size(); i++)
		{
			LydGUI lydGUI = (LydGUI)mLydGUIListe.get(i);

			// tell the lydGUI what the mouse has done
			lydGUI.sjekkMouseDrag(e);
		}
	}


	public void sjekkMouseRelease(MouseEvent e)
	{
		for (int i = 0; i < mLydGUIListe.size(); i++)
		{
			LydGUI lydGUI = (LydGUI)mLydGUIListe.get(i);

			// tell the lydGUI what the mouse has done
			if (lydGUI.contains(e.getX(), e.getY()))
			lydGUI.sjekkMouseRelease(e);
		}
	}


	public boolean lydErKlikket(MouseEvent e)
	{
		for (int i = 0; i < mLydGUIListe.size(); i++)
		{
			LydGUI lydGUI = (LydGUI)mLydGUIListe.get(i);

			// if clicked
			if (lydGUI.contains(e.getX(), e.getY()))
				return true;
		}

		return false;
	}


	public void setScale(double scale)
	{
		mScale = scale;
	}


	public void setX(int x)
	{
		mX = x+1;
	}

	public void setY(int y)
	{
		mY = y+1;
	}

	public void setW(int w)
	{
		mW = w-1;
	}

	public void setH(int h)
	{
		mH = h-1;
	}


}
