import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.Observable;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * A piecewise-linear curve of points (x = time, y = value) kept in list order, with y limited to
 * [mMinY, mMaxY]. Every change notifies observers and refreshes the attached breakpoints.
 */
public class Kurve extends Observable
{
	private LinkedList mPunktListe;
	private int mAktivIdx;
	private String mNavn = "";
	private double mMinY = 0.0;
	private double mMaxY = 0.0;
	private Color mColor = Color.red; // Default.
	private boolean mIsSelected = true; // Default.
	private UndoSupport mUndoSupport = null;

	public String getNavn()
	{
  	return mNavn;
  }	
	  
	public double getMinY()
	{
  	return mMinY;
  }

	public double getMaxY()
	{
  	return mMaxY;
  }
  
  public Color getColor()
  {
  	return mColor;
  }
	  
	public int getSize()
	{
		return (mPunktListe == null) ? 0 : mPunktListe.size();
  }

  /**
   * An index outside [0, size) yields a new point (-1, -1) rather than an exception. Writes to
   * that point are lost, so out-of-range edits do nothing.
   */
  public Point2D.Double get(int aIdx)
  {
  	return (aIdx >= 0 && aIdx < getSize()) ? (Point2D.Double)mPunktListe.get(aIdx) : new Point2D.Double(-1.0, -1.0);
  }
  
  public boolean isAktiv(int aIdx)
  {
  	return (aIdx == mAktivIdx);
  }	
  
  public boolean isSelected()
  {
  	return mIsSelected;
  }
  
  public BreakPoints breakpoints = null;

  Kurve(String aNavn, double aMinY, double aMaxY, UndoSupport aUndoSupport)
	{
		mMinY = aMinY;
		mMaxY = aMaxY;
		mUndoSupport = aUndoSupport;
		opprettNy(aNavn);
	}
	
  public void modifyBreakpoints()
  {
  	if (breakpoints != null)
  	{
  		breakpoints.setBreaks(mPunktListe);
  	}
  }
  
  /**
   * The list is replaced with a fresh one instead of being left null, so add and insert can rely
   * on it existing after construction. The active index becomes -1, meaning no point is active.
   */
  public void nullstill()
  {
  	// Fjern alle punkter.
  	if (mPunktListe != null)
			mPunktListe.clear();
  	mPunktListe = null;
  	mPunktListe = new LinkedList();
  	modifyBreakpoints();
  	mAktivIdx = -1;
  	mNavn = "";
		setChanged();
		notifyObservers();
  }
  
  public void opprettNy(String aNavn)
  {
  	nullstill();
  	mNavn = aNavn;
  }

  public void setUndoSupport(UndoSupport aUndoSupport)
  {
  	mUndoSupport = aUndoSupport;
  }

  /**
   * A y outside [mMinY, mMaxY] rejects the whole point without clamping it. The active index and
   * observers are left unchanged in that case.
   */
  public void leggTil(double aX, double aY)
  {
  	if (aY > mMaxY) return;
  	if (aY < mMinY) return;
  	
  	Point2D.Double p = new Point2D.Double(aX, aY);
  	mPunktListe.add(p);
  	mAktivIdx = getSize()-1;
  	modifyBreakpoints();
		setChanged();
		notifyObservers();	
	}
  
  /**
   * This inserts at position k and shifts the later points right. The x order is not checked, so
   * the caller must keep x ascending for getValue and getValues to work.
   */
  public void leggTil(int k, double aX, double aY)
  {
  	if (aY > mMaxY) return;
  	if (aY < mMinY) return;
  	
  	Point2D.Double p = new Point2D.Double(aX, aY);
  	mPunktListe.add(k,p);
  	mAktivIdx = k;
  	modifyBreakpoints();
		setChanged();
		notifyObservers();	
	}
  
  /**
   * Undo removes the point at mIdx by position alone. This is correct only while the list has the
   * same layout it had just after the insert.
   */
  private class AddNodeEdit extends AbstractUndoableEdit
	{
  	int mIdx;
  	double mX;
  	double mY;

  	public AddNodeEdit(int aIdx, double aX, double aY)
    {
      super();
      mIdx = aIdx;
      mX = aX;
      mY = aY;
      mUndoSupport.mCanUndo = true;
    }

    public void undo() throws CannotUndoException
    {
    	mPunktListe.remove(mIdx);
    	mUndoSupport.mCanRedo = true;
    	modifyBreakpoints();
  		setChanged();
   		notifyObservers();
    }

    public void redo() throws CannotRedoException
    {
    	System.out.println("AddNodeEdit redo");
      leggTil(mIdx,mX,mY);
      mUndoSupport.mCanUndo = true;
      modifyBreakpoints();
  		setChanged();
  		notifyObservers();
    }

    public String getPresentationName()
    {
      return "AddNode";
    }
  }
  
