/*
 * Builds a mixer editor panel with four stacked parts: a left column of per-track controls, a
 * scrollable track area with a ruler, track rows and two markers, a name and hint strip, and a bar
 * with volume, amp/pan checkboxes and transport buttons. The panel observes the Mikser: an
 * "opprett_ny" message rebuilds the track area and name strip, and any other update resizes,
 * relabels and repaints. Track geometry in both panels is derived from the track area's height and
 * the shared pixels-per-duration-unit scale, so the control rows line up with the track rows.
 * Transport actions share one pause flag, and outside listeners get "update_menus" and "edit_lyd"
 * messages through a separate Observable.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * Observes the mixer passed in or created here, and is itself the parent that the inner panels
 * read mMikser, mPrefs and the marker views from.
 */
public class MikserGUI extends JPanel implements Observer {
	
	boolean useRateSlider = true;
	
	private Mikser mMikser = null;
	
	private SporCtrlPanel mSporCtrlPanel = null;
	private SporLydPanel mSporLydPanel = null;
	
	private JScrollPane mSporLydScroll = null;
	
	private JPanel mSporPanel = null;
	private NavnPanel mNavnPanel = null;
	public MikserCtrl mMikserCtrl = null;
	
	private ObservableMikserGUI mObservable = null;
	
	/**
	 * Width of the left control column; the length buttons at x 0 and x 42, each 8 px wide, are
	 * laid out to fit inside it.
	 */
	private int mCtrlW = 50;
	
	private Prefs mPrefs = null;
	
	private Stroke mStroke = new BasicStroke( 1.0f );
	private Font mFontPlain9 = new Font( null, Font.PLAIN, 9 );
	/**
	 * Selection marker view and play marker view; both are created by the track panel's
	 * constructor and replaced by its reset, and are read by the ruler, the track layout and the
	 * rewind handler.
	 */
	private MarkorGUI mMarkorGUI = null;
	private MarkorGUI mSpilleMarkorGUI = null;
	
	public ObservableMikserGUI getObservable() {
		return mObservable;
	}
	
	/**
	 * Static handle to the most recently constructed instance, assigned at the start of the
	 * constructor.
	 */
	public static MikserGUI uberThis = null;
	
	public Mikser getMikser() {
		return mMikser;
	}
	
	/**
	 * Pause request shared by the wheel handler, the play, pause and stop handlers and
	 * updateButtons; it can be set while nothing plays, which makes the next play start paused.
	 */
	private boolean pausePressed = false;
	
	/**
	 * mMikser and mPrefs must be assigned before any inner panel is built, because the track
	 * panel, name strip and control bar constructors all read them. A null mixer is replaced by a
	 * new Mikser built from the prefs.
	 */
	MikserGUI( Mikser mikser, Prefs prefs ) {
		
		mPrefs = prefs;
		
		uberThis = this;
		
		if ( mikser != null ) {
			mMikser = mikser;
		} else {
			mMikser = new Mikser( mPrefs );
		}
		mMikser.addObserver( this );
		
		mObservable = new ObservableMikserGUI();
		
		mSporCtrlPanel = new SporCtrlPanel();

		mSporLydPanel = new SporLydPanel();
		mSporLydScroll = new JScrollPane( mSporLydPanel );
		
		mSporPanel = new JPanel();
		mMikserCtrl = new MikserCtrl();
		
		mNavnPanel = new NavnPanel();
		
		// Only the width matters here: the control column stays at mCtrlW while the track area
		// takes the rest of the row.
		mSporCtrlPanel.setPreferredSize( new Dimension( mCtrlW, -1 ) );
		mSporCtrlPanel.setMinimumSize( new Dimension( mCtrlW, -1 ) );
		
		// Track area width is duration times scale plus a 10 px margin; for example a duration of
		// 120 at scale 20 gives 2410 px.
		int w = (int) ( mMikser.getVarighet() * mSporLydPanel.mScale + 10.0 );
		mSporLydPanel.setPreferredSize( new Dimension( w, -1 ) );
		
		// The horizontal scroll bar is suppressed, so the pane shows only a vertical bar.
		mSporLydScroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		
		mSporPanel.setLayout( new BoxLayout( mSporPanel, BoxLayout.X_AXIS ) );
		mSporPanel.add( mSporCtrlPanel );
		mSporPanel.add( mSporLydScroll );
		
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
		add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
		add( mSporPanel );
		add( Box.createRigidArea( new Dimension( 10, 10 ) ) );
		add( mNavnPanel );
		add( Box.createRigidArea( new Dimension( 10, 10 ) ) );
		add( mMikserCtrl );
		add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
			
		setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

		setBackground( mPrefs.getMainBGColor() );
		
	}
	
	//ObserverPattern
	public void update( Observable o, Object arg ) {
		// Nothing is drawn or resized until the mixer has a track list.
		if ( mMikser == null || mMikser.getSporListe() == null ) return;
		
		// A new composition drops every cached track view and marker view and blanks the name; all
		// other messages take the refresh path below.
		if ( arg != null && arg instanceof String && ((String) arg).equals( "opprett_ny" ) ) {
			mSporLydPanel.reset();
			mNavnPanel.reset();
		} else {
			mObservable.sendMessage( "update_menus" );
			
			int w = (int) ( mMikser.getVarighet() * mSporLydPanel.mScale + 10.0 );
			// Compares against the current laid-out width, so revalidation happens only when the
			// duration or the scale has changed the needed width.
			if ( w != mSporLydPanel.getWidth() ) {
				mSporLydPanel.setPreferredSize( new Dimension( w, -1 ) );
				mSporLydPanel.revalidate();
			}
			
			// An empty mixer name leaves the name label and hint text as they were.
			if ( ! mMikser.getNavn().equals( "" ) ) {
				mNavnPanel.setNavn( mMikser.getNavn() );
			}
			mMikserCtrl.updateGUI();

			mSporCtrlPanel.repaint();
			mSporLydPanel.repaint();
		}
	}
	
	/**
	 * Re-applying the current name re-runs setNavn, which fetches the hint text again through
	 * mPrefs.tr in the current language.
	 */
	public void updateLanguage() {
		mNavnPanel.setNavn( mNavnPanel.getNavn() );
	}
	
	//=================================================
	class SporCtrlPanel extends JPanel {
		
		/**
		 * Cache of SporCtrl objects matched to tracks by identity; entries are not pruned when a
		 * track leaves the mixer, so the mouse handler skips those.
		 */
		protected LinkedList mSporCtrlListe = null;
		private Image mDecImg;
		private Image mIncImg;
		
