import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

/**
 * Maps a Kurve into a pixel rectangle and turns mouse events into point edits. Time grows to the
 * right, and y grows upward from the bottom edge.
 */
public class KurveGUI
{
	protected Kurve mKurve = null;
	private double mScale = 1.0;
	private int mX = 0;
	private int mY = 0;
	private int mW = 0;
	private int mH = 0;
	// Selection tolerance:
	private double mToleranse = 10.0;
	// Index til punktet vi har trykket på.
	private int mPunktIdx = -1;
	// Index til punktet vi hold musepekeren over.
	private int mPosIdx = -1;
	private boolean mMoved = false;
	private Font mFontPlain9 = new Font(null,Font.PLAIN,9);
	private Stroke stroke = new BasicStroke(3.5f);
  
	// Getters and setters.
	
  public Kurve getKurve()
  {
  	return mKurve;
  }
  
  public double getScale()
  {
  	return mScale;
  }
  
  public double getX()
  {
  	return mX;
  }

  public double getY()
  {
  	return mY;
  }
  
  public double getW()
  { 
  	return mW;
  }
  
  public double getH()
  {
  	return mH;
  }

	/**
	 * The area is inset by one pixel on each side so drawing stays inside the frame.
	 */
	KurveGUI(Kurve aKurve, int aX, int aY, int aW, int aH)
	{
		mKurve = aKurve;
		mX = aX + 1;
		mY = aY + 1;
		mW = aW - 1;
		mH = aH - 1;
	}
	
	public void paint(Graphics2D aGraphics)
	{
		if (!mKurve.isSelected()) return;

		// Skaleringsfaktoren mellom tid og pixels langs x-aksen samt side for
		// firkantene.
	  Point2D.Double pixelXY = new Point2D.Double(0.0,0.0);
	  // Pixels per time unit. Time 0 maps to mX, and the last x maps to mX + mW.
	  pixelXY.x = mW / mKurve.getVarighet();
	  pixelXY.y = mH / (mKurve.getMaxY() - mKurve.getMinY());
	
	  for (int i=0; i < mKurve.getSize(); i++)
	  {
	  	// Tegn firkanten i px.
	  	double x = mKurve.get(i).x * pixelXY.x;
	  	double y = (mKurve.get(i).y - mKurve.getMinY()) * pixelXY.y;
	  	
	  	// x,y er kordinater innenfor det indre rektangelet.
	  	x = mX + x;
	  	// Screen y grows downward, so the value is flipped. mMinY lands on the bottom edge mY +
	  	// mH.
	  	y = mY + (mH - y);
	  	
	  	// Tegn linjen i mm/px.
	  	if (i < mKurve.getSize()-1)
	  	{
	  	  double xn = mKurve.get(i+1).x * pixelXY.x;
	  	  double yn = (mKurve.get(i+1).y - mKurve.getMinY()) * pixelXY.y;
         
	  	  // xn, yn er kordinater innenfor det indre rektangelet.
	  	  xn = mX + xn;
	  	  yn = mY + (mH - yn);
        
	  	  Line2D.Double line = new Line2D.Double(x, y, xn, yn);

	  	  aGraphics.setPaint(mKurve.getColor());
	  	  aGraphics.setStroke(stroke);
	  	  aGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	  	  		  									 RenderingHints.VALUE_ANTIALIAS_ON);
	  	  aGraphics.draw(line);
	  	  aGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	  	  		  									 RenderingHints.VALUE_ANTIALIAS_OFF);
	  	}
      
	  	Rectangle2D.Double rect = new Rectangle2D.Double(x - mToleranse,
	  							 y - mToleranse, 2*mToleranse, 2*mToleranse);
      
	  	aGraphics.setPaint(mKurve.getColor());
	  	aGraphics.draw(rect); 
         
