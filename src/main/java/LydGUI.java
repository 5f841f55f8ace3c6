/*
 * Draws one sound as a box: its waveform, a dashed red centre line, a border, its curves, and text
 * for start time and name. It also routes mouse events to curve editors. Outside a dialog, the two
 * editors for amplitude and pan are built once in the constructor. In a dialog, getGUI creates one
 * editor per curve of the sound on first paint and reuses it after that. paint sets colours and
 * then draws the layers in a fixed order, each over the last. A press stores the index of the
 * editor it hit, a drag uses that index, and a release resets it to -1.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

public class LydGUI{

	private Lyd mLyd = null;
	
	private boolean mVisNavn = true;
	private boolean mVisRamme = true;

	private Color mFGColor = Utils.mDarkGrey;
	private Color mBGColor = Color.white;
	private Color selectedBorderColor = new Color(0.4f, 0.4f, 0.4f);

	private double mScale = 1.0; // pixels pr sekund
	/**
	 * Pixel margin used both by contains and by the amplitude and pan editors for hit testing.
	 */
	private int mToleranse = 6;
	private int mX = 0, mY = 0, mW = 0, mH = 0;

	private KurveGUI mAmpGUI = null;
	private KurveGUI mPanGUI = null;
	private LinkedList mKurveGUIListe = null;
	
	private boolean mIsDialog = false;
	private boolean mVisKurver = true;
	/**
	 * Index into mKurveGUIListe of the curve being dragged, or -1 when no press has hit one.
	 */
	private int mKurveIdx = -1; 
	/**
	 * Stored by paint so that later mouse presses only reach the curves that are currently drawn.
	 */
	private boolean mUseAmp = false;
	private boolean mUsePan = false;

	private Font mFontPlain9 = new Font(null, Font.PLAIN, 9);
	private Stroke mStroke1 = new BasicStroke((float)1.0);
	private Stroke mStroke2 = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, 
											 BasicStroke.JOIN_BEVEL, 0.0f, 
											 new float[]{4.0f}, 0.0f);
	private Stroke mStroke3 = new BasicStroke((float)3.0);

	public Lyd getLyd(){return mLyd;}
	public double getScale(){return mScale;}
	public double getW(){return mW;}
	public double getH(){return mH;}
	public double getX(){return mX;}
	public double getY(){return mY;}

	LydGUI(Lyd p_lyd, int x, int y, int w, int h, boolean isDialog, boolean visKurver){
		mLyd = p_lyd;
		// The box is inset by one pixel from the given bounds. The editors get the raw bounds, but
		// paintKurver resets them to the inset values before each draw.
		mX = x+1;
		mY = y+1;
		mW = w-1;
		mH = h-1;
		mIsDialog = isDialog;
		mVisKurver = visKurver;
		if(!mIsDialog){
			mAmpGUI = new KurveGUI(mLyd.getAmpKurve(), x, y, w, h);
			mPanGUI = new KurveGUI(mLyd.getPanKurve(), x, y, w, h);
			mAmpGUI.setToleranse(mToleranse);
			mPanGUI.setToleranse(mToleranse);
		}else{
			mKurveGUIListe = new LinkedList();
		}
	}

	public void paint(Graphics2D g, boolean selected, 
					  boolean useAmp, boolean usePan){
		// An empty or negative size draws nothing and leaves the amp and pan flags unchanged.
		if(mW <= 0 || mH <= 0) return;

		mUseAmp = useAmp;
		mUsePan = usePan;

		if(selected){
			setForeground(Color.white);
			if(mIsDialog){
				// A selected box in a dialog uses the editor background. Anywhere else it uses the
				// sound's own colour.
				setBackground(Prefs.uberThis.mEditorBackground);
			}else{
				setBackground(mLyd.backgroundColor);
			}
		}else{
			setForeground(Utils.mDarkGrey);
			setBackground(mLyd.backgroundColor);
		}

		g.setBackground(mBGColor);
		g.clearRect(mX, mY, mW, mH);
		paintLyd(g); 
		paintXAxis(g); 
		paintRamme(g, selected);
		paintKurver(g);
		paintTekst(g);
	}

	public void paintLyd(Graphics2D g){
		g.setStroke(mStroke1);
		mLyd.myAudioFileBuffer.paintWave(g, Color.white, Color.darkGray, 0, 
										 mX, mY, mX + mW, mY + mH,
										 mX, mX + mW, 2, true, false, 1f);
	}

	public void paintXAxis(Graphics2D g){
		g.setStroke(mStroke2);
		g.setPaint(Color.red);
		// Integer division puts the line on whole pixels; for example, mH = 99 gives an offset of
		// 49.
		g.draw(new Line2D.Double(mX, mY+mH/2, mX+mW, mY+mH/2));
	}

	private void paintRamme(Graphics2D g, boolean selected){
		if(!mVisRamme) return;
		if(selected){
            // A selected box gets a 3-pixel grey border, an unselected one a 1-pixel border in the
            // foreground colour.
            g.setStroke(mStroke3);
            g.setPaint(selectedBorderColor);
		}else{
            g.setStroke(mStroke1);
            g.setPaint(mFGColor);
		}
		g.draw(new Rectangle2D.Double(mX, mY, mW-0, mH-0));
	}

	public void paintKurver(Graphics2D g){
		if(!mVisKurver) return;
		g.setStroke(mStroke1);
		if(!mIsDialog){
			mAmpGUI.setScale(mScale);
			mPanGUI.setScale(mScale);
			mAmpGUI.setX(mX);
			mAmpGUI.setY(mY);
			mAmpGUI.setW(mW);
			mAmpGUI.setH(mH);
			mPanGUI.setX(mX);
			mPanGUI.setY(mY);
			mPanGUI.setW(mW);
			mPanGUI.setH(mH);

			if(mUseAmp) mAmpGUI.paint(g);
			if(mUsePan) mPanGUI.paint(g);
		}else{
			if(mLyd == null) return;
			KurveGUI kurveGUI;
			LinkedList kurveListe = mLyd.getKurveListe();
			// In a dialog, every curve of the sound is drawn whether or not it is selected.
			// Selection only limits mouse editing.
			for(int i=0; i < kurveListe.size(); i++){
				kurveGUI = getGUI((Kurve)kurveListe.get(i));
				kurveGUI.setX(mX);
				kurveGUI.setY(mY);
				kurveGUI.setW(mW);
				kurveGUI.setH(mH);
				kurveGUI.paint(g);
			}
		}
	}

	/**
	 * Matches editors to curves by identity (==), not equality. A curve with no editor gets a new
	 * one appended, so the list grows to match the curves as they are painted.
	 */
	private KurveGUI getGUI(Kurve k){
		int x = 0;
		int y = 0;
		int w = mW;
		int h = mH;
		int nKurver = mKurveGUIListe.size();
		KurveGUI kurveGUI = null;
		boolean found = false;
		for(int i=0; i < nKurver && !found; i++){
			kurveGUI = (KurveGUI)mKurveGUIListe.get(i);
			if(kurveGUI.getKurve() == k) found = true;
		}
		if(!found){
			kurveGUI = new KurveGUI(k, x, y, w, h);
			mKurveGUIListe.add(kurveGUI);
		} 
		kurveGUI.setScale(mScale);
		// These zero-origin bounds are temporary; paintKurver overwrites them with the box bounds
		// straight afterward.
		kurveGUI.setX(x);
		kurveGUI.setY(y);
		kurveGUI.setW(w);
		kurveGUI.setH(h);
		return kurveGUI;
	}

   public void paintTekst(Graphics2D g){
		double startTid; int lengde;
		String tekst, navn;
		g.setStroke(mStroke1);
		g.setPaint(Color.blue);
		g.setFont(mFontPlain9);
		if(mLyd == null) return;

		// The width in pixels of the sound's duration. For example, 2.5 s at a scale of 100 gives
		// 250.
		lengde = (int)(mLyd.getVarighet() * mScale); 
      g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, 
                          RenderingHints.VALUE_ANTIALIAS_ON);

		startTid = mLyd.getStartTime();
      // Zero when the start time has at most one decimal, and then a trailing 0 is added. For
      // example, 1.5 gives 15 − 15 = 0 and shows "1.50", while 1.25 gives 12 − 12.5 and stays
      // "1.25".
      if((int)(10.0*startTid)- 10.0 * startTid==0){
			tekst = "" + startTid + "0";
		}else{
			tekst = "" + startTid;
		}
		g.drawString(tekst, mX + lengde - 30, mY+12);
		
		if(mVisNavn && (mLyd.getNavn() != null)){
			navn = mLyd.getNavn();
			// Centres the name roughly, assuming about 6 pixels per character at this font size.
			g.drawString(navn, mX + lengde/2 - navn.length()*3, mY+mH-5);
		}

      // Antialiasing is switched on only for the text and then off again, so the next painter gets
      // plain lines.
      g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, 
                          RenderingHints.VALUE_ANTIALIAS_OFF);
   }

	public boolean contains(double x, double y){
		int t = mToleranse;
		// The box grows by the tolerance on every side. For example, mX = 100 and mW = 50 accept x
		// from 94 to 156.
		if(new Rectangle2D.Double(mX-t, mY-t, mW+2*t, mH+2*t).contains(x, y)){
			return true;
		}else{
			return false;
		}
	}

	public boolean sjekkMouseMoved(MouseEvent e){
		int nKurver = mKurveGUIListe.size();
		for(int i=0; i < nKurver; i++){
			if(((KurveGUI)mKurveGUIListe.get(i)).sjekkMouseMoved(e)){
				return true;
			}
		}
		return false;
	}

	public boolean sjekkMousePress(MouseEvent e, boolean shift){
		KurveGUI kurveGUI;
		if(mIsDialog){
			int nKurver = mKurveGUIListe.size();
			for(int i=0; i < nKurver; i++){
				kurveGUI = (KurveGUI)mKurveGUIListe.get(i);
				// Only selected curves can be grabbed, and the first editor that reports a hit
				// wins.
				if(!kurveGUI.getKurve().isSelected()) continue;
				if(kurveGUI.sjekkMousePressed(e, shift)){
					mKurveIdx = i;
					if(mLyd != null) mLyd.setParamEndret(true);
					return true;
				}
			}
		}else{
			// Pan is tested before amplitude, so it takes the press when both hit. Each is tested
			// only if it is currently shown.
			if(mUsePan && mPanGUI.sjekkMousePressed(e, shift)) return true;
			if(mUseAmp && mAmpGUI.sjekkMousePressed(e, shift)) return true;
		}
		return false;
	}

	public boolean sjekkMouseDrag(MouseEvent e){
		if(mIsDialog){
			if(mKurveIdx >= 0){
				KurveGUI kurveGUI = (KurveGUI)mKurveGUIListe.get(mKurveIdx);
				// The drag is dropped if the curve was deselected between the press and now.
				if(!kurveGUI.getKurve().isSelected()) return false;
				if(kurveGUI.sjekkMouseDragged(e)){
					if(mLyd != null) mLyd.setParamEndret(true);
					return true;
				}
			}
		}else{
			if(mPanGUI.sjekkMouseDragged(e)) return true;
			if(mAmpGUI.sjekkMouseDragged(e)) return true;
		}
		return false;
	}

	public void sjekkMouseRelease(MouseEvent e){
		KurveGUI kurveGUI;
		if(mIsDialog){
			// The index is range-checked here; on every path it is reset to -1 after the release.
			if(mKurveIdx >= 0 && mKurveIdx < mKurveGUIListe.size()){
				kurveGUI = (KurveGUI)mKurveGUIListe.get(mKurveIdx);
				if(kurveGUI.getKurve().isSelected()){
					kurveGUI.sjekkMouseReleased(e);
				}
			}
		}else{
			mPanGUI.sjekkMouseReleased(e);
			mAmpGUI.sjekkMouseReleased(e);
		}
		mKurveIdx = -1;
	}

	public void setLyd(Lyd p_lyd){mLyd = p_lyd;}
	public void setVisNavn(boolean p_bool){mVisNavn = p_bool;}
	public void setVisRamme(boolean p_bool){mVisRamme = p_bool;}
	public void setScale(double p_scale){mScale = p_scale;}
	public void setX(int p_x){mX = p_x;}
	public void setY(int p_y){mY = p_y;}
	public void setW(int p_x){mW = p_x;}
	public void setH(int p_y){mH = p_y;}
	public void setForeground(Color p_color){mFGColor = p_color;}
	public void setBackground(Color p_color){mBGColor = p_color;}
}