		SporCtrlPanel() {
			mSporCtrlListe = new LinkedList();
			
			setBackground( Utils.mDarkGrey );
			
			setLayout( null );
			
			Toolkit tk = Toolkit.getDefaultToolkit();
			ClassLoader cl = getClass().getClassLoader();
			// Both button images are loaded from the classpath under images/.
			mDecImg = tk.getImage( cl.getResource( "images/dec.gif" ) );
			mIncImg = tk.getImage( cl.getResource( "images/inc.gif" ) );
			
			MouseHandler mouseHandler = new MouseHandler();
			addMouseListener( mouseHandler );
			addMouseMotionListener( mouseHandler );
			
			validate();
		}
		
		public void paintComponent( Graphics g ) {
			super.paintComponent( g );
			
			Rectangle rect = g.getClipBounds();
			
			paintSporCtrl( (Graphics2D) g );
			paintDecInc( (Graphics2D) g );
			
			validate();
		}
		
		private void paintSporCtrl( Graphics2D g2 ) {
			if ( mMikser == null || mMikser.getSporListe() == null ) return;
			
			g2.setPaint( Utils.mDarkestGrey );
			// Two separator lines at y 10 and 11; the track rows below start at y 11.
			g2.drawLine( 0, 10, mSporCtrlPanel.getWidth(), 10 );
			g2.setPaint( Color.white );
			g2.drawLine( 0, 11, mSporCtrlPanel.getWidth(), 11 );
			
			Rectangle clip = g2.getClipBounds();
			
			for ( int i = 0; i < mMikser.getSporListe().size(); i++ ) {
				Spor spor = (Spor) mMikser.getSporListe().get( i );
				SporCtrl sporCtrl = null;
				
				int x = -1;
				int w = mSporCtrlPanel.getWidth();
				// Row height comes from the track area's height so control rows match the track
				// rows; for example a height of 411 with 4 tracks gives (411 - 11) / 4 = 100, and
				// row 2 starts at y 211. With no tracks the loop body never runs, so there is no
				// division by zero.
				int h = ( mSporLydPanel.getHeight() - 11 ) / mMikser.getSporListe().size();
				int y = 11 + i * h;
				
				Rectangle rect = new Rectangle( x, y, w, h );
				// Rows outside the clip are neither created nor repositioned.
				if ( clip.intersects( rect ) ) {
					
					// Linear search for this track's cached control; a new one is created and
					// cached only on the first paint that reaches the row.
					boolean exists = false;
					for ( int j = 0; j < mSporCtrlListe.size() && exists == false; j++ ) {
						sporCtrl = (SporCtrl)  mSporCtrlListe.get( j );
						if ( sporCtrl.getSpor() == spor ) {
							exists = true;
						}
					}
					if ( exists == false ) {
						sporCtrl = new SporCtrl( spor, x, y, w, h, this, mPrefs );
						mSporCtrlListe.add( sporCtrl );
					}
					
					// Geometry is written on every paint because the row height follows the track
					// area's height.
					sporCtrl.setX( x );
					sporCtrl.setY( y );
					sporCtrl.setW( w );
					sporCtrl.setH( h );
					
					sporCtrl.paint( g2, spor == mMikser.getAktivSpor() );
				}
			}
		}
		
		/**
		 * Draws the length decrease and increase images in the bottom 15 px, with the composition
		 * length from the prefs between them as minutes and seconds.
		 */
		private void paintDecInc( Graphics2D g2 ) {
			if ( mMikser == null || mMikser.getSporListe() == null || mSporLydPanel == null ) return;
			
			Rectangle clip = g2.getClipBounds();

			LinkedList sporListe = mMikser.getSporListe();
			// With no tracks neither the buttons nor the length label are drawn.
			if( sporListe.size() == 0 ) return;
			
			int h = ( mSporLydPanel.getHeight() - 11 ) / sporListe.size();
			int y = getHeight() - 15;
			
			g2.drawImage( mDecImg, 0, y, this );
			g2.drawImage( mIncImg, 42, y, this );
			
			int min = mPrefs.getKompLen() / 60;
			int sec = mPrefs.getKompLen() % 60;
			String tid = min + "m " + sec + "s";
			
			// Rough centring by text length: for a length of 150, "2m 30s" has 6 characters and
			// starts at x = 21 - 12 = 9.
			int x = 21 - ( 2 * tid.length() );
			g2.setFont( mFontPlain9 );
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			g2.setPaint( Color.black );
			g2.drawString( tid, x, y + 9 );
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
		}
		
		/**
		 * Hit boxes are 8 by 12 px and match where paintDecInc draws the images. Decrease steps by
		 * 30 only while the result stays at least 30, so 60 drops to 30 but 30 stays 30; increase
		 * has no upper bound. After each change the mixer duration is set from the prefs and the
		 * track area is resized and revalidated.
		 */
		private void checkDecInc( int x, int y ) {
			
			if ( new Rectangle2D.Double( 0, getHeight() - 15, 8, 12 ).contains( x, y ) ) {
				
				if ( mPrefs.getKompLen() - 30 >= 30 ) {
					mPrefs.setKompLen( mPrefs.getKompLen() - 30 );
					mMikser.setVarighet( mPrefs.getKompLen() ); // Must do this before calculations below (duh!)
					mMikser.setVarighet( mPrefs.getKompLen() );
					int w = (int) ( mMikser.getVarighet() * mSporLydPanel.mScale + 10 );
					mSporLydPanel.setPreferredSize( new Dimension( w, -1 ) );
					mSporLydPanel.revalidate();
				}
			}
			
			if ( new Rectangle2D.Double( 42, getHeight() - 15, 8, 12 ).contains( x, y ) ) {
				mPrefs.setKompLen( mPrefs.getKompLen() + 30 );
				mMikser.setVarighet( mPrefs.getKompLen() );
				int w = (int) ( mMikser.getVarighet() * mSporLydPanel.mScale + 10 );
				mSporLydPanel.setPreferredSize( new Dimension( w, -1 ) );
				mSporLydPanel.revalidate();
			}
		}
		
		private class MouseHandler extends MouseInputAdapter {

			public void mousePressed( MouseEvent e ) {
				int x = e.getX();
				int y = e.getY();
				
				// Each control not under the click is deactivated, so a click outside every track
				// deactivates all of them. checkMute runs for every control whose track is still
				// in the mixer.
				for ( int i = 0; i < mSporCtrlListe.size(); i++ ) {
					SporCtrl sporCtrl = (SporCtrl) mSporCtrlListe.get( i );
					if ( ! mMikser.getSporListe().contains( sporCtrl.getSpor() ) ) continue;
					if ( sporCtrl.contains( x, y ) ) {
						mMikser.aktiverSpor( sporCtrl.getSpor() );
					} else {
						mMikser.deaktiverSpor( sporCtrl.getSpor() );
					}
					sporCtrl.checkMute( x, y );
				}
				
				// The length buttons are checked after the track loop, so a press runs both the
				// track activation pass and the length check.
				checkDecInc( x, y );
				
				repaint();
			}
			
		}
	}
	