	  	// Koordinater på stedet hvor musen er og vi har en firkant. 
	  	if (mPosIdx == i)
	  	{
	  		String text = "x:" + Utils.dtrunc(mKurve.get(i).x, 2) + ", y:"
	  				          + Utils.dtrunc(mKurve.get(i).y, 2); 

	  		aGraphics.setPaint(Color.black);
	  		aGraphics.setFont(mFontPlain9);
	  		// Prøv å flytte teksten til siden hvis x er nær høyre kant.
	  		double xText = ((int)(x - mX + mToleranse + 5.0) < (mW-50)) ?
	  				x + mToleranse + 5.0 : x - 50.0;
	  		// Prøv å flytte teksten opp hvis y er nær bunnen.
	  		double yText = ((int)(y - mY + mToleranse - 3.0) < (mH)) ?
	  				y + mToleranse - 3.0 : y - 3.0;
	  		aGraphics.drawString(text, (int)xText, (int)yText);
	  	}
	  }	
	}

	/**
	 * The first point whose square of side 2 * tolerance contains the mouse wins. Overlapping
	 * squares resolve to the lowest index.
	 */
	private int isOnRectangle(double aMouseX, double aMouseY,
			Kurve aKurve, Point2D.Double aFactor)
	{
		/**
		 * Check first time/value graph.
		 */

		int size = aKurve.getSize();
		for (int i=0; i < size; i++)
		{
			// Tidspunktet omgjøres til piksler.
			double x = aKurve.get(i).x * aFactor.x;
			// Verdien (i kurven) omgjøres til piksler.
			double y = (aKurve.get(i).y - aKurve.getMinY()) * aFactor.y; 

			// Flytter kurven til høyre.
			x = mX + x;
			// Flytter kurven opp.
			y = mY + (mH - y);

			// Make rectangle for node number i.
			Rectangle2D.Double rect = new Rectangle2D.Double(0.0,0.0,0.0,0.0);
			rect.setRect(x - mToleranse, y - mToleranse, 2.0 * mToleranse,
					2.0 * mToleranse);

			if (rect.contains(aMouseX,aMouseY))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the index of the segment's left point when the mouse is within tolerance of it. A
	 * new point is then inserted at that index + 1, which keeps x order.
	 */
	private int isOnLine(double aMouseX, double aMouseY,
			Kurve aKurve, Point2D.Double aFactor)
	{
		/**
		 * Check first time/value graph.
		 */

		int size = aKurve.getSize();
		for (int i=0; i < size-1; i++)
		{
			double x0 = aKurve.get(i).x * aFactor.x;
			double y0 = (aKurve.get(i).y - aKurve.getMinY()) * aFactor.y; 
			double x1 = aKurve.get(i+1).x * aFactor.x;
			double y1 = (aKurve.get(i+1).y - aKurve.getMinY()) * aFactor.y; 

			// Flytter kurven horisontalt.
			x0 = mX + x0;
			x1 = mX + x1;
			// Flytter kurven vertikalt.
			y0 = mY + (mH - y0);
			y1 = mY + (mH - y1);

			Line2D.Double line = new Line2D.Double(x0, y0, x1, y1);
			if (line.ptSegDist(aMouseX,aMouseY) < mToleranse)
			{
				return i;
			}
		}

		return -1;
	}

  /**
   * Returns true only when the hover state changed, so the caller repaints only when needed.
   */
  public boolean sjekkMouseMoved(MouseEvent aEvent)
  {    
  	double mouseX = (double)aEvent.getX();
    double mouseY = (double)aEvent.getY();

    // Konverterer fra millisekund og piksler til sekunder og mm.
    Point2D.Double factor = new Point2D.Double(0.0,0.0);
  	factor.x = mW / mKurve.getVarighet();
  	factor.y = mH / (mKurve.getMaxY() - mKurve.getMinY());

  	int idx = isOnRectangle(mouseX,mouseY,mKurve,factor);
  	
  	if (idx >= 0)
  	{
  		mPosIdx = idx;
  		return true;
  	}
  	else
  	{
  		// Mus ikke på en rektangel, er rektangel registrert fra før?
    	if (mPosIdx >= 0)
    	{
    		// Nulstill.
    		mPosIdx = -1;
    		return true;
    	}
  	}
  	
  	return false;
  }
  
  /**
   * Points are tested before lines, so a click near a point moves it instead of inserting a new
   * one. Ctrl-click removes only interior points and never brings the curve below two points. End
   * points keep their x and change only their value.
   */
  public boolean sjekkMousePressed(MouseEvent aEvent, boolean aIsShiftDown)
  {
    // Returnerer true hvis vi har håndtert hendelsen.
    
  	// Lagrer mus-koordinatene.
    double mouseX = (double)aEvent.getX();
    double mouseY = (double)aEvent.getY();
    
    mPunktIdx = -1;
    
    // Konverterer fra millisekund og piksler til sekunder og mm.
    Point2D.Double factor = new Point2D.Double(0.0,0.0);
  	factor.x = mW / mKurve.getVarighet();
  	factor.y = mH / (mKurve.getMaxY() - mKurve.getMinY());

    // Hvis vi ikke trykker på venstre knapp:
    if (!SwingUtilities.isLeftMouseButton(aEvent)) return false;

  	int idx = -1;
    
  	// Check first time/value graph.
  	idx = isOnRectangle(mouseX,mouseY,mKurve,factor);
  	if (idx >= 0)
  	{
  		if (aIsShiftDown && mKurve.getSize() > 2)
    	{	
  			// Fjerner punkt.
  			if (idx > 0 && idx < mKurve.getSize() - 1)
    		{
  				mKurve.fjern(idx);
    		}
    	}
  		else
    	{
  			// Konvertere mouseX,mouseY til piksler.
  			double mX1 = mouseX - mX;
  			double mY1 = mH - (mouseY-mY);
  			// Konvertere fra piksler og frekvens/amplitude til tid/volum.
  			double t = mX1 / factor.x;
  			double v = (mY1 / factor.y) + mKurve.getMinY();
  			double tFinal = Utils.dtrunc(t, 4);
  			double vFinal = Utils.dtrunc(v, 4);
    		// Endrer middlepunkt.
  			if (idx > 0 && idx < mKurve.getSize() - 1)
    		{
    			mKurve.endre(idx,tFinal,vFinal);
    		}
  			else
    		{
    			// At punktet nede til venstre og på punktet nede til høyre
    			// kan vi kun endre verdien.
    			mKurve.endre(idx,mKurve.get(idx).x,vFinal);
    		}
  			// Trykket flyttet punktet, så slippet avslutter editeringen.
  			mMoved = true;
    	}
  		mPunktIdx = idx;
  		return true;
  	}
    	
    // Check first time/value graph.
  	idx = isOnLine(mouseX,mouseY,mKurve,factor);
   	if (idx >= 0)
   	{
   		// Konvertere mouseX,mouseY til piksler.
   		double mX1 = mouseX - mX;
   		double mY1 = mH - (mouseY-mY);
     	// Konvertere fra piksler og frekvens/amplitude til tid/volum.
   		double t = mX1 / factor.x;
   		double v = (mY1 / factor.y) + mKurve.getMinY();
   		double tFinal = Utils.dtrunc(t, 4);
   		double vFinal = Utils.dtrunc(v, 4);
   		// Ny node.
   		mKurve.leggTilEkstra(idx+1,tFinal,vFinal);
   		mPunktIdx = idx+1;
   		return true;
   	}
    	
   	return false;
  }
  
  /**
   * The neighbour clamp leaves a 0.0001 gap on each side, which keeps x strictly ascending. It
   * reads index mPunktIdx ± 1; at an end point the out-of-range read returns (-1, -1).
   */
  public boolean sjekkMouseDragged(MouseEvent aEvent)
  {
  	if (!SwingUtilities.isLeftMouseButton(aEvent)) return false;

  	// Lagrer mus-koordinatene.
  	double mouseX = (double)aEvent.getX();
  	double mouseY = (double)aEvent.getY();
  	// Vi har ikke negativ x.
  	if (mouseX < 0.0) mouseX = 0.0;
  	// Hindrer punktet i å bli dratt helt til høyre, med samme skala som punktene tegnes med:
  	// kurvens varighet er mW piksler.
  	if (mouseX - mX >= mW)
  		mouseX = mW + mX - 1.0;
    
  	// Hvis musen er utenfor punkt område, eller vi
  	// ikke har vert på et rektangel så hopper vi ut.
  	if (mPunktIdx < 0) return false;
  	if (mouseX < 0.0) return false;
  	if (mouseX - mX >= mW) return false;

  	// Konverterer fra millisekund og piksler til sekunder og mm.
  	Point2D.Double factor = new Point2D.Double(0.0,0.0);
  	factor.x = mW / mKurve.getVarighet();
  	factor.y = mH / (mKurve.getMaxY() - mKurve.getMinY());

  	// Konvertere mouseX,mouseY til piksler.
  	double mX1 = mouseX - mX;
  	double mY1 = mH - (mouseY-mY);

  	// Konvertere fra piksler og frekvens/volum til tid/frekvens.
  	double t = mX1 / factor.x;
  	double v = (mY1 / factor.y) + mKurve.getMinY();

  	if (t < 0.0)
  	{
  		t = 0.0;
  	}

  	if (mPunktIdx < 0 || t < 0.0) return false;
    	
  	// Endrer punkt.
  	double tFinal = Utils.dtrunc(t, 4);
  	double vFinal = Utils.dtrunc(v, 4);

  	// Hindrer punktet i å dras forbi nabopunktene. 
  	if (tFinal > mKurve.get(mPunktIdx+1).x)
  	{
  		tFinal = mKurve.get(mPunktIdx+1).x - 0.0001;
  	}
  	if (tFinal < mKurve.get(mPunktIdx-1).x)
  	{
  		tFinal = mKurve.get(mPunktIdx-1).x + 0.0001;
  	}
    	
   	// Mellompunktene kan flyttes i y og x aksen, mens endepunktene
  	// kan flyttes kun i y aksen.
  	if (mPunktIdx > 0 && mPunktIdx < mKurve.getSize() - 1)
  	{
  		mKurve.endre(mPunktIdx,tFinal,vFinal);  
    }
  	else
    {
  		// At punktet nede til venstre og på punktet nede til høyre
  		// kan vi kun endre verdien.
  		mKurve.endre(mPunktIdx,mKurve.get(mPunktIdx).x,vFinal);  
  	}

  	// Flagger bevegelse av kurven.
  	mMoved = true;

  	return true;
  }

  /**
   * A final endre call with the point's current position closes the edit that the press on the
   * point opened, so each press and drag of a point is one undo step. A press that added or
   * removed a point, or hit none, opened no edit, and none is opened here.
   */
  public void sjekkMouseReleased(MouseEvent aEvent)
  {
  	mKurve.setChangeIsDone(mMoved);
  	if (mMoved) mKurve.endre(mPunktIdx,mKurve.get(mPunktIdx).x,mKurve.get(mPunktIdx).y);  
  	
  	// Indikerer at vi ikke har et punkt.
  	mPunktIdx = -1;
  	// Indikerer at musen ikke har flyttet kurven.
  	mMoved = false;
  }
  
  /**
   * Setters:
   */
  public void setKurve(Kurve aKurve)
  {
  	mKurve = aKurve;
  }

  public void setScale(double aScale)
  {
  	mScale = aScale;
  }
  
  public void setX(int aX)
  {
  	mX = aX;
  }
  
  public void setY(int aY)
  {
  	mY = aY;
  }

  public void setW(int aW)
  {
  	mW = aW;
  }

  public void setH(int aH)
  {
  	mH = aH;
  }

  public void setToleranse(int aToleranse)
  {
    mToleranse = aToleranse;	
  }
}