  /**
   * The edit is built before the insert. A y out of range adds no point, and so posts no edit.
   */
  public void leggTilEkstra(int aIdx, double aX, double aY)
  {
  	if (aY > mMaxY || aY < mMinY) return;
  	AddNodeEdit ane = new AddNodeEdit(aIdx, aX, aY);
  	leggTil(aIdx, aX, aY);
  	mUndoSupport.postEdit(ane);
  }

  /**
   * After removal the point to the left becomes active, or index 0 when the first point was
   * removed. The edit is created first so it captures the point's coordinates while the point
   * still exists.
   */
  public void fjern()
  {
  	if (mAktivIdx < 0 || mAktivIdx >= getSize()) return;
  	RemoveNodeEdit rne = new RemoveNodeEdit(mAktivIdx);
  	mPunktListe.remove(mAktivIdx);
  	mAktivIdx--;
  	if (mAktivIdx < 0) mAktivIdx = 0;
  	modifyBreakpoints();
		setChanged();
		notifyObservers();	
    mUndoSupport.postEdit(rne);
	}
  
  public void fjern(int i)
  {
  	RemoveNodeEdit rne = new RemoveNodeEdit(i);
  	mPunktListe.remove(i);
  	modifyBreakpoints();
		setChanged();
		notifyObservers();	
    mUndoSupport.postEdit(rne);
	}
  
  private class RemoveNodeEdit extends AbstractUndoableEdit
	{
  	int mIdx;
  	double mOrigX;
  	double mOrigY;

  	/**
  	 * The coordinates must be read before the point is removed from the list. Redo removes by
  	 * position only.
  	 */
  	public RemoveNodeEdit(int aIdx)
    {
      super();
      System.out.println("RemoveNodeEdit constr");
      mOrigX = get(aIdx).x;
      mOrigY = get(aIdx).y;
      mIdx = aIdx;
      mUndoSupport.mCanUndo = true;
    }

    public void undo() throws CannotUndoException
    {
      System.out.println("RemoveNodeEdit undo");
    	leggTil(mIdx, mOrigX, mOrigY);
    	mUndoSupport.mCanRedo = true;
  		setChanged();
   		notifyObservers();
    }

    public void redo() throws CannotRedoException
    {
      System.out.println("RemoveNodeEdit redo");
    	mPunktListe.remove(mIdx);
    	modifyBreakpoints();
      mUndoSupport.mCanUndo = true;
  		setChanged();
  		notifyObservers();
    }

    public String getPresentationName()
    {
      return "RemoveNode";
    }
  }
 
  private ChangeNodeEdit mChangeNodeEdit = null;
  private boolean mChangeIsDone = false;
  
  public void setChangeIsDone(boolean aIsDone)
  {
  	mChangeIsDone = aIsDone;
  }
  
  /**
   * One drag makes a single undo step. The first call records the original point, and each later
   * call moves the point. When the done flag is set, the final coordinates are stored and the edit
   * is posted and cleared.
   */
  public void endre(int aPktNr, double aX, double aY)
  {
  	// Editeringen starter.
  	if (mChangeNodeEdit == null)
  	{
  		mChangeIsDone = false;
  		mChangeNodeEdit = new ChangeNodeEdit(aPktNr, aX, aY);
  	}

  	doEndre(aPktNr, aX, aY);
  	
  	// Editeringen er ferdig.
  	if (mChangeIsDone)
  	{
  		System.out.println("change is done");
  		// Legg til siste punkt.
  		mChangeNodeEdit.addLastPoint(aX,aY);
  		// Legg til i listen.
  		mUndoSupport.postEdit(mChangeNodeEdit);
  		mChangeNodeEdit = null;
  		mChangeIsDone = false;
  	}
  }
 
  /**
   * Unlike insertion, y here is clamped into range rather than rejected. For example, with range
   * [0, 1] a y of 1.3 becomes 1.0. An invalid index is ignored, but only after clamping.
   */
  private void doEndre(int aIdx, double aX, double aY)
  {
  	if (aY > mMaxY) aY = mMaxY;
  	if (aY < mMinY) aY = mMinY;
  	
  	if (aIdx < 0 || aIdx >= getSize()) return;
  	
  	get(aIdx).x = aX;
  	get(aIdx).y = aY;
  	mAktivIdx = aIdx;
  	modifyBreakpoints();
		setChanged();
		notifyObservers();	
	}
  
  private class ChangeNodeEdit extends AbstractUndoableEdit
	{
  	int mIdx;
  	double mOrigX,mOrigY;
  	double mX,mY;
    