	/**
	 * Runs once: the flag persisted in prefs makes later calls return early. It adds the rate and
	 * reverb sliders to the control bar and then asks the mixer to notify its observers.
	 */
	public void enableAdvancedMode() {
		if ( mPrefs.getAdvancedMode() == true ) return;
		
		mPrefs.setAdvancedMode( true );
		System.out.println( "ADVANCED MODE ENABLED" );
		mMikserCtrl.enableAdvancedMode();
		mMikser.notifyObservers();
	}
	
	//=================================================
	class SporLydPanel extends JPanel implements Observer {
		
		protected LinkedList mSporGUIListe = null;
		/**
		 * Pixels per unit of mixer duration; every time-to-pixel conversion in this panel and in
		 * the outer width calculations multiplies by it.
		 */
		private double mScale = 20.0;
		
		public double getScale() { return mScale; }
		
		SporLydPanel() {
			setBackground( Utils.mDarkGrey );
			
			mSporGUIListe = new LinkedList();
			
			// The markers start out spanning the full duration width. The height is still 0 before
			// layout, and paintComponent resets it on each paint.
			int markorW = (int) ( mMikser.getVarighet() * mScale );
			int h = getHeight();
			mMarkorGUI = new MarkorGUI( mMikser.getMarkor(), 0, 0, markorW, h );
			mSpilleMarkorGUI = new MarkorGUI( mMikser.getSpilleMarkor(), 0, 0, markorW, h );
			mSpilleMarkorGUI.setColor( mPrefs.getSpilleMarkorColor() );
			
			// Pushes the scale into the marker views created just above.
			setScale( mScale );
			
			setLayout( null );
			
			if ( mMikser.getMarkor() != null ) mMikser.getMarkor().addObserver( this );
			if ( mMikser.getSpilleMarkor() != null ) mMikser.getSpilleMarkor().addObserver( this );
			
			addKeyListener( new KeyHandler() );
			
			MouseHandler mouseHandler = new MouseHandler();
			addMouseListener( mouseHandler );
			addMouseMotionListener( mouseHandler );
			addMouseWheelListener( mouseHandler );
			
			validate();
		}
		
		/**
		 * Empties the track view cache and builds new marker views for the mixer's current
		 * markers. Registering this panel again is harmless: java.util.Observable adds an observer
		 * only once.
		 */
		public void reset() {
			if ( mSporGUIListe != null ) {
				for ( int i = mSporGUIListe.size() - 1; i >= 0; i-- ) {
					SporGUI sporGUI = (SporGUI)  mSporGUIListe.get( i );
					mSporGUIListe.remove( sporGUI );
				}
				mSporGUIListe.clear();
			}
			mSporGUIListe = new LinkedList();
			
			int markorW = (int) ( mMikser.getVarighet() * mScale );
			int h = getHeight();
			mMarkorGUI = new MarkorGUI( mMikser.getMarkor(), 0, 0, markorW, h );
			mSpilleMarkorGUI = new MarkorGUI( mMikser.getSpilleMarkor(), 0, 0, markorW, h );
			mSpilleMarkorGUI.setColor( mPrefs.getSpilleMarkorColor() );
			
			setScale( mScale );
			
			if ( mMikser.getMarkor() != null ) mMikser.getMarkor().addObserver( this );
			if ( mMikser.getSpilleMarkor() != null ) mMikser.getSpilleMarkor().addObserver( this );
		}
		
		//ObserverPattern
		public void update( Observable o, Object arg ) {
			// A "markor" message repaints only a strip around the play marker. For example, from
			// 3.0 at scale 20 gives x = 50 and w = 20; a range from 3.0 to 5.0 widens w to 2 * 20
			// + 10 = 50. Any other message repaints the whole panel.
			if ( arg != null && arg instanceof String && ((String) arg).equals( "markor" ) ) {
				int x = (int) ( mMikser.getSpilleMarkor().getFraVerdi() * mScale ) - 10;
				int y = 0;
				int w = 20;
				int h = getHeight();
				if ( mMikser.getSpilleMarkor().getFraVerdi() != mMikser.getSpilleMarkor().getTilVerdi() ) {
					w = (int) ( ( mMikser.getSpilleMarkor().getTilVerdi() - mMikser.getSpilleMarkor().getFraVerdi() ) * mScale ) + 10;
				}
				repaint( x, y, w, h );
			} else {
				repaint();
			}
		}
		
		public void paintComponent( Graphics g ) {
			super.paintComponent( g );
			Rectangle rect = g.getClipBounds();
			
			// Marker heights follow the panel's current height, since it was 0 when the markers
			// were built.
			mMarkorGUI.setH( getHeight() );
			mSpilleMarkorGUI.setH( getHeight() );
			
			// Paint order puts the markers on top of the ruler and tracks.
			paintLinjal( (Graphics2D) g );
			paintSpor( (Graphics2D) g );
			paintMarkor( (Graphics2D) g );
		}
		
		/**
		 * Draws one tick every (int) mScale pixels, one per duration unit, over the ruler band at
		 * the top. The loop bound adds 1 so the final tick at the full width is included.
		 */
		private void paintLinjal( Graphics2D g2 ) {
			Rectangle clip = g2.getClipBounds();
			
			Rectangle rect = new Rectangle( 0, 0, getWidth(), 10 );
			if ( ! clip.intersects( rect ) ) return;
			
			g2.setStroke( mStroke );
			g2.setPaint( mPrefs.getSporFGColor() );
			g2.setFont( mFontPlain9 );
			
			double v = 0.0;
			for ( int i = 0; i < (int) ( mMikser.getVarighet() * mScale + 1.0 ); i += (int) mScale ) {
				
				// A tick is drawn when either clip edge lies within 6 px of it or the clip spans
				// it, so partial repaints still redraw ticks and labels that overlap the clip.
				if (
					clip.x > i - 6 && clip.x < i + 6 ||
					clip.x + clip.width > i - 6 && clip.x + clip.width < i + 6 ||
					clip.x < i - 6 && clip.x + clip.width > i - 6
				) {
				
					// Labels only every tenth unit; at scale 20 the tick at x 200 has v 10 and
					// gets the label "10" at x 196.
					if ( v / 10 == (double) (int) ( v / 10 ) ) {
						// The label at 0 is drawn at x 1 instead of -4 so it stays inside the
						// panel.
						g2.drawString( new Integer( (int) v ).toString(), i == 0 ? 1 : i - 4, mMarkorGUI.getSelSize() - 3 );
					}
					g2.draw(
						new Line2D.Double(
							(double) i,
							3 * ( mMarkorGUI.getSelSize() / 4 ),
							(double) i,
							mMarkorGUI.getSelSize() - 2
						)
					);
				}
				
				v += 1.0;
			}
		}
		
		/**
		 * First removes cached views whose track has left the mixer, iterating backwards so
		 * removals do not shift entries still to be visited. Then it lays out one row per track
		 * below the ruler and paints the rows that intersect the clip.
		 */
		private void paintSpor( Graphics2D g2 ) {
			if ( mMikser == null || mMikser.getSporListe() == null ) return;
			
			for ( int i = mSporGUIListe.size() -1; i >= 0; i-- ) {
				SporGUI sporGUI = (SporGUI)  mSporGUIListe.get( i );
				if ( ! harSpor( sporGUI ) ) {
					mSporGUIListe.remove( sporGUI );
					sporGUI = null;
				}
			}
			
			Rectangle clip = g2.getClipBounds();
			for ( int i = 0; i < mMikser.getSporListe().size(); i++ ) {
				
				// Row height uses the space below the ruler; for example a height of 421 with a
				// ruler of 21 and 4 tracks gives (421 - 22) / 4 = 99, with rows starting at y 20,
				// 119 and so on. With no tracks the loop never runs.
				int h = ( getHeight() - mMarkorGUI.getSelSize() - 1 ) / mMikser.getSporListe().size();
				
				int w = (int) ( mMikser.getVarighet() * mScale );
				
				int x = -1;
				int y = mMarkorGUI.getSelSize() - 1 + i * h;
				
				Rectangle rect = new Rectangle( x, y, w, h );
				if ( ! clip.intersects( rect ) ) continue;
				
				Spor spor = (Spor) mMikser.getSporListe().get( i );
				SporGUI sporGUI = null;
				
				boolean exists = false;
				for ( int j = 0; j < mSporGUIListe.size() && exists == false; j++ ) {
					sporGUI = (SporGUI)  mSporGUIListe.get( j );
					if ( sporGUI.getSpor() == spor ) {
						exists = true;
					}
				}
				if ( exists == false ) {
					sporGUI = new SporGUI( spor, x, y, w, h, mPrefs );
					mSporGUIListe.add( sporGUI );
					// Focus is taken when a new track view appears, so the key handler receives
					// keys without a click.
					requestFocus();
				}
				
				// Scale and geometry are refreshed on every paint, so changes to the scale or the
				// panel height take effect on the next paint.
				sporGUI.setScale( mScale );
				
				sporGUI.setX( x );
				sporGUI.setY( y );
				sporGUI.setW( w );
				sporGUI.setH( h );
				
				sporGUI.paint( g2, spor == mMikser.getAktivSpor(), mMikser.getUseAmp(), mMikser.getUsePan() );
			}
			// Separator lines under the ruler, drawn across the duration width.
			g2.setPaint( Utils.mDarkestGrey );
			g2.drawLine( 0, mMarkorGUI.getSelSize() - 1, (int) ( mMikser.getVarighet() * mScale ), mMarkorGUI.getSelSize() - 1 );
			g2.setPaint( Color.white );
			g2.drawLine( 0, mMarkorGUI.getSelSize(), (int) ( mMikser.getVarighet() * mScale ), mMarkorGUI.getSelSize() );
		}
		
		/**
		 * A view counts as current only if its track is non-null and is present in the mixer's
		 * list by identity.
		 */
		private boolean harSpor( SporGUI sporGUI ) {
			if ( sporGUI.getSpor() == null ) return false;
			
			for ( int i = 0; i < mMikser.getSporListe().size(); i++ ) {
				Spor spor = (Spor) mMikser.getSporListe().get( i );
				if ( spor == sporGUI.getSpor() ) return true;
			}
			
			return false;
		}
		
		private void paintMarkor( Graphics2D g2 ) {
			mMarkorGUI.paint( g2 );
			mSpilleMarkorGUI.paint( g2 );
		}
		
		/**
		 * Propagates the scale to every cached track view and to both marker views that exist.
		 */
		public void setScale( double s ) {
			mScale = s;
			
			for ( int i = 0; i < mSporGUIListe.size(); i++ ) {
				SporGUI sporGUI = (SporGUI)  mSporGUIListe.get( i );
				sporGUI.setScale( mScale );
			}
			
			if ( mMarkorGUI != null ) mMarkorGUI.setScale( mScale );
			if ( mSpilleMarkorGUI != null ) mSpilleMarkorGUI.setScale( mScale );
		}
		
		/**
		 * Key handling for the track area. Presses feed a three-key history for the advanced-mode
		 * sequence; releases drive transport, but only while some track is active.
		 */
		private class KeyHandler implements KeyListener {

			/**
			 * Last three key codes, newest at index 0.
			 */
			int[] lastKeys = new int[3];
			boolean lastKeyWasD = false;
			boolean lastKeysWasDS = false;
			
			public void keyPressed(KeyEvent e) {
				
				lastKeys[2] = lastKeys[1];
				lastKeys[1] = lastKeys[0];
				lastKeys[0] = e.getKeyCode();
				
				// The key sequence D, S, P in that order turns on advanced mode; once it is on,
				// the check is skipped.
				if(
					! mPrefs.getAdvancedMode()
					&& lastKeys[ 2 ] == KeyEvent.VK_D
					&& lastKeys[ 1 ] == KeyEvent.VK_S
					&& lastKeys[ 0 ] == KeyEvent.VK_P )
				{
					enableAdvancedMode();
				}
				
			}
			
			public void keyReleased(KeyEvent e) {
				if ( mMikser.getAktivSpor() == null ) return;
				
				// Escape stops through the play button, which stops while playing or paused. Space
				// toggles through the play button. Enter starts playback when stopped and
				// otherwise toggles pause. Left rewinds.
				if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
					if ( mMikser.isPlaying() || mMikser.isPaused()) {
						mMikserCtrl.mPlayBtn.doClick();
					};
				}else if ( e.getKeyCode() == KeyEvent.VK_SPACE ) {
					mMikserCtrl.mPlayBtn.doClick();
				} else if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
					if( ! mMikser.isPlaying() && ! mMikser.isPaused() ) {
						mMikserCtrl.mPlayBtn.doClick();
					}else {
						mMikserCtrl.mPauseBtn.doClick();
					}
						
				} else if ( e.getKeyCode() == KeyEvent.VK_LEFT ) {
					mMikserCtrl.mTilbakeBtn.doClick();
				}
				