  	public ChangeNodeEdit(int aIdx, double aX, double aY)
    {
      super();
      System.out.println("ChangeNodeEdit constr");
      mOrigX = get(aIdx).x;
      mOrigY = get(aIdx).y;
      System.out.println("i:"+aIdx+",x,y:"+mOrigX+","+mOrigY);
      mIdx = aIdx;
      // Legg til det første punktet.
      //mX MÅ være gitt før addLastPoint kalles!!!
      //mY MÅ være gitt før addLastPoint kalles!!!
      mX = aX;
      mY = aY;
      mUndoSupport.mCanUndo = true;
    }

    public void addLastPoint(double aX, double aY)
    {
    	mX = aX;
    	mY = aY;
    }
    
    public void undo() throws CannotUndoException
    {
    	System.out.println("ChangeNodeEdit undo");
    	System.out.println("mIdx:"+mIdx+",x,y:"+mOrigX+","+mOrigY);
    	get(mIdx).x = mOrigX;
    	get(mIdx).y = mOrigY;
    	mAktivIdx = mIdx;
    	mUndoSupport.mCanRedo = true;
  		modifyBreakpoints();
    	setChanged();
    	notifyObservers();
    }
    
    public void redo() throws CannotRedoException
    {
    	System.out.println("ChangeNodeEdit redo");
    	doEndre(mIdx, mX, mY);
    	mUndoSupport.mCanUndo = true;
    	setChanged();
    	notifyObservers();
    }

    public String getPresentationName()
    {
      return "ChangeNode";
    }
  }
  
	/**
	 * Requires x to be ascending. Times at or below 0 return the first y, and times at or beyond
	 * the last x return the last y. In between, the value is interpolated linearly. For example,
	 * points (1, 2) and (3, 6) at t = 2 give 2 + 1 * (4 / 2) = 4.
	 */
	public double getValue(double aTime)
	{
		/**
		Returnerer kurveverdi ved gitt tidspunkt. Det forutsettes at x er sortert
		i stigende rekkefølge.
		*/
		
		if (mPunktListe == null) return 0.0;
		if (getSize() == 0) return 0.0;

		// Kun et punkt.
		if (getSize() == 1) return get(0).y;

		// Time < xmin
		if (aTime <= 0.0) return get(0).y;

		// Time > xmax
    if (aTime >= get(getSize()-1).x) return get(getSize()-1).y;
    
    double x0 = 0.0;
    double y0 = 0.0;
    double x1 = 0.0;
    double y1 = 0.0;
    
    // Input er sortert i x.
    int i = 0;
    boolean ok = false;
    while (i < getSize() && !ok)
    {
    	x0 = get(i).x;
    	y0 = get(i).y;
	
      // The loop stops at the first segment whose right end reaches aTime. The early return for
      // aTime at or past the last x keeps i + 1 from going out of bounds in practice.
      if (aTime >= x0 || i == getSize()-1)
    	{
    		x1 = get(i+1).x;
    		y1 = get(i+1).y;
    		if (x1 >= aTime)
    		{
    			ok = true;
    			break;
    		}
    	}

    	i++;
    }
                         
    if (!ok) 
    {
    	System.out.println("   ERROR. Time not found in Kurve.getValue()."
    			+ " time: " + aTime + ", ret: " + get(getSize()-1).y);
    	return get(getSize()-1).y;
    }
    
    // Hvis vi har et punkt eller veldig nær.
    if (x1-x0 < 0.00001)
    {
    	return y0;
    }

    // Lineær interpolering:
    // y = y0 + (x-x0)*(y1-y0)/(x1-x0);  
    return y0 + (aTime - x0)*((y1-y0) / (x1-x0));
	}
	
	/**
	 * For example, scale(5, 0, 10, 100, 200) = 150. The result divides by zero when aLeft equals
	 * aRight.
	 */
	public static double scale(double aX,
  		  double aLeft, double aRight, double aLower, double aUpper)
  /**
   * Skalerer aX fra [aLeft,aRight] til [aLower,aUpper]
   */
  {
  	return aLower + (aX - aLeft)*(aUpper-aLower)/(aRight-aLeft);
  }

	/**
	 * Fills aY from position aPos with evenly spaced samples of this segment clipped to [aLeft,
	 * aRight]. The count is proportional to the clipped width, and the last segment takes
	 * everything left up to aY.length. It returns the number of slots written.
	 */
	private int fillValues(double aX0, double aY0, double aX1, double aY1,
			double aLeft, double aRight, double aY[], int aPos)
	{
		/**
     * @param aX0 x-verdi for venstre punkt på segmentet.
     * @param aY0 y-verdi for venstre punkt på segmentet.
     * @param aX1 x-verdi for høyre punkt på segmentet.
     * @param aY1 y-verdi for høyre punkt på segmentet.
		 * @param aLeft Venstre grense av segmentet (tid).
		 * @param aRight Høyre grense av segmentet (tid).
		 * @param aY Array of values.
		 * @return Number of checked values on this segment.
		 */
		
		// Right marg er mindre enn aX0
		if (aRight <= aX0) return 0;
		// Left marg er større eller lik aX1.
		if (aLeft >= aX1) return 0;
		
    double x0;
    double x1;
    double y0;
    double y1;
    int p;
		if (aX0 < aLeft)
		{
			// Venstre marg ligger mellom aX0 og aX1.
	    x0 = aLeft;
		}
		else
		{
			// Venstre marg er mindre enn aX0.
	    x0 = aX0;
		}
		
		if (aX1 < aRight)
		{
			// Høyre marg større enn aX1.
	    x1 = aX1;
	    // For example, with width 0.5 out of an interval of 2 and 100 slots, p = 25. The cast
	    // truncates, and any remainder ends up in the last segment.
	    p = (int)scale(x1-x0,0,aRight-aLeft,0,aY.length);
		}
		else
		{
			// Høyre marg ligger mellom aX0 og aX1.
	    x1 = aRight;
	    p = aY.length - aPos;
		}
		
		y0 = scale(x0,aX0,aX1,aY0,aY1);
		y1 = scale(x1,aX0,aX1,aY0,aY1);
		double dx = (y1-y0)/p;
		double y = y0;

		// Fill array.
		for (int i=aPos; i<aPos+p; i++) 
		{
			aY[i] = y;
			y = y + dx; 
		}
		
		return p;
	}
	
	/**
	 * The interval is clamped to [0, last x] and sampled into aNumberOfValues slots, segment by
	 * segment. Segments wholly outside the interval contribute nothing.
	 */
	public double[] getValues(double aLeft, double aRight, int aNumberOfValues)
	{
		/**
		 * @param aLeft Venstre grense på intervallet i tid.
		 * @param aRight Høyre grense på intervallet i tid.
		 * @param aNumberOfValues Antall verdier på intervallet.
		 * @return Array med verdier.
		 */
		// Lineær interpolering:
		// y = y0 + (x-x0)*(y1-y0)/(x1-x0);

		double[] y = new double[aNumberOfValues];

		if (mPunktListe == null) return y;
		if (getSize() == 0) return y;

	  // Kun et punkt.
		if (getSize() == 1)
		{
			double d = get(0).y;
			for (int i=0; i<y.length; i++) y[i] = d;
			return y;
		}

		// Time < 0.
		if (aLeft <= 0.0) aLeft = 0.0;

		// Time > end.
    if (aRight > get(getSize()-1).x) aRight = get(getSize()-1).x;
    
    // Input er sortert i x.
    int nextFreePos = 0;
    int times;
    double x0 = get(0).x;
    double y0 = get(0).y;
  	double x1;
  	double y1;
  	
  	// Går gjennom hvert segment.
    for (int idx=1; idx<getSize(); idx++)
    {
    	x1 = get(idx).x;
    	y1 = get(idx).y;

    	times = fillValues(x0,y0,x1,y1,aLeft,aRight,y,nextFreePos);
    	nextFreePos = nextFreePos + times; 

    	// Neste segment.
    	x0 = x1;
    	y0 = y1;  	
    }

		return y;		
	}
	
	/**
	 * With fewer than two points the duration is 0. Callers that divide by it, such as the scale
	 * factors in KurveGUI, then get infinity.
	 */
	public double getVarighet()
  {
  	return (getSize() <= 1) ? 0.0 : get(getSize()-1).x;
  }
	
	/**
	 * Both maxima start at 0, so negative coordinates never raise them.
	 */
	public Point2D.Double getMax()
	{
		Point2D.Double m = new Point2D.Double(0.0,0.0);
		double maxX = 0.0;
		
		for (int idx=0; idx < getSize(); idx++)
		{
			if (get(idx).x > maxX) maxX = get(idx).x;
		}
		
		m.x = maxX;

		double maxY = 0.0;
		
		for (int idx=0; idx < getSize(); idx++)
		{
			if (get(idx).y > maxY) maxY = get(idx).y;
		}
		
		m.y = maxY;
		
		return m;
	}

	public void setSelected(boolean flag)
	{
		mIsSelected = flag;
	}
	
	public void setColor(Color c)
	{
		mColor = c;
	}
	
	public void setNavn(String navn)
	{
		mNavn = navn;
	}
	
	/**
	 * Adjust time of curve to be of a given duration.
	 * This will also adjust all time points accordingly.
	 * A curve with no duration (fewer than two points) is left as it is.
	 * @param duration the new duration
	 */
	public void setVarighet (double duration)
	{
		if (getVarighet() <= 0.0) return;
		// Find ratio between old and new duration.
		double ratio = duration / getVarighet();

		// Adjust the time points.
		for (int idx=0; idx < getSize(); idx++)
		{
			get(idx).x = get(idx).x * ratio;
		}
		modifyBreakpoints();
		setChanged();
		notifyObservers();
	}
}