				// LONG HOT CUT FOR ALL: ctrl p
				if(e.getModifiers() == KeyEvent.CTRL_MASK ){
					System.out.println("ctrl");
					if ( e.getKeyCode() == KeyEvent.VK_P ) {
						System.out.println("80");
						mMikserCtrl.mPlayBtn.doClick();
					}
				}
			
			}
			
			public void keyTyped(KeyEvent e) {}
		}
		
		/**
		 * Mouse state carried from press through drag to release: which kind of object was
		 * grabbed, the grab offset inside a sound, and which selection end is being moved.
		 */
		private class MouseHandler extends MouseInputAdapter implements MouseWheelListener {

			/**
			 * mLastX is the previous x and gives the drag direction; mDiffX is the offset from the
			 * grabbed sound's left edge, so the sound keeps its grab point while moved.
			 */
			private double mLastX = 0.0;
			private double mDiffX = 0.0;
			private boolean mFra = false;
			private boolean mTil = false;
			private boolean mLydPressed = false;
			private boolean mKurvePressed = false;
			private Lyd mPressedLyd = null;
			
			/**
			 * Wheel up stops playback and restarts it at the pointer's time, x / scale, so x 300
			 * at scale 20 starts at 15.0. With the pause flag set it pauses at once, which only
			 * moves the position. Wheel down stops playback and clears the pause flag.
			 */
			public void mouseWheelMoved( MouseWheelEvent e ) {
				
				double x = e.getX();
				if ( x < 0.0 ) x = 0.0;
				
				if( e.getWheelRotation() < 0){
					
					mMikser.stopp();
					
					if(pausePressed){
						mMikser.play( (float) ( x / mScale ) );
						mMikser.pause();
					}else{
						mMikser.play( (float) ( x / mScale ) );	
					}
					
				}else{
					
					mMikser.stopp();
					pausePressed = false;

				}

				mMikserCtrl.updateButtons();

			}
			
			public void mousePressed( MouseEvent e ) {
				requestFocus();
				
				double x = e.getX();
				double y = e.getY();
				
				boolean ctrl = e.isControlDown();
				boolean shift = e.isShiftDown();
				
				SporGUI sporGUI = null;
				LydGUI lydGUI = null;
				
				// If no view contains the point, sporGUI is left as the last view in the list; it
				// is null only when the list is empty.
				for ( int i = 0; i < mSporGUIListe.size(); i++ ) {
					sporGUI = (SporGUI)  mSporGUIListe.get( i );
					if ( sporGUI.contains( x, y ) ) break;
				} 
				
				if ( sporGUI == null ) return;
				
				// A press in the ruler or below the tracks leaves the active track as it is.
				if ( sporGUI.contains( x, y ) ) mMikser.aktiverSpor( sporGUI.getSpor() );

				// Out parameter: sjekkMousePress sets it when the press hit a curve, and returns
				// the sound view that was hit, if any.
				Bool kurvePressed = new Bool( false );
				lydGUI = sporGUI.sjekkMousePress( e, ctrl, shift, kurvePressed );
				mKurvePressed = kurvePressed.value;
				mLydPressed = lydGUI != null;
				
				System.out.println( "Kurve: " + mKurvePressed + ", mLydPressed: " + mLydPressed );
				if ( mLydPressed ) {
					// A plain click on a sound that is not already active clears every selection
					// first, so only this sound ends up selected; with Ctrl the sound is added to
					// the current selection.
					if (
						ctrl == false &&
						sporGUI.getSpor().getAktivLydListe().contains( lydGUI.getLyd() ) == false 
					){
						mMikser.deaktiverAlleSpor();
					}
					sporGUI.getSpor().aktiverLyd( lydGUI.getLyd() );
					mDiffX = x - lydGUI.getX();
					mPressedLyd = lydGUI.getLyd();
					
				} else {
					// A press on empty track space clears selections and edits the selection
					// marker. A press within 5 px of one end grabs that end; anywhere else both
					// ends collapse to the press point. At scale 20 with from 2.0 (40 px), a press
					// at x 43 grabs the from end.
					mMikser.deaktiverAlleSpor();
					int fra = (int) ( mMikser.getMarkor().getFraVerdi() * mScale );
					int til = (int) ( mMikser.getMarkor().getTilVerdi() * mScale );
					if ( x > fra - 5 && x < fra + 5 ) {
						mMikser.getMarkor().setFraVerdi( x / mScale );
						mFra = true;
						mTil = false;
					} else if ( x > til - 5 && x < til + 5 ) {
						mMikser.getMarkor().setTilVerdi( x / mScale );
						mFra = false;
						mTil = true;
					} else {
						mMikser.getMarkor().setFraVerdi( x / mScale );
						mMikser.getMarkor().setTilVerdi( x / mScale );
					}
				}
				
				mLastX = x;
			}
			
			public void mouseDragged( MouseEvent e ) {
				boolean left = SwingUtilities.isLeftMouseButton( e );
				boolean right = SwingUtilities.isRightMouseButton( e );
				double x = e.getX();
				double y = e.getY();
				// Clamping keeps drags to the left of the panel at time 0 and drags over the ruler
				// mapped to the first track row.
				if ( x < 0.0 ) x = 0.0;
				if ( y < mMarkorGUI.getSelSize() ) y = mMarkorGUI.getSelSize();
				if ( mKurvePressed == true ) {
					// A curve drag is passed to every track view, and each view handles its own
					// share.
					for ( int i = 0; i < mSporGUIListe.size(); i++ ) {
						SporGUI sporGUI = (SporGUI)  mSporGUIListe.get( i );
						sporGUI.sjekkMouseDrag( e );
					}

				} else if ( mLydPressed == true ) {
					SporGUI sporGUI = null;
					for ( int i = 0; i < mSporGUIListe.size(); i++ ) {
						sporGUI = (SporGUI)  mSporGUIListe.get( i );
						if ( sporGUI.contains( x, y ) ) break;
					} 

					// As on press, the track under the pointer is found with the last view as
					// fallback.
					if ( sporGUI == null ) return;

					boolean isPanOrAmp = mMikser.getUseAmp() || mMikser.getUsePan();
					// While amp or pan curves are shown, only right-button drags move sounds.
					if ( right || ! isPanOrAmp ) {
					
						// New start time is (x - mDiffX) / scale, clamped at 0; for example a
						// sound grabbed 15 px from its edge and dragged to x 215 at scale 20 gets
						// time 10.0. The mixer moves the selected sounds by the time offset from
						// the grabbed sound's start and by the track offset from the active track.
						// The track under the pointer is then made active, so the next drag
						// measures its track offset from there.
						double time = ( x - mDiffX ) / mScale;
						
						if ( time < 0 ) time = 0;
						
						double diffTime = 0;
						
						if ( mPressedLyd != null ) {
							diffTime = time - mPressedLyd.getStartTime();
						}
						
						int diffTrack = 
							sporGUI.getSpor().getNr() - 
							mMikser.getAktivSpor().getNr();
						
						mMikser.flyttLyder( diffTrack, diffTime );
										
						mMikser.aktiverSpor( sporGUI.getSpor() );
					}
										
				} else {
					// Selection drag: passing left of the from end makes the from end follow the
					// pointer, and if the to end was being dragged it first collapses onto from,
					// so the selection flips. Passing right of the to end does the same the other
					// way. Between the ends, a rightward move sets from and a leftward move sets
					// to.
					double diff = x - mLastX;

					Markor markor = mMikser.getMarkor();
					if  ( x < markor.getFraVerdi() * mScale + 1 ) {
						if ( mTil == true ) markor.setTilVerdi( markor.getFraVerdi() );
						mFra = true;
						mTil = false;
						markor.setFraVerdi( x / mScale );
					} else if ( x > markor.getTilVerdi() * mScale - 1 ) {
						if ( mFra == true ) markor.setFraVerdi( markor.getTilVerdi() );
						mFra = false;
						mTil = true;
						markor.setTilVerdi( x / mScale );
					} else if ( diff > 0.0 ) {
						markor.setFraVerdi( x / mScale );
					} else if ( diff < 0.0 ) {
						markor.setTilVerdi( x / mScale );
					}
				}
				
				mLastX = x;

				repaint();
				
			}
			
			/**
			 * Acts only when released over a track: the release is forwarded, the track is
			 * activated and the mixer's move-done flag is set. After a sound drag, a zero-offset
			 * flyttLyder call follows with that flag already set. A release outside every track
			 * returns before the flags are cleared; the next press sets them again.
			 */
			public void mouseReleased( MouseEvent e ) {
				System.out.println("--mouseReleased--");
				double x = e.getX();
				double y = e.getY();
				
				SporGUI sporGUI = null;
				boolean selected = false;
				for ( int i = 0; i < mSporGUIListe.size(); i++ ) {
					sporGUI = (SporGUI)  mSporGUIListe.get( i );
					if ( sporGUI.contains( x, y ) ) {
						selected = true;
						break;
					}
				} 
				
				if ( sporGUI == null || selected == false ) return;
				
				sporGUI.sjekkMouseRelease( e );
				
				mMikser.aktiverSpor( sporGUI.getSpor() );
				
				mMikser.setMoveIsDone(true);
					
				if ( mLydPressed == true ) {
					mMikser.flyttLyder( 0, 0.0 );
				}
				
				mKurvePressed = false;
				mLydPressed = false;
				mPressedLyd = null;
				
			}
			
			/**
			 * A left double click sends "edit_lyd" once for each track view that reports one of
			 * its sounds as clicked.
			 */
			public void mouseClicked(MouseEvent me) {
				
				if ( SwingUtilities.isLeftMouseButton( me ) ) {
			
					if ( me.getClickCount() == 2 ) {
						
						for ( int i = 0; i < mSporGUIListe.size(); i++ ) {
							SporGUI sporGUI = (SporGUI)  mSporGUIListe.get( i );
							if ( sporGUI.lydErKlikket( me ) ) {
								mObservable.sendMessage( "edit_lyd" );
							}
						} 
					}
				}
			}
		}
	}
	
	/**
	 * Strip showing the mixer name, a colon and a hint chosen from the current selection state.
	 * Its focus and action handlers write the label text back to the mixer and return focus to the
	 * track area.
	 */
	private class NavnPanel extends JPanel implements ActionListener, FocusListener {
		
		private JLabel mText = new JLabel( "                    " );
		private JLabel mSplit = new JLabel( ":" );
		private JLabel mInfo = new JLabel();
		private Font mFont = new Font( null, Font.BOLD, 11 );
		
		public String getNavn() { return mText.getText(); }
		
		NavnPanel() {
			setNavn( mMikser.getNavn() );
			
			mInfo.setFont( mFont );
			mText.setFont( mFont );
			mSplit.setFont( mFont );
			
			mInfo.setPreferredSize( new Dimension( 600, 40 ) );
			
			setBackground( mPrefs.getSelectColor() );
			
			setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
			add( Box.createRigidArea( new Dimension( 10, 40 ) ) );
			add( mText );
			add( mSplit );
			add( Box.createRigidArea( new Dimension( 10, 40 ) ) );
			add( mInfo  );
			add( Box.createHorizontalGlue() );
		}
		
		/**
		 * Restores the default background of the amp and pan checkboxes, which AmpPanHandler
		 * colours while a curve is on, then blanks the name. The null check covers calls made
		 * before the control bar exists.
		 */
		public void reset() {
			if( mMikserCtrl != null ){
				mMikserCtrl.mAmpCheck.setBackground( mPrefs.getMainBGColor());
				mMikserCtrl.mPanCheck.setBackground( mPrefs.getMainBGColor());	
			}
			
			setNavn( "" );
		}
		
		/**
		 * Null is ignored; any other name is written to the mixer as well as to the label. The
		 * hint asks the user to pick a track when the name is empty or no track is active, asks
		 * for a sound selection when the active track has no active sounds, and otherwise offers
		 * editing.
		 */
		public void setNavn( String str ) {
			if ( str == null ) return;
			
			mMikser.setNavn( str );
			
			mText.setText( str );
			if ( str.equals( "" ) ) {
				mInfo.setText( mPrefs.tr( "DSP2_komp_velg_spor_msg" ) );
			} else {
				if ( mMikser.getAktivSpor() == null ) {
					mInfo.setText( mPrefs.tr( "DSP2_komp_velg_spor_msg" ) );
				} else if ( mMikser.getAktivSpor().getAktivLydListe().size() == 0 ) {
					mInfo.setText( mPrefs.tr( "DSP2_komp_velg_alg_msg" ) );
				} else {
					mInfo.setText( mPrefs.tr( "DSP2_komp_edit_lyd_msg" ) );
				}
			}
		}
		
		public void actionPerformed( ActionEvent e ) {
			focusLost( null );
		}
		
		public void focusLost( FocusEvent e ) {
			setNavn( getNavn() );
			mSporLydPanel.requestFocus();
			
		}
		
		public void focusGained( FocusEvent e ) {}
	}
	
	//=================================================
	private class MikserCtrl extends JPanel {
		
		public JLabel mVolumeLab;
		public JSlider mVolumeSlider;
		public JLabel mRateLab;
		public JSlider mRateSlider;
		public JSlider mReverbSlider;
		public JButton mTilbakeBtn;
		public JButton mPlayBtn;
		public JButton mPauseBtn;
		public JButton mStopBtn;
		public JCheckBox mAmpCheck;
		public JCheckBox mPanCheck;
		
		public Image mLogoImg = Toolkit.getDefaultToolkit().getImage( getClass().getClassLoader().getResource( "images/logo.gif" ) );
		public ImageIcon mVolumeIcon = new ImageIcon( getClass().getResource( "images/speaker_large.gif" ) );
		public ImageIcon mRateIcon = new ImageIcon( getClass().getResource( "images/speaker_large.gif" ) );
		public ImageIcon mPlayIcon = new ImageIcon( getClass().getResource( "images/play.gif" ) );
		public ImageIcon mPlayingIcon = new ImageIcon( getClass().getResource( "images/playing.png" ) );
		public ImageIcon mPauseIcon = new ImageIcon( getClass().getResource( "images/pause.gif" ) );
		public ImageIcon mResumeIcon = new ImageIcon( getClass().getResource( "images/resume.png" ) );
		public ImageIcon mRewindIcon = new ImageIcon( getClass().getResource( "images/rewind.gif" ) );
		public ImageIcon mStopIcon = new ImageIcon( getClass().getResource( "images/stop.gif" ) );
		
		public VolumeHandler mVolumeHandler = new VolumeHandler();
		public RateHandler mRateHandler = new RateHandler();
		public ReverbHandler mReverbHandler = new ReverbHandler();
		
		public AmpPanHandler mAmpPanHandler = new AmpPanHandler();
		
		public RewindHandler mRewindHandler = new RewindHandler();
		public PlayHandler mPlayHandler = new PlayHandler();
		public PauseHandler mPauseHandler = new PauseHandler();
		public StopHandler mStopHandler = new StopHandler();
		// declare rigidArea as class field to delete it later
		Component rigidArea = null;
		
		MikserCtrl() {
			mVolumeLab = new JLabel( mVolumeIcon );
			
			// Volume 0..10, starting from the mixer volume.
			mVolumeSlider = new JSlider( SwingConstants.HORIZONTAL, 0, 10, mMikser.getVolume() );
			
			mRateLab = new JLabel( mRateIcon );
			
			// Rate is stored times 500, so slider 500 is rate 1.0 and 1000 is rate 2.0;
			// RateHandler divides by 500 again, so 750 becomes 1.5.
			mRateSlider = new JSlider( SwingConstants.HORIZONTAL, 0, 1000, (int) ( mMikser.getRate() * 500 ) );
			
			// Reverb slider 0..1000 maps to wet 0.0..1.0 through ReverbHandler.
			mReverbSlider = new JSlider( SwingConstants.HORIZONTAL, 0, 1000, 500 );
			
			mAmpCheck = new JCheckBox( mPrefs.tr( "DSP2_amp" ) );
			mPanCheck = new JCheckBox( mPrefs.tr( "DSP2_pan" ) );
			
			mTilbakeBtn = new JButton( mRewindIcon );
			
			mPlayBtn = new JButton( mPlayIcon );
			
			mPauseBtn = new JButton( mPauseIcon );
			
			mStopBtn = new JButton( mStopIcon );
			
			mVolumeSlider.setMajorTickSpacing( 5 );
			mVolumeSlider.setMinorTickSpacing( 1 );
			mVolumeSlider.setPaintLabels( true );
			mVolumeSlider.setPreferredSize( new Dimension( 80, -1 ) );
			mVolumeSlider.setToolTipText( mPrefs.tr( "DSP2_komp_vol" ) );
			
			mVolumeLab.setToolTipText( mPrefs.tr( "DSP2_komp_vol" ) );
			
			mRateSlider.setMajorTickSpacing( 5 );
			mRateSlider.setMinorTickSpacing( 1 );
			mRateSlider.setPaintLabels( false );
			mRateSlider.setPreferredSize( new Dimension( 80, -1 ) );
			
			mReverbSlider.setMajorTickSpacing( 5 );
			mReverbSlider.setMinorTickSpacing( 1 );

			mReverbSlider.setPreferredSize( new Dimension( 80, -1 ) );
			
			
			mTilbakeBtn.setToolTipText( mPrefs.tr( "DSP2_rewind_msg" ) );
			// The key hints in these tooltips match the Space and Enter handling in the track
			// area's key handler.
			mPlayBtn.setToolTipText( mPrefs.tr( "DSP2_play_msg" )+ "  SPACE" );
			mPauseBtn.setToolTipText( mPrefs.tr( "DSP2_pause_msg" ) + "  ENTER" );
		
			setBackground( mPrefs.getMainBGColor() );
			
			
			setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
			add( Box.createRigidArea( new Dimension( 16, 40 ) ) );
			add( mVolumeLab );
			add( mVolumeSlider );
			add( Box.createRigidArea( new Dimension( 20, 0 ) ) );
			add( mAmpCheck );
			add( mPanCheck );
			add( Box.createRigidArea( new Dimension( 20, 0 ) ) );
			add( Box.createHorizontalGlue() );
			add( mTilbakeBtn );
			add( mPlayBtn );
			add( mPauseBtn );
			add( mStopBtn );
			rigidArea = Box.createRigidArea( new Dimension( 180, 0 ) );
			add( rigidArea );
			add( Box.createHorizontalGlue() );
			
			mVolumeSlider.addChangeListener( mVolumeHandler );
			mRateSlider.addChangeListener( mRateHandler );
			mReverbSlider.addChangeListener( mReverbHandler );
			
			mAmpCheck.addActionListener( mAmpPanHandler );
			mPanCheck.addActionListener( mAmpPanHandler );
			
			mTilbakeBtn.addActionListener( mRewindHandler );
			mPlayBtn.addActionListener( mPlayHandler );
			mPauseBtn.addActionListener( mPauseHandler );
			mStopBtn.addActionListener( mStopHandler );
			
			validate();
		}
		
		/**
		 * FreeVerb is enabled before its wet value is read, so the slider starts at the current
		 * wet level. Setting the slider fires ReverbHandler, which writes the same value back.
		 */
		public void enableAdvancedMode() {
			
			mMikser.dasMixer.enableFreeVerb();
			mReverbSlider.setValue(  (int) ( 1000 * mMikser.dasMixer.freeVerb.getWet() ));		
			// The 180 px spacer is swapped for the two sliders plus a 120 px spacer. The bar then
			// ends with stop, glue, rate, reverb and spacer.
			remove( rigidArea );
			add( mRateSlider  );
			add( mReverbSlider );
			
			rigidArea = Box.createRigidArea( new Dimension( 120, 0 ) );
			add( rigidArea );
		
			repaint();
			validate();
			
		}
		
		public void paintComponent( Graphics g ) {
			super.paintComponent( g );
			
			Graphics2D g2 = (Graphics2D) g;
			// Logo drawn 3 px from the top and 10 px from the right edge.
			g2.drawImage( mLogoImg, getWidth() - mLogoImg.getWidth( this ) - 10, 3, this );
		}
		
		/**
		 * Syncs the amp and pan checkboxes from the mixer, then refreshes the transport icons.
		 */
		private void updateGUI() {
			mAmpCheck.setSelected( mMikser.getUseAmp() );
			mPanCheck.setSelected( mMikser.getUsePan() );
			updateButtons();
		}
		
		/**
		 * The play button shows the playing icon while the mixer is playing or paused. The pause
		 * button shows the resume icon whenever the pause flag is set, even if nothing is playing.
		 */
		private void updateButtons(){
			if( ! mMikser.isPlaying()  && ! mMikser.isPaused() ) {
				mPlayBtn.setIcon(mPlayIcon);
			}else{
				mPlayBtn.setIcon(mPlayingIcon);
			}
			
			if(pausePressed){
				mPauseBtn.setIcon(mResumeIcon);
			}else{
				mPauseBtn.setIcon(mPauseIcon);
			}	
		}
		
		class VolumeHandler implements ChangeListener {
			
			public void stateChanged( ChangeEvent e ) {
				JSlider slider = (JSlider) e.getSource();
				int value = slider.getValue();


				// The slider value 0..10 is passed to the mixer unscaled.
				mMikser.setVolume( value );
			}
			
		}

		class RateHandler implements ChangeListener {
			GlideVar glide = new GlideVar(1f, 0.1f);

			public void stateChanged( ChangeEvent e ) {
				JSlider slider = (JSlider) e.getSource();
				int value = slider.getValue();

				mMikser.setRate( (double) value / 500.0 );
			}

		}

		class ReverbHandler implements ChangeListener {
			
			public void stateChanged( ChangeEvent e ) {
				JSlider slider = (JSlider) e.getSource();
				int value = slider.getValue();
				
				mMikser.dasMixer.freeVerb.setWet((float) value / 1000.0f);
				
			}

		}
		
		/**
		 * Stops only when playing or paused, but always clears the pause flag, so the next play
		 * starts normally.
		 */
		class StopHandler implements ActionListener {
			
			public void actionPerformed( ActionEvent e ) {
				if( mMikser.isPlaying() ){
					mMikser.stopp();
				}else if ( mMikser.isPaused() ) {
					mMikser.stopp();
				}
				pausePressed = false;
				updateButtons();
			}
		}
		
		/**
		 * Set by rewind while stopped, so the next play starts from 0.0; every play-button action
		 * clears it.
		 */
		boolean isRewinded = false;
		class PlayHandler implements ActionListener {
			/**
			 * Works as a toggle: while playing or paused it stops. When stopped, a set pause flag
			 * starts and pauses at once, a pending rewind plays from 0.0, and otherwise playback
			 * starts with play(). The pause flag is left as it is.
			 */
			public void actionPerformed( ActionEvent e ) {
				if ( mMikser.isPlaying() ) {
					mMikser.stopp();
				} else if ( mMikser.isPaused() ) {
					mMikser.stopp();
				} else {
					if ( pausePressed ) {
						mMikser.play();
						mMikser.pause();
					} else if ( isRewinded ) {
						mMikser.play( 0.0f );
					} else {
						mMikser.play();
					}
				}	
				isRewinded = false;
				updateButtons();
			}
			
		}
		
		class PauseHandler implements ActionListener {
			public void actionPerformed( ActionEvent e ) {
				// The flag is toggled first and the mixer follows only when its state disagrees:
				// it pauses if playing and now flagged, and resumes if paused and now unflagged.
				// When stopped, only the flag changes, which makes the next play start paused.
				if( pausePressed ){
					pausePressed = false; ;
				}else{
					pausePressed = true;
				}
				
				if( mMikser.isPlaying() && pausePressed ){
					mMikser.pause();
				} else if ( mMikser.isPaused() && pausePressed == false ){
					mMikser.resume();
				}
				updateButtons();	
			}
			
		}
		
		class RewindHandler implements ActionListener {
			public void actionPerformed( ActionEvent e ) {

				// While playing, the play marker view is told to wait, the marker is moved to 0,
				// and playback restarts from 0.0. While paused, playback is stopped, restarted
				// from 0.0 and paused again, so it stays paused at the start. While stopped, only
				// the marker moves and the next play is flagged to start from 0.0.
				if ( mMikser.isPlaying() ) {
					mSpilleMarkorGUI.prepareWait();
					mMikser.setSpilleMarkor( 0.0 );	
					mMikser.play( 0.0f );
					updateButtons();
				} else if ( mMikser.isPaused()  ) {
					mMikser.stopp();
					mMikser.play( 0.0f );
					mMikser.pause();
					updateButtons();
				} else { 
					mMikser.setSpilleMarkor( 0.0 );
					isRewinded = true;
					getParent().repaint();
				}

			}
			
		}
		
		class AmpPanHandler implements ActionListener {
			
			/**
			 * Each checkbox toggles the mixer's own flag instead of reading its selected state,
			 * then takes the curve colour as background while on. The parent is repainted so the
			 * track rows redraw with or without the curves.
			 */
			public void actionPerformed( ActionEvent e ) {
				
				Object o = e.getSource();
				
				if ( o == mAmpCheck ) {
					mMikser.setUseAmp( ! mMikser.getUseAmp() );
					if( mMikser.getUseAmp() ){
						mAmpCheck.setBackground( mPrefs.ampKurveColor  );
					}else{
						mAmpCheck.setBackground( mPrefs.getMainBGColor() );
					}
				} else if ( o == mPanCheck ) {
					mMikser.setUsePan( ! mMikser.getUsePan() );
					if( mMikser.getUsePan() ){
						mPanCheck.setBackground( mPrefs.panKurveColor );
					}else{
						mPanCheck.setBackground( mPrefs.getMainBGColor() );
					}
				}
				
				getParent().repaint();
			}
			
		}
		
	}
	
	/**
	 * Outgoing channel for "update_menus" and "edit_lyd" messages. sendMessage calls setChanged
	 * first because java.util.Observable delivers notifyObservers only after that call.
	 */
	class ObservableMikserGUI extends Observable {
		
		private void sendMessage( Object arg ) {
			setChanged();
			notifyObservers( arg );
		}
	}
	
}
