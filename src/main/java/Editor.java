/*
 * Provides a modal sound-editing dialog that subclasses extend with their own algorithm
 * parameters, help text and slider behaviour. init_allocate builds every panel around one
 * KurveArea, which holds the sound's view, the selection marker and the observers, and init_setup
 * colours, lays out and wires the panels. Tool buttons and keyboard shortcuts cut, copy, paste,
 * fade, scale or reverse the samples inside the selection, and each change is posted as an
 * undoable edit whose earlier samples are kept in a temporary file. The play controls either play
 * the stored samples or start a background thread to recompute them, and Save or Cancel closes the
 * dialog and records the choice in mIsLagre.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/*
    Superklasse for redigering av lyder.
    Underklassene må returnere noen variabler, og lage
    sine egne GUI'er.
    Editoren kan også fjerne samples fra lyden, med eller
    uten å sette inn nye.
*/
abstract class Editor extends JDialog
{
	/**
	 * Shared preferences. This field must be set before any panel is built, because every panel
	 * constructor calls mPrefs.tr or reads colours from it.
	 */
	protected Prefs			mPrefs=null;					// Deles med resten av programmet
	
	/**
	 * Clipboard for cut, copy and paste. It stays null until the first cut or copy, and paste
	 * returns early while it is null. Each cut or copy replaces it with a new array that has
	 * exactly the length of the clamped selection.
	 */
	private short[]			mClipSamples=null; 				// Klipp
	
	/**
	 * Set to true by Save and to false by Cancel just before the dialog is disposed. It can be
	 * read through isLagre once the dialog has closed.
	 */
	private boolean			mIsLagre;						// Skal lagre eller kansellere?
	
	/**
	 * Latest compute thread started by lagOgSpill. The field is replaced on each start, so
	 * abortThread and the progress panel only see the most recent thread.
	 */
	private LagLydThread	mLagLydThread=null;				// Thread som beregner lyden
	/**
	 * Holds the sound. getLyd in this class reads the sound through this field, so it must be
	 * created before any panel whose constructor calls getLyd.
	 */
	public KurveArea 		mKurveArea=null; 				// Kurveområdet
	private KurveCtrl 		mKurveCtrl=null;  				// Kurvekontroller
	private VerktoyPanel 	mVerktoyPanel; 					// Verktøypanel
	private JPanel 			mLinjePanel;  					// Enkel linje under kurveområdet
	
	protected StartVarPanel mStartVarPanel;  				// Brukes av subklasser
	protected AlgPanel 		mAlgPanel;						// Brukes av subklasser
	private ProgressPanel 	mProgressPanel; 				// Progresspanelet
	private PlayCtrlPanel 	mPlayCtrlPanel;					// Play/Pause/...				
	private ButtonPanel 	mButtonPanel;					// Lagre/Avbryt/Hjelp					
	
	private KeyHandler		mKeyHandler;					// Hurtigtasthandler
	
	protected boolean		mVisKurver=true;				// Vis eventuelle kurver 
	
	/**
	 * Mouse position that each VarPanel paints. KurveArea's constructor creates it as (-1,-1),
	 * which VarPanel shows as blank text.
	 */
	private Point2D.Double 	mPos;							// Musepeker i kurveområdet
	
	private Font mFontPlain9 = new Font(null,Font.PLAIN,9);      // Font til horisontal linjal
	private Font mFontBold24 = new Font(null,Font.BOLD,24);      // Font til lydnavn-tekst
	
	/**
	 * Edits posted through mUndoSupport reach this manager through UndoAdapter. init_setup caps it
	 * at 500 edits, so the oldest edits are dropped beyond that.
	 */
	private UndoManager  mUndoManager 	= new UndoManager();     // Undo/redo
	private UndoSupport  mUndoSupport 	= new UndoSupport();    

	/**
	 * Called once from init_setup, after the curves are registered and before the panels are added
	 * to the content pane.
	 */
	abstract void leggTilParametre(); 							// Må ha for å la subklasse legge til GUI'er
	/**
	 * Called by the slider listener with each new slider value, after that slider's label has been
	 * updated.
	 */
	abstract void ekstraSliderFunk(double pVal);				// Må ha for å la subklasse bruke slidere
	/**
	 * Called when the Help button fires, before the program's handbook window is shown.
	 */
	abstract void visHjelp();									// Må ha for å la subklasse vise hjelp
	/**
	 * Called by lagOgSpill just before it asks the sound whether its parameters changed, so the
	 * values from the controls have to reach the sound here.
	 */
	abstract void paramTilLyd();								// Må ha for å la subklasse sette GUI-verdier til lyd
	
	protected void setVisKurver(boolean pVis) {mVisKurver=pVis;}
	protected boolean isLagre() {return mIsLagre;}
	
    private double getTilVerdi() {return mKurveArea.getTilVerdi();}
    private double getFraVerdi() {return mKurveArea.getFraVerdi();}
    /**
     * Returns null before init_allocate has run, and also after KurveArea's removeNotify has
     * detached its LydGUI.
     */
    protected Lyd getLyd() {return (mKurveArea!=null)?mKurveArea.getLyd():null;}
	
	/**
	 * Creates the panels, and the order matters. mPrefs and mVisKurver are set first. KurveArea
	 * comes before the other panels because the constructors of VerktoyPanel, StartVarPanel,
	 * ProgressPanel and KurveCtrl call getLyd, which reads mKurveArea. This is the only place
	 * where mPrefs is assigned.
	 */
	public void init_allocate(Lyd pLyd,
						   Prefs pPrefs,
						   boolean pVisKurver)
	{
		mPrefs =pPrefs;
		mVisKurver=pVisKurver;
		
		mKurveArea 		= new KurveArea(pLyd);
		mKurveCtrl 		= new KurveCtrl();
		mVerktoyPanel 	= new VerktoyPanel();
		mLinjePanel 	= new JPanel();
		mStartVarPanel 	= new StartVarPanel();
		mProgressPanel 	= new ProgressPanel();
		mAlgPanel 		= new AlgPanel();
		mPlayCtrlPanel 	= new PlayCtrlPanel();
		mButtonPanel 	= new ButtonPanel();	
	}
	
	/**
	 * Second stage of construction, valid only after init_allocate. It reads mPrefs and the panel
	 * fields rather than its own parameters. The layout is set before the panels are added because
	 * getGBLayout stores each panel's constraints in the layout object.
	 */
	public void init_setup(Lyd pLyd,
			       Prefs pPrefs,
			       boolean pVisKurver)
	{
		mKurveCtrl.setBackground(mPrefs.getMainBGColor());
		mKurveArea.setBackground(mPrefs.getMainBGColor());
		mVerktoyPanel.setBackground(mPrefs.getMainBGColor());
		mLinjePanel.setBackground(mPrefs.getSelectColor());

		mStartVarPanel.setBackground(mPrefs.getMainBGColor());
		mProgressPanel.setBackground(mPrefs.getMainBGColor());
		mAlgPanel.setBackground(mPrefs.getMainBGColor());
		mPlayCtrlPanel.setBackground(mPrefs.getMainBGColor());
		mButtonPanel.setBackground(mPrefs.getMainBGColor());
		getContentPane().setBackground(mPrefs.getMainBGColor());
		
		/*
		    Alle panelene ordnes med en GridBagLayout.  Setter
		    gitt layout på dialogens ContentPane.
		*/
		getContentPane().setLayout(getGBLayout());
		
		/*
		    Setter alle verktøyknappene til sann, dvs. kan bli klikket på.
		*/
		mVerktoyPanel.enableAll();
		
		/*
		    Legger til kurver
		*/
		leggTilKurver();
		
		/*
		    Legger til spesielle parametre
		*/ 
		leggTilParametre();
		
		/*
		    Hvis ingen kurve(r) skal varigheten ikke kunne endres
		*/
		if(!mVisKurver)
		{
			// The duration field is locked because lagOgSpill plays the sound as it is whenever
			// mVisKurver is false.
			mStartVarPanel.disableVarighet();
		}
		
		/*
		    Endelig: Legger til panelene!
		*/
		getContentPane().add(mVerktoyPanel);
		// The order of adding does not matter to GridBagLayout, since each panel's cell comes from
		// the constraints already stored by getGBLayout.
		getContentPane().add(mKurveCtrl);
		getContentPane().add(mKurveArea);
		getContentPane().add(mLinjePanel);	
		getContentPane().add(mStartVarPanel);
		getContentPane().add(mProgressPanel);
		getContentPane().add(mAlgPanel);
		getContentPane().add(mPlayCtrlPanel);
		getContentPane().add(mButtonPanel);
		
	    /*
	        Hurtigtast-lytter
	    */
	    mKeyHandler = new KeyHandler();
	    // Keys are heard on both the dialog and the curve area. A mouse press in the curve area
	    // requests focus there, so the shortcuts keep working after a click in it.
	    addKeyListener(mKeyHandler);
	    mKurveArea.addKeyListener(mKeyHandler);
	
		/*
			Undo/Redo
		*/
		mUndoSupport.addUndoableEditListener(new UndoAdapter());
		
		/*
			Setter maks. lengde på listen med
			operasjoner; for å unngå at den får
			utrolig mange elementer
		*/
		mUndoManager.setLimit(500);
		// Both flags start false. The constructor of each edit sets mCanUndo and each undo sets
		// mCanRedo. undo or redo clears its flag only when the manager throws.
		mUndoSupport.mCanUndo = false;
		mUndoSupport.mCanRedo = false;
		
		/*
		    Pakker og setter litt pent..
		*/	
	    pack();
	    // pack makes the dialog displayable and lays out its children. The fixed size of 800 by
	    // 600 then replaces the packed size.
	    setSize(new Dimension(800,600));
	    setLocationRelativeTo(null);
	}
	
	/**
	 * With pDoNothing true nothing is built, and every panel field stays null until init_allocate
	 * and init_setup are called. With false, both run in that order.
	 */
	public void init(Lyd pLyd,
					   Prefs pPrefs,
					   boolean pVisKurver,
					   boolean pDoNothing) 
	{
		if (!pDoNothing)
		{
			init_allocate(pLyd,pPrefs,pVisKurver);
			init_setup(pLyd,pPrefs,pVisKurver);
		}
	}
	
	/**
	 * Builds a modal dialog with no owner frame, titled from the translation key Editor_title, and
	 * constructs everything at once.
	 */
	Editor(Lyd pLyd,
	       Prefs pPrefs,
	       boolean pVisKurver)
	{
		super((JFrame)null, pPrefs.tr("Editor_title"), true);
	    init(pLyd,pPrefs,pVisKurver,false);
	}
	
	/**
	 * Same as the three-argument constructor, except that pDoNothing true leaves construction to a
	 * later call of init_allocate and init_setup.
	 */
	Editor(Lyd pLyd,
		       Prefs pPrefs,
		       boolean pVisKurver,
		       boolean pDoNothing)
		{
			super((JFrame)null, pPrefs.tr("Editor_title"), true);
		    init(pLyd,pPrefs,pVisKurver,pDoNothing);
		}

    /**
     * super.dispose runs first, which releases the child panels and triggers their removeNotify
     * clean-ups. After that, the shortcut listener is detached from the dialog and from the curve
     * area.
     */
    public void dispose()
    {
    	super.dispose();
    	System.out.println("Editor.dispose");
		removeKeyListener(mKeyHandler);
		mKurveArea.removeKeyListener(mKeyHandler);
    }
			
	/**
	 * Builds a five-row grid. Row 0 is the tool bar across the full width. Row 1 holds the curve
	 * check boxes in column 0 and the curve area across the rest, and these take all extra height
	 * through weighty 1.0. Row 2 is the thin coloured line. Rows 3 and 4 put the start and
	 * duration fields and the progress bar in column 0, the algorithm panel in column 1, and the
	 * play and Save/Cancel buttons in column 2. One GridBagConstraints object is reused and
	 * setConstraints keeps a copy each time, so each block sets every field it depends on.
	 */
	private GridBagLayout getGBLayout()
	{
		// Returnerer gitt layout. For tekniske detaljer, se GridBagLayout.
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(10,10,0,10);
		gbl.setConstraints(mVerktoyPanel,gbc);
		
		gbc.gridx=0;
		gbc.gridy=1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(10,10,0,10);
		gbl.setConstraints(mKurveCtrl,gbc);
		
		gbc.gridx=1;
		gbc.gridy=1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(10,10,0,10);
		gbl.setConstraints(mKurveArea,gbc);
		
		gbc.gridx=0;
		gbc.gridy=2;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(10,10,0,10);
		// fill is not set in this block, so the line panel keeps BOTH from the block above and
		// stretches across the full width.
		gbl.setConstraints(mLinjePanel,gbc);
		
		gbc.gridx=0;
		gbc.gridy=3;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(10,10,0,10);
		gbl.setConstraints(mStartVarPanel,gbc);
		
		gbc.gridx=0;
		gbc.gridy=4;
		gbc.gridwidth = 1;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(8,10,8,10);
		gbl.setConstraints(mProgressPanel,gbc);
		
		gbc.gridx=1;
		gbc.gridy=3;
		gbc.gridwidth = 1;
		// The algorithm panel starts at row 3 and, with gridheight REMAINDER, also covers row 4.
		// With weightx 1.0 it takes the extra width between the left column and the buttons.
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(10,10,10,10);
		gbl.setConstraints(mAlgPanel,gbc);
		
		gbc.gridx=2;
		gbc.gridy=3;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(10,10,0,10);
		gbl.setConstraints(mPlayCtrlPanel,gbc);
		
		gbc.gridx=2;
		gbc.gridy=4;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(10,10,10,10);
		gbl.setConstraints(mButtonPanel,gbc);

		return gbl;
	}
	
	/**
	 * Registers KurveArea as an observer of each curve of the sound, so a change to any curve
	 * repaints the area. Nothing happens when there is no sound or when curves are hidden.
	 */
	private void leggTilKurver()
	{
	   if(getLyd()==null || mVisKurver==false)
	   {
		 return;
	   }
		
	   for(int i=0;i<getLyd().getKurveListe().size();i++)
	   {
		   Kurve k=(Kurve)getLyd().getKurveListe().get(i);
		   mKurveArea.leggTilKurve(k);
	   }
	}
	
	/**
	 * Chooses between playing the stored samples and recomputing them, after first copying the
	 * start time and duration from the text fields into the sound. A sound whose algorithm equals
	 * the translated base-wave name is just played, as is any sound while curves are hidden.
	 * Otherwise paramTilLyd copies the controls in. If the sound then reports changed parameters
	 * and canCompute, new samples are allocated and a LagLydThread computes and plays them. If it
	 * cannot compute, nothing is played. Unchanged parameters play the existing samples.
	 */
	private void lagOgSpill()
	{	
		if(getLyd()==null)
		{
			return; 
		}
		System.out.println("lagOgSpill");
		getLyd().setStartTime(mStartVarPanel.getStartTime()); 
		getLyd().setVarighet(mStartVarPanel.getVarighet());
		System.out.println("lagOgSpill,varighet:"+getLyd().getVarighet());
		System.out.println("lagOgSpill,start   :"+getLyd().getStartTime());
		if(getLyd().getAlg().equals(mPrefs.tr("Lyd_basis_navn"))==false)
		{
			if(mVisKurver)
			{
			   /*
			   	   Kurver vises, så det er aktuelt
			   	   å lage lyd...
			   */
			   paramTilLyd(); 
			   if(getLyd().isParamEndret()==true)
			   {
			   	  if(getLyd().canCompute())
			   	  {
			   	     try
			   	     {
			   		   // Allocation happens on the calling thread before the worker starts. On
			   		   // IOException a warning is shown, and neither computing nor playing takes
			   		   // place.
			   		   getLyd().allokerSamples();
			   	     }
			   	     catch(IOException ioe)
			   	     {
			   		   Warning.print("Could not allocate samples",ioe);
			   		   return;
			   	     }
			   	     // The reference to the previous thread is dropped without waiting on it.
			   	     // abortThread is the only place where a running thread is interrupted.
			   	     mLagLydThread=null;
			   	     mLagLydThread = new LagLydThread();
			   	     // Setter thread-priority
			   	     mLagLydThread.setPriority(Thread.MIN_PRIORITY);
			   	     mLagLydThread.start();
			   	  }
			   }
			   else
			   {
			   	  /*
			   	      Hvis parameterene ikke er endret...
			   	  */
			   	  getLyd().play();
			   }
			}
			else
			{
			   /*
			   	  Ingen kurver vises...
			   */
			   getLyd().play();
			}
		}
		else
		{
		  /*
		  	  Basisbølge, ingen parametre, spill bare
		  */
		  getLyd().play();
		}
	}
	
	/**
	 * True only while a LagLydThread is inside lagLyd. PlayHandler reads it, so a click during
	 * computing aborts instead of starting a second computation.
	 */
	boolean isComputingSound=false;
	
	/**
	 * Computes the samples off the event thread, then re-enables the tool buttons and plays the
	 * result. The sound is fetched again before playing, so if the editor was closed meanwhile and
	 * getLyd returns null, nothing is played.
	 */
	class LagLydThread extends Thread
	{
		public LagLydThread() {}

		public void run()
		{
		   System.out.println("run");
		   if(getLyd()!=null)
		   {
			  isComputingSound=true;
		      getLyd().lagLyd();
		      isComputingSound=false;
		      /*
		      	  Aktiverer knappene når lyden er beregnet
		      */
		      mVerktoyPanel.enableAll();
		   }
		   if(getLyd()!=null)
		   {
		      getLyd().play();
		   }
		   System.out.println("run done");
		}
	}
	
	/**
	 * Interrupts the latest compute thread and stops playback without waiting for the thread to
	 * finish. The play, rewind, Save and Cancel paths call it.
	 */
	public void abortThread()
	{
		if(mLagLydThread!=null)
		{
			mLagLydThread.interrupt();
		}
		if(getLyd()!=null)
		{
			getLyd().stopp();
		}
	}
	
    /**
     * Undoes the newest edit when mCanUndo is set. The result is false only when the manager
     * throws CannotUndoException, which also clears mCanUndo. A call while the flag is already
     * false returns true. Example: after two cuts, two calls undo both of them; a third call finds
     * nothing left, throws and clears the flag, so later calls do nothing until a new edit is
     * made.
     */
    public boolean undo()
    {
    	boolean ret=false;
    	try
    	{
    		if(mUndoSupport.mCanUndo)
    		{
    		   System.out.println("editor undo");
    		   mUndoManager.undo();
    		}
    		else
    		{
    			System.out.println("editor cannot undo");
    		}
    		ret=true;
    	}
    	catch(CannotUndoException cuex)
    	{
    		System.out.println("editor can't undo");
    		mUndoSupport.mCanUndo=false;
    	}
    	return ret;
    }
    
    /**
     * Mirror of undo for mCanRedo. Each edit's undo sets the flag, and only a CannotRedoException
     * clears it and makes the result false.
     */
    public boolean redo()
    {
    	boolean ret=false;
    	try
    	{
    		if(mUndoSupport.mCanRedo)
    		{
    		   System.out.println("editor redo");
    		   mUndoManager.redo();
    		}
    		else
    		{
    			System.out.println("editor cannot redo");
    		}
    		ret=true;
    	}
    	catch(CannotRedoException cruex)
    	{
    		System.out.println("editor can't redo");
    		mUndoSupport.mCanRedo=false;
    	}
    	return ret;
    }
    
	/**
	 * Receives every edit posted through mUndoSupport and adds it to mUndoManager. A new edit
	 * after some undos makes the manager drop the edits that could still have been redone.
	 */
	private class UndoAdapter implements UndoableEditListener
    {
		public void undoableEditHappened(UndoableEditEvent pUEv)
		{
			
			UndoableEdit e=pUEv.getEdit();
			mUndoManager.addEdit(e);
			System.out.println("editor undoableEditHappened:"+e.getPresentationName());
		}
    }
	
    /**
     * Maps key releases to clicks on the existing buttons, so shortcuts follow the same code and
     * enable states as mouse clicks. Plain keys are checked first. The Ctrl group requires the
     * modifiers to equal CTRL_MASK exactly, so Ctrl held together with Shift or Alt triggers none
     * of them.
     */
    private class KeyHandler implements KeyListener
    {   
        public void keyPressed(KeyEvent pEvt){}
        
        public void keyReleased(KeyEvent pEvt)
        {	
        	if(pEvt.getKeyCode()==KeyEvent.VK_ESCAPE)
        	{
        		/*
        		    Emulerer klikk for å kansellere spilling...
        		*/
        		if(getLyd()!=null && (getLyd().isPlaying()||getLyd().isPaused()))
        		{
                    // The play button toggles. With the sound playing or paused, a click runs
                    // abortThread, so Escape stops both playback and any computation.
                    mPlayCtrlPanel.mPlayBtn.doClick();
        	    }
        	}
        	if(pEvt.getKeyCode()==KeyEvent.VK_SPACE)
        	{
        		// Space and Ctrl-P both go through clickPlay, so they start or stop sound the same
        		// way the play button does.
        		mPlayCtrlPanel.clickPlay();
        	}
        	if(pEvt.getKeyCode()==KeyEvent.VK_ENTER)
        	{
        		System.out.println("Enter pressed");
        		// With no sound, Enter clicks pause, whose handler returns at once. With a sound,
        		// Enter pauses or resumes while it is playing or paused, and starts playing when
        		// it is stopped.
        		if(getLyd()==null || getLyd().isPlaying() || getLyd().isPaused())
        		{
        			mPlayCtrlPanel.mPauseBtn.doClick();
        		}
        		else
        		{
            		mPlayCtrlPanel.mPlayBtn.doClick();
 		        }
           	}
        	if(pEvt.getKeyCode()==KeyEvent.VK_LEFT)
        	{
        		mPlayCtrlPanel.clickRewind();
        	}
        	if(pEvt.getKeyCode()==KeyEvent.VK_DELETE)
        	{
        		// Delete is a second shortcut for Cut, so it also fills the clip buffer.
        		mVerktoyPanel.klikkKlippUt();
        	}
    		if(pEvt.getModifiers()==KeyEvent.CTRL_MASK)
    		{    		
                if(pEvt.getKeyCode()==KeyEvent.VK_A)
                {
                	mKurveArea.velgAlt();
                }
                else if(pEvt.getKeyCode()==KeyEvent.VK_C)
                {
                	mVerktoyPanel.klikkKopier();
                }
                else if(pEvt.getKeyCode()==KeyEvent.VK_X)
                {
                	mVerktoyPanel.klikkKlippUt();
                }
                else if(pEvt.getKeyCode()==KeyEvent.VK_V)
                {
                	mVerktoyPanel.klikkLimInn();
                }
                else if(pEvt.getKeyCode()==KeyEvent.VK_EQUALS)
                {
                	mVerktoyPanel.klikkAmpOpp();
                }
                else if(pEvt.getKeyCode()==KeyEvent.VK_MINUS)
                {
                	mVerktoyPanel.klikkAmpNed();
                }
                else if(pEvt.getKeyCode()==KeyEvent.VK_COMMA)
                {
                	mVerktoyPanel.klikkFadeUt();
                }
                else if(pEvt.getKeyCode()==KeyEvent.VK_PERIOD)
                {
                	mVerktoyPanel.klikkFadeInn();
                }    
                else if(pEvt.getKeyCode()==KeyEvent.VK_R)
                {
                	mVerktoyPanel.klikkReverse();
                }
                else if(pEvt.getKeyCode()==KeyEvent.VK_P)
                {
                	mPlayCtrlPanel.clickPlay();
                }
                else if(pEvt.getKeyCode()==KeyEvent.VK_S)
                {
                	mButtonPanel.klikkLagre();
                }
                else if(pEvt.getKeyCode()==KeyEvent.VK_Z)
                {
                	mVerktoyPanel.klikkUndo();
                }
                else if(pEvt.getKeyCode()==KeyEvent.VK_Y)
                {
                	mVerktoyPanel.klikkRedo();
                }
    		}
        }
          
        public void keyTyped(KeyEvent pEvt){}
    }
	
	/*
		Verktøypanel, med knappene angre, gjør om,
		klipp ut, kopier, lim inn, fade ut, fade inn,
		amplitude ned/opp og reverser
	*/
	private class VerktoyPanel extends JPanel
	{
		private JPanel mNavnPanel   = new JPanel();
		private JPanel mRightPanel  = new JPanel();
		private JPanel mButtonPanel = new JPanel();
		/**
		 * Editable sound name. Save copies its text into the sound when the text is not empty.
		 */
		private JTextField mLydNavn = new JTextField("");
		private JLabel mAlgNavn     = new JLabel("");
		private JButton mUndoBtn;
		private JButton mRedoBtn;
		private JButton mKlippUtBtn=null;
		private JButton mKopierBtn=null;
		private JButton mLimInnBtn=null;
		private JButton mFadeUtBtn=null;
		private JButton mFadeInnBtn=null;
		private JButton mAmpOppBtn=null;
		private JButton mAmpNedBtn=null;
		private JButton mReverseBtn=null;
		private JLabel	mForklaring;
		private ImageIcon mUndoIcon=null;
		private ImageIcon mRedoIcon=null;
		private ImageIcon mCutIcon=null;
		private ImageIcon mCopyIcon=null;
		private ImageIcon mPasteIcon=null;
		private ImageIcon mFadeOutIcon=null;
		private ImageIcon mFadeInIcon=null;
		private ImageIcon mAmpDownIcon=null;
		private ImageIcon mAmpUpIcon=null;
		private ImageIcon mReverseIcon=null;
		
		// Kalles av handleren i Editor
		private String getLydNavn()
		{
			return mLydNavn.getText();
		}
		
		/**
		 * Each klikk method clicks its own tool button through Editor.this. A shortcut therefore
		 * does nothing while that button is disabled, and otherwise runs the button's action.
		 */
		protected void klikkUndo()
		{
		    Editor.this.mVerktoyPanel.mUndoBtn.doClick();
		}
		
		protected void klikkRedo()
		{
		    Editor.this.mVerktoyPanel.mRedoBtn.doClick();
		}
		
		protected void klikkKlippUt()
		{
		    Editor.this.mVerktoyPanel.mKlippUtBtn.doClick();
		}
		
		protected void klikkKopier()
		{
			Editor.this.mVerktoyPanel.mKopierBtn.doClick();
		}
		
		protected void klikkLimInn()
		{
			Editor.this.mVerktoyPanel.mLimInnBtn.doClick();
		}
		
		protected void klikkAmpOpp()
		{
			Editor.this.mVerktoyPanel.mAmpOppBtn.doClick();
		}
		
		protected void klikkAmpNed()
		{
			Editor.this.mVerktoyPanel.mAmpNedBtn.doClick();
		}
		
		protected void klikkFadeUt()
		{
			Editor.this.mVerktoyPanel.mFadeUtBtn.doClick();
		}
		
		protected void klikkFadeInn()
		{
			Editor.this.mVerktoyPanel.mFadeInnBtn.doClick();
		}
		
		protected void klikkReverse()
		{
			Editor.this.mVerktoyPanel.mReverseBtn.doClick();
		}
		
		/**
		 * Runs inside init_allocate after KurveArea exists, so getLyd already returns the sound
		 * here. Each action starts disabled, so the buttons stay disabled until enableAll runs,
		 * which init_setup calls.
		 */
		VerktoyPanel()
		{
			mLydNavn.setFont(mFontBold24);
			mLydNavn.setForeground(Utils.mGreen);
			
			if(getLyd()!=null)
			{
			   mLydNavn.setText(getLyd().getNavn()); 
			}
			
			mAlgNavn.setForeground(Utils.mGreen);
			
			if(getLyd()!=null)
			{
			   mAlgNavn.setText(mPrefs.tr("Editor_alg_navn")+" "+getLyd().getAlg());
			}
			
			// Icons are loaded as class-path resources, with paths relative to this class's
			// package.
			mUndoIcon = new ImageIcon(getClass().getResource("images/Undo24.gif"));
			mRedoIcon = new ImageIcon(getClass().getResource("images/Redo24.gif"));
			mCutIcon = new ImageIcon(getClass().getResource("images/Cut24.gif"));
			mCopyIcon = new ImageIcon(getClass().getResource("images/Copy24.gif"));
			mPasteIcon = new ImageIcon(getClass().getResource("images/Paste24.gif"));	
			mFadeOutIcon = new ImageIcon(getClass().getResource("images/fadeout.gif"));	
			mFadeInIcon = new ImageIcon(getClass().getResource("images/fadein.gif"));	
			mAmpDownIcon = new ImageIcon(getClass().getResource("images/ampdown.gif"));	
			mAmpUpIcon = new ImageIcon(getClass().getResource("images/ampup.gif"));	
			mReverseIcon = new ImageIcon(getClass().getResource("images/reverse.gif"));	
				
			mUndoBtn  = new JButton(new UndoAction());
			mRedoBtn  = new JButton(new RedoAction());
			mKlippUtBtn  = new JButton(new CutAction());
			mKopierBtn    = new JButton(new CopyAction());
			mLimInnBtn    = new JButton(new PasteAction());
			mFadeUtBtn    = new JButton(new FadeOutAction());
			mFadeInnBtn    = new JButton(new FadeInAction());
			mAmpNedBtn    = new JButton(new AmpDownAction());
			mAmpOppBtn    = new JButton(new AmpUpAction());
			mReverseBtn = new JButton(new ReverseAction());
			mForklaring = new JLabel(mPrefs.tr("Editor_knappe_text"));
			mUndoBtn.setIcon(mUndoIcon);
			mRedoBtn.setIcon(mRedoIcon);
			mKlippUtBtn.setIcon(mCutIcon);
			mKopierBtn.setIcon(mCopyIcon);
			mLimInnBtn.setIcon(mPasteIcon);
			mFadeUtBtn.setIcon(mFadeOutIcon);
			mFadeInnBtn.setIcon(mFadeInIcon);
			mAmpNedBtn.setIcon(mAmpDownIcon);
			mAmpOppBtn.setIcon(mAmpUpIcon);
			mReverseBtn.setIcon(mReverseIcon);
			// The tool-tip texts append the shortcut that KeyHandler handles. The ACCELERATOR_KEY
			// put into each action is only a value here, because a JButton does not bind an
			// action's accelerator.
			mKlippUtBtn.setToolTipText(mPrefs.tr("Editor_cut_msg")+"  CTRL-X");
			mKopierBtn.setToolTipText(mPrefs.tr("Editor_copy_msg")+"  CTRL-C");
			mLimInnBtn.setToolTipText(mPrefs.tr("Editor_paste_msg")+"  CTRL-V");
			mFadeUtBtn.setToolTipText(mPrefs.tr("Editor_fadeout_msg")+"  CTRL-,");
			mFadeInnBtn.setToolTipText(mPrefs.tr("Editor_fadein_msg")+"  CTRL-.");
			mAmpNedBtn.setToolTipText(mPrefs.tr("Editor_ampdown_msg")+"  CTRL--");
			mAmpOppBtn.setToolTipText(mPrefs.tr("Editor_ampup_msg")+"  CTRL-+");
			mReverseBtn.setToolTipText(mPrefs.tr("Editor_reverse_msg")+"  CTRL-R");

			mNavnPanel.setBackground(mPrefs.getMainBGColor());
			mButtonPanel.setBackground(mPrefs.getMainBGColor());
			mForklaring.setForeground(Utils.mGreen);
			mForklaring.setBackground(mPrefs.getMainBGColor());
			mRightPanel.setBackground(mPrefs.getMainBGColor());
			mButtonPanel.setAlignmentX(RIGHT_ALIGNMENT);
			mForklaring.setAlignmentX(RIGHT_ALIGNMENT);
			mNavnPanel.setLayout(new BoxLayout(mNavnPanel,BoxLayout.Y_AXIS));
			mButtonPanel.setLayout(new BoxLayout(mButtonPanel,BoxLayout.X_AXIS));
			mRightPanel.setLayout(new BoxLayout(mRightPanel,BoxLayout.Y_AXIS));
			// Name and algorithm are stacked on the left. The tool buttons sit above the
			// explanation label on the right, with rigid gaps grouping undo/redo, clipboard,
			// fades, amplitude and reverse.
			setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
			mNavnPanel.add(mLydNavn);
			mNavnPanel.add(mAlgNavn);
			mButtonPanel.add(Box.createRigidArea(new Dimension(20,0)));
			mButtonPanel.add(mUndoBtn);
			mButtonPanel.add(mRedoBtn);
			mButtonPanel.add(Box.createRigidArea(new Dimension(10,0)));
			mButtonPanel.add(mKlippUtBtn);
			mButtonPanel.add(mKopierBtn);
			mButtonPanel.add(mLimInnBtn);
			mButtonPanel.add(Box.createRigidArea(new Dimension(10,0)));
			mButtonPanel.add(mFadeUtBtn);
			mButtonPanel.add(mFadeInnBtn);
			mButtonPanel.add(Box.createRigidArea(new Dimension(10,0)));
			mButtonPanel.add(mAmpNedBtn);
			mButtonPanel.add(mAmpOppBtn);
			mButtonPanel.add(Box.createRigidArea(new Dimension(10,0)));
			mButtonPanel.add(mReverseBtn);
			mRightPanel.add(mButtonPanel);
			mRightPanel.add(mForklaring);
			add(mNavnPanel);
			add(mRightPanel);
		} 
		
		/**
		 * Enables all ten tool buttons at once. It is called from init_setup and again when a
		 * LagLydThread finishes.
		 */
		public void enableAll()
		{
			mUndoBtn.setEnabled(true);
			mRedoBtn.setEnabled(true);
			mKlippUtBtn.setEnabled(true);
			mKopierBtn.setEnabled(true);
			mLimInnBtn.setEnabled(true);
			mFadeUtBtn.setEnabled(true);
			mFadeInnBtn.setEnabled(true);
			mAmpNedBtn.setEnabled(true);
			mAmpOppBtn.setEnabled(true);
			mReverseBtn.setEnabled(true);
		}
		
		/**
		 * Drops the references to the clipboard, fade, amplitude and reverse icons when the panel
		 * is removed from its window.
		 */
		public void removeNotify()
		{
			super.removeNotify();
			System.out.println("VerktoyPanel.removeNotify");
			mCutIcon = null;
			mCopyIcon = null;
			mPasteIcon = null;
		    mFadeOutIcon = null;
		    mFadeInIcon = null;
			mAmpDownIcon = null;
			mAmpUpIcon = null;
			mReverseIcon = null;
		}
		
	    /**
	     * Runs Editor.undo. The action starts disabled, and only enableAll turns its button on.
	     */
	    private class UndoAction extends AbstractAction
	    {
		    public UndoAction()
		    {
			   putValue(SHORT_DESCRIPTION,mPrefs.tr("DSP2_meny_rediger_undoh"));
			   putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_Z,KeyEvent.CTRL_MASK));
			   setEnabled(false);
		    }
		    
		    public void actionPerformed(ActionEvent pEvt)
		    {
		    	Editor.this.undo();
		    }
	      } 
	      
		private class RedoAction extends AbstractAction
	    {
		    public RedoAction()
		    {
			   putValue(SHORT_DESCRIPTION,mPrefs.tr("DSP2_meny_rediger_redoh"));
			   putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_Y,KeyEvent.CTRL_MASK));
			   setEnabled(false);
		    }
		    
		    public void actionPerformed(ActionEvent pEvt)
		    {
		    	Editor.this.redo();
		    }
	      } 
		
		private class CutAction extends AbstractAction
		{
			public CutAction()
			{
				putValue(SHORT_DESCRIPTION,mPrefs.tr("DSP2_meny_rediger_cuth"));
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_X,KeyEvent.CTRL_MASK));
				setEnabled(false);
			}
			
			/**
			 * Converts the selection from seconds to sample indices and clamps them. Example at
			 * 44100 samples per second on a 100000-sample sound: 0.5 s to 3.0 s gives fra 22050
			 * and til 132300, which is capped to 99999. A negative index becomes 0, and a til
			 * below fra is raised to fra. Sounds longer than half of maxArrayLen are refused, as
			 * are selections longer than maxClipLen.
			 */
			public void actionPerformed(ActionEvent pEvt)
		    {
				Lyd l=getLyd();
				if(l==null)
				{
					return;
				}
				
				if(l.getNSamples()>mPrefs.maxArrayLen/2)
				{
					Warning.print("Sample too long. Can not cut it.\n");
					return;
				}
				
				int fra=(int)(mKurveArea.getFraVerdi()*l.getSampleRate());
				int til=(int)(mKurveArea.getTilVerdi()*l.getSampleRate());
								
				if(fra>=l.getNSamples())fra=l.getNSamples()-1;
				if(til>=l.getNSamples())til=l.getNSamples()-1;
				if(fra<0)fra=0;
				if(til<0)til=0;
				if(til<fra)til=fra;
				
				if(til-fra>mPrefs.maxClipLen)
				{
					Warning.print("Selection too large. Can not cut.\n");
					return;
				}
				// The clip array is sized to the clamped range, and doCut fills it with the
				// removed samples.
				mClipSamples = new short[til-fra];		

				// The edit is built before doCut, so its temporary file holds the samples while
				// they are still in the sound. Posting it afterwards puts it on the undo list.
				CutEdit e=new CutEdit(l,fra,til);
				
				doCut(mClipSamples,fra,til);
				
			    mUndoSupport.postEdit(e);
			}
			
			/**
			 * Keeps the removed samples in a temporary file rather than in memory, together with
			 * the range they came from. Undo pastes them back at mFra. Redo cuts the same range
			 * again, which refills the array from the sound before it is written back.
			 */
			private class CutEdit extends AbstractUndoableEdit
			{
				TempFile samples;
				int mFra;
				int mTil;
				
				public CutEdit(Lyd pLyd, int pFra, int pTil)
				{
					System.out.println("CutEdit constr");
					short[] s=getLyd().getSamples(pFra,pTil);
					samples = TempFile.createAndHandleExceptions("DSP","cut");
					samples.writeShorts(s);
					mFra=pFra;
					mTil=pTil;
					// Creating any edit marks the editor as able to undo.
					mUndoSupport.mCanUndo=true;
				}
				
				public void undo() throws CannotUndoException
				{
					System.out.println("CutEdit undo");
					short[] p = samples.readShorts();
					doPaste(p,mFra,mTil);
					samples.writeShorts(p);
					mUndoSupport.mCanRedo=true;
				}
				
				public void redo() throws CannotRedoException
				{
					System.out.println("CutEdit redo");
					short[] p = samples.readShorts();
					doCut(p,mFra,mTil);
					samples.writeShorts(p);
					mUndoSupport.mCanUndo=true;
				}
				
				public String getPresentationName()
				{
					return "Cut";
				}
			}
			
		}
		
		/**
		 * Copies the range [pFra, pTil) into pData, then rebuilds the sound without it. p takes
		 * the first length-minus-cut samples, and from pFra onward it is overwritten by the
		 * samples after pTil. Example with ten samples s0..s9 and the range 3..6: pData gets
		 * s3,s4,s5, p starts as s0..s6, and the loop fills positions 3..6 with s6..s9, leaving
		 * s0,s1,s2,s6,s7,s8,s9. pData must hold pTil minus pFra samples. An empty range leaves the
		 * sound unchanged.
		 */
		public void doCut(short[] pData, int pFra, int pTil)
		{
			Lyd l=getLyd();
			int nsamp_cut = pTil - pFra;
			l.getSamples(pData,pFra,pTil);
			int nsamp = l.getNSamples() - nsamp_cut;
			short[] p = l.getSamples(0,nsamp);
			short[] q = l.getSamples(pTil, l.getNSamples());
			for(int i = pFra; i < nsamp; i++)
			{
			   p[i]=q[i - pFra];
			}
			l.setSamples(p);
			mStartVarPanel.setVarighet(l.getVarighet());
			mKurveArea.repaint();
		}
		
	   /**
	    * Uses the same index clamping as cut but skips the sound-length check. The sound is not
	    * changed, so no undo edit is posted.
	    */
	   private class CopyAction extends AbstractAction
	   {
			public CopyAction()
			{
				putValue(SHORT_DESCRIPTION,mPrefs.tr("DSP2_meny_rediger_copyh"));
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_C,KeyEvent.CTRL_MASK));
				setEnabled(false);
			}
			
			public void actionPerformed(ActionEvent pEvt)
			{
				Lyd l=getLyd();
				
				if(l==null)
				{
					return;
				}
				
				int fra=(int)(mKurveArea.getFraVerdi()*l.getSampleRate());
				int til=(int)(mKurveArea.getTilVerdi()*l.getSampleRate());
			
				if(fra>=l.getNSamples())fra=l.getNSamples()-1;
				if(til>=l.getNSamples())til=l.getNSamples()-1;
				if(fra<0)fra=0;
				if(til<0)til=0;
				if(til<fra)til=fra;
				
				if(til-fra>mPrefs.maxClipLen)
				{
					Warning.print("Selection too large. Can not copy.\n");
					return;
				}
				
				mClipSamples = new short[til-fra];	
				
				doCopy(mClipSamples,fra,til);
			}
		}	
		
		private void doCopy(short[] pData, int pFra, int pTil)
		{
			getLyd().getSamples(pData,pFra,pTil);
		}
		
		private class PasteAction extends AbstractAction
		{
			public PasteAction()
			{
				putValue(SHORT_DESCRIPTION,mPrefs.tr("DSP2_meny_rediger_pasteh"));
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_V,KeyEvent.CTRL_MASK));
				setEnabled(false);
			}
			
			/**
			 * Inserts the whole clip at the clamped selection start. The new length is checked
			 * against maxArrayLen first. The edit records the range from fra to fra plus the clip
			 * length, which is exactly where the clip lands.
			 */
			public void actionPerformed(ActionEvent pEvt)
			{
				/*
				   Ingen data å lime inn...
				*/
				if(mClipSamples==null)
				{
					return;
				}
				
				Lyd l=getLyd();
				
				if(l==null)
				{
					return;
				}
				
				int fra=(int)(mKurveArea.getFraVerdi()*l.getSampleRate());
				int til=(int)(mKurveArea.getTilVerdi()*l.getSampleRate());
			
				if(fra>=l.getNSamples())fra=l.getNSamples()-1;
				if(til>=l.getNSamples())til=l.getNSamples()-1;
				if(fra<0)fra=0;
				if(til<0)til=0;
				if(til<fra)til=fra;
				
				int newSize=l.getNSamples()+mClipSamples.length;
							
				if(newSize>mPrefs.maxArrayLen)
				{
					Warning.print("Clip and sample too large. Not enough memory. Can not paste.\n");
					return;
				}
				
				PasteEdit e=new PasteEdit(l,fra,fra+mClipSamples.length);
				
				doPaste(mClipSamples,fra,til);
				
			    mUndoSupport.postEdit(e);
			}
			
			/**
			 * Holds its own copy of the clip in a temporary file, so later cuts or copies that
			 * replace mClipSamples do not change it. Undo cuts exactly the inserted range, and
			 * redo pastes the stored samples again at mFra.
			 */
			private class PasteEdit extends AbstractUndoableEdit
			{
				TempFile samples;
				int mFra;
				int mTil;

				public PasteEdit(Lyd pLyd, int pFra, int pTil)
				{
					System.out.println("PasteEdit constr");
					mFra=pFra;
					mTil=pTil;
					short[] p = new short[mClipSamples.length];
					for(int i = 0; i < mClipSamples.length; i++)
					{
						p[i]=mClipSamples[i];
					}
					samples = TempFile.createAndHandleExceptions("DSP","paste");
					samples.writeShorts(p);
					mUndoSupport.mCanUndo=true;
				}
				
				public void undo() throws CannotUndoException
				{
					System.out.println("PasteEdit undo");
					short[] p = samples.readShorts();
					doCut(p,mFra,mTil);
					samples.writeShorts(p);
					mUndoSupport.mCanRedo=true;
				}
				
				public void redo() throws CannotRedoException
				{
					System.out.println("PasteEdit redo");
					short[] p = samples.readShorts();
					doPaste(p,mFra,mTil);
					samples.writeShorts(p);
					mUndoSupport.mCanUndo=true;
				}
				
				public String getPresentationName()
				{
					return "Paste";
				}
			}
		}
		
		/**
		 * Builds a new array that is one clip longer: the head up to pFra, then the clip, then the
		 * old samples from pFra to the end. Example: sound s0..s4, clip c0,c1 and pFra 2 give
		 * s0,s1,c0,c1,s2,s3,s4. The duration field is then updated to the longer sound.
		 */
		public void doPaste(short[] pData, int pFra, int pTil)
		{
			Lyd l=getLyd();
			
			/*
			    Setter inn pData ved pFra og flytter
			    resten av samplene bakover
			*/
		    int nsamp_paste=pData.length;
		    short[] p = new short[l.getNSamples()+nsamp_paste];
		    l.getSamples(p,0,pFra);
		    System.arraycopy(pData,0,p,pFra,nsamp_paste);
		    l.getSamples(p,pFra+nsamp_paste,pFra,l.getNSamples());
		    l.setSamples(p);
		    mStartVarPanel.setVarighet(l.getVarighet());
		    mKurveArea.repaint();
		}
		
		private class FadeOutAction extends AbstractAction
		{
			public FadeOutAction()
			{
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_COMMA,KeyEvent.CTRL_MASK));
				setEnabled(false);
			}
			
			public void actionPerformed(ActionEvent pEvt)
			{
				Lyd l=getLyd();
				
				if(l==null)
				{
					return;
				}
				
				int fra=(int)(mKurveArea.getFraVerdi()*l.getSampleRate());
				int til=(int)(mKurveArea.getTilVerdi()*l.getSampleRate());
								
				if(fra>=l.getNSamples())fra=l.getNSamples()-1;
				if(til>=l.getNSamples())til=l.getNSamples()-1;
				if(fra<0)fra=0;
				if(til<0)til=0;
				if(til<fra)til=fra;
				
				/*
					To fade inn/fade ut-array
					trengs, men en lyd er maks
					maxArrayLen
				*/
				if(til-fra>mPrefs.maxArrayLen/2)
				{
					Warning.print("Selection too large. Can not do operation.\n");
					return;
				}
									
				// Built before doFadeOut, so the edit stores the unfaded samples.
				FadeOutEdit e=new FadeOutEdit(fra,til);
				
				doFadeOut(fra,til);
				
			    mUndoSupport.postEdit(e);
			}
			
			/**
			 * Undo writes the stored unfaded samples back over the range. Redo first restores
			 * those samples and then fades them again, so the result does not depend on what the
			 * range holds at that moment.
			 */
			private class FadeOutEdit extends AbstractUndoableEdit
			{
				TempFile samples;
				int mFra;
				int mTil;
				
				public FadeOutEdit( int pFra, int pTil)
				{
					System.out.println("FadeOutEdit constr");
					mFra=pFra;
					mTil=pTil;
					short[] s=getLyd().getSamples(pFra,pTil);
					samples = TempFile.createAndHandleExceptions("DSP","cut");	
					samples.writeShorts(s);
					mUndoSupport.mCanUndo=true;
				}
				
				public void undo() throws CannotUndoException
				{
					System.out.println("FadeOutEdit undo");
					short[] p = samples.readShorts();
					getLyd().setSamples(p,mFra,mTil);
					samples.writeShorts(p);
					mKurveArea.repaint();
					mUndoSupport.mCanRedo=true;
				}
				
				public void redo() throws CannotRedoException
				{
					System.out.println("FadeOutEdit redo");
					short[] p = samples.readShorts();
					getLyd().setSamples(p,mFra,mTil);
					doFadeOut(mFra,mTil);
					samples.writeShorts(p);
					mUndoSupport.mCanUndo=true;
				}
				
				public String getPresentationName()
				{
					return "FadeOut";
				}
			}
		
		}
		
		/**
		 * Scales each sample in the range by one minus a gain that grows exponentially with its
		 * offset. Example with a four-sample range: offset 0 keeps the sample whole, and offset 2
		 * multiplies by 1 - (exp(0.5) - 1)/1.7128, about 0.621, so 1000 becomes 621. The cast to
		 * short truncates toward zero.
		 */
		private void doFadeOut(int pFra, int pTil)
		{
			Lyd l=getLyd();
			
			double diff = (double)(pTil - pFra);
			
			short[] p = l.getSamples(pFra,pTil);
		
			for(int i = pFra; i < pTil; i++)
			{
				p[i-pFra]=(short)(p[i-pFra]*(1.0 - ((Math.exp((double)(i-pFra)/diff) - 1.0)/1.7128)));
			}
			
			l.setSamples(p,pFra,pTil);
			mKurveArea.repaint();
		}
		
		private class FadeInAction extends AbstractAction
		{
			public FadeInAction()
			{
				putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,KeyEvent.CTRL_MASK));
				setEnabled(false);
			}
			
			public void actionPerformed(ActionEvent pEvt)
			{
				Lyd l=getLyd();
				
				if(l==null)
				{
					return;
				}
				
				int fra=(int)(mKurveArea.getFraVerdi()*l.getSampleRate());
				int til=(int)(mKurveArea.getTilVerdi()*l.getSampleRate());
								
				if(fra>=l.getNSamples())fra=l.getNSamples()-1;
				if(til>=l.getNSamples())til=l.getNSamples()-1;
				if(fra<0)fra=0;
				if(til<0)til=0;
				if(til<fra)til=fra;

				/*
					To fade inn/fade ut-array
					trengs, men en lyd er maks
					maxArrayLen
				*/
				if(til-fra>mPrefs.maxArrayLen/2)
				{
					Warning.print("Selection too large. Can not do operation.\n");
					return;
				}
				
				FadeInEdit e=new FadeInEdit(fra,til);
				
				doFadeIn(fra,til);
				
			    mUndoSupport.postEdit(e);
			}
			
			/**
			 * Undo restores the stored samples. Redo fades the current range again without
			 * restoring first; right after an undo, that range holds the stored originals.
			 */
			private class FadeInEdit extends AbstractUndoableEdit
			{
				TempFile samples;
				int mFra;
				int mTil;
				
				public FadeInEdit( int pFra, int pTil)
				{
					System.out.println("FadeInEdit constr");
					mFra=pFra;
					mTil=pTil;
					short[] s=getLyd().getSamples(pFra,pTil);
					samples = TempFile.createAndHandleExceptions("DSP","paste");
					samples.writeShorts(s);
					mUndoSupport.mCanUndo=true;
				}
				
				public void undo() throws CannotUndoException
				{
					System.out.println("FadeInEdit undo");
					short[] p = samples.readShorts();
					getLyd().setSamples(p,mFra,mTil);
					samples.writeShorts(p);
					mKurveArea.repaint();
					mUndoSupport.mCanRedo=true;
				}
				
				public void redo() throws CannotRedoException
				{
					System.out.println("FadeInEdit redo");
					doFadeIn(mFra,mTil);
					mUndoSupport.mCanUndo=true;
				}
				
				public String getPresentationName()
				{
					return "FadeIn";
				}
			}
		}
	  	
	  	/**
	  	 * Multiplies each sample by (exp(offset/length) - 1)/1.7128, so the first sample of the
	  	 * range becomes 0 and later ones rise. Example with a four-sample range: offset 2 gives
	  	 * about 0.379, so 1000 becomes 378. The result is written back starting at pFra.
	  	 */
	  	private void doFadeIn(int pFra, int pTil)
		{
			Lyd l=getLyd();
			
			double diff = (double)(pTil - pFra);
			
			short[] p = l.getSamples(pFra,pTil);
		
			for(int i = pFra; i < pTil; i++)
			{
				p[i-pFra]=(short)(p[i-pFra]*(Math.exp((double)(i-pFra)/diff) - 1.0)/1.7128);
			}
			
			l.setSamples(p,pFra);
			mKurveArea.repaint();
		}
	  
	    private class AmpUpAction extends AbstractAction
	    {
		    public AmpUpAction()
		    {
			    putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, KeyEvent.CTRL_MASK));
			    setEnabled(false);
		    }
 
		    public void actionPerformed(ActionEvent pEvt)
		    {
			    Lyd l=getLyd();
				
				if(l==null)
				{
					return;
				}
				
				int fra=(int)(mKurveArea.getFraVerdi()*l.getSampleRate());
				int til=(int)(mKurveArea.getTilVerdi()*l.getSampleRate());
				
				if(fra>=l.getNSamples())fra=l.getNSamples()-1;
				if(til>=l.getNSamples())til=l.getNSamples()-1;
				if(fra<0)fra=0;
				if(til<0)til=0;
				if(til<fra)til=fra;
				
				/*
					Begrenser utvalget til halvparten
					av maxArrayLen
				*/
				if(til-fra>mPrefs.maxArrayLen/2)
				{
					Warning.print("Selection too large. Can not do operation.\n");
					return;
				}
				
			    // Built before doAmpUp, so the stored samples are the unscaled ones. If doAmpUp
			    // then refuses the change, the edit is still posted, and its undo writes back
			    // identical samples.
			    AmpUpEdit e=new AmpUpEdit(fra,til);
				
				doAmpUp(fra,til);
				
			    mUndoSupport.postEdit(e);
		    }
		    
		    /**
		     * Undo restores the stored samples. Redo raises the current range again; after an
		     * undo, that range holds the originals.
		     */
		    private class AmpUpEdit extends AbstractUndoableEdit
			{
				TempFile samples;
				int mFra;
				int mTil;
				
				public AmpUpEdit( int pFra, int pTil)
				{
					System.out.println("AmpUpEdit constr");
					mFra=pFra;
					mTil=pTil;
					short[] s=getLyd().getSamples(pFra,pTil);
					samples = TempFile.createAndHandleExceptions("DSP","ampup");
					samples.writeShorts(s);
					mUndoSupport.mCanUndo=true;
				}
				
				public void undo() throws CannotUndoException
				{
					System.out.println("AmpUpEdit undo");
					short[] p = samples.readShorts();
					getLyd().setSamples(p,mFra,mTil);
					samples.writeShorts(p);
					mKurveArea.repaint();
					mUndoSupport.mCanRedo=true;
				}
				
				public void redo() throws CannotRedoException
				{
					System.out.println("AmpUpEdit redo");
					doAmpUp(mFra,mTil);
					mUndoSupport.mCanUndo=true;
				}
				
				public String getPresentationName()
				{
					return "AmpUp";
				}
			}
	    }
	    
	    /**
	     * Raises the range by 10 percent in two passes: the first pass only checks and the second
	     * writes. The limit comes from the sound's getMaxVal and applies equally to negative
	     * samples.
	     */
	    public void doAmpUp(int pFra, int pTil)
	    {
	    	Lyd l=getLyd();
	    	
	    	short[] p = l.getSamples(pFra,pTil);
		
			/*
			  	Hvis amplitudene ikke holder mål,
			  	skal ikke selve operasjonen gjøres.
			*/
			for(int i = pFra; i < pTil; i++)
			{
				/*
					Øker med 10%
				*/
				double s = p[i-pFra]+p[i-pFra]*1e-1;
				// Every sample in the selection is checked before anything is written. The
				// selection is either raised as a whole or left as it is. The check is made before
				// the cast to short, so a value past the range is not wrapped. Example: 1000
				// becomes 1100, and -15 becomes -16.5, written as -16.
				if(s > l.getMaxVal() || s <-l.getMaxVal())
				{
				    return;
				}
			}
			for(int i = pFra; i < pTil; i++)
			{
				/*
					Øker med 10%
				*/
				p[i-pFra]=(short)(p[i-pFra]+p[i-pFra]*1e-1);
			}
			
			l.setSamples(p,pFra,pTil);
			mKurveArea.repaint();
	    }
	    
	    private class AmpDownAction extends AbstractAction
	    {
		    public AmpDownAction()
		    {
			    putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.CTRL_MASK));
			    setEnabled(false);
		    }
 
		    public void actionPerformed(ActionEvent pEvt)
		    {
			    Lyd l=getLyd();
			    
				if(l==null)
				{
					return;
				}
				
				int fra=(int)(mKurveArea.getFraVerdi()*l.getSampleRate());
				int til=(int)(mKurveArea.getTilVerdi()*l.getSampleRate());
				
				if(fra>=l.getNSamples())fra=l.getNSamples()-1;
				if(til>=l.getNSamples())til=l.getNSamples()-1;
				if(fra<0)fra=0;
				if(til<0)til=0;
				if(til<fra)til=fra;	
				
				/*
					Begrenser utvalget til halvparten
					av maxArrayLen
				*/
				if(til-fra>mPrefs.maxArrayLen/2)
				{
					Warning.print("Selection too large. Can not do operation.\n");
					return;
				}
							
			    AmpDownEdit e=new AmpDownEdit(fra,til);
				
				doAmpDown(fra,til);
				
			    mUndoSupport.postEdit(e);
		    }
		    
		    private class AmpDownEdit extends AbstractUndoableEdit
			{
				TempFile samples;
				int mFra;
				int mTil;
				
				public AmpDownEdit( int pFra, int pTil)
				{
					System.out.println("AmpDownEdit constr");
					mFra=pFra;
					mTil=pTil;
					short[] s=getLyd().getSamples(pFra,pTil);
					samples = TempFile.createAndHandleExceptions("DSP","ampdown");
					samples.writeShorts(s);
					mUndoSupport.mCanUndo=true;
				}
				
				public void undo() throws CannotUndoException
				{
					System.out.println("AmpDownEdit undo");
					short[] p = samples.readShorts();
					getLyd().setSamples(p,mFra,mTil);
					samples.writeShorts(p);
					mKurveArea.repaint();
					mUndoSupport.mCanRedo=true;
				}
				
				public void redo() throws CannotRedoException
				{
					System.out.println("AmpDownEdit redo");
					doAmpDown(mFra,mTil);
					mUndoSupport.mCanUndo=true;
				}
				
				public String getPresentationName()
				{
					return "AmpDown";
				}
			}
	    }
	    
	    /**
	     * Lowers each sample by 10 percent with no range check, since the magnitude only shrinks.
	     * The cast truncates toward zero, so 1000 becomes 900 and -15 becomes -13. Repeated use
	     * walks small values down toward 0: 5 becomes 4, because 4.5 is truncated.
	     */
	    public void doAmpDown(int pFra, int pTil)
	    {
	    	Lyd l=getLyd();
	    	
	    	short[] p = l.getSamples(pFra,pTil);
		
			for(int i = pFra; i < pTil; i++)
			{
				/*
					Minker med 10%
				*/
			    p[i-pFra]=(short)(p[i-pFra]-p[i-pFra]*1e-1);
			}
			
			l.setSamples(p,pFra,pTil);
			mKurveArea.repaint();
	    }
	    
	    private class ReverseAction extends AbstractAction
	    {
		    public ReverseAction()
		    {
			    putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK));
			    setEnabled(false);
		    }
 
		    public void actionPerformed(ActionEvent pEvt)
		    {
			    Lyd l=getLyd();
			    
				if(l==null)
				{
					return;
				}
				
				int fra=(int)(mKurveArea.getFraVerdi()*l.getSampleRate());
				int til=(int)(mKurveArea.getTilVerdi()*l.getSampleRate());
				
				if(fra>=l.getNSamples())fra=l.getNSamples()-1;
				if(til>=l.getNSamples())til=l.getNSamples()-1;
				if(fra<0)fra=0;
				if(til<0)til=0;
				if(til<fra)til=fra;	
				
				/*
					Begrenser utvalget til halvparten
					av maxArrayLen
				*/
				if(til-fra>mPrefs.maxArrayLen/2)
				{
					Warning.print("Selection too large. Can not do operation.\n");
					return;
				}
							
			    ReverseEdit e=new ReverseEdit(fra,til);
				
				doReverse(fra,til);
				
			    mUndoSupport.postEdit(e);
		    }
		    
		    /**
		     * Undo restores the stored order. Redo reverses the current range again; after an
		     * undo, that range is in the stored order.
		     */
		    private class ReverseEdit extends AbstractUndoableEdit
			{
				TempFile samples;
				int mFra;
				int mTil;
				
				public ReverseEdit( int pFra, int pTil)
				{
					System.out.println("ReverseEdit constr");
					mFra=pFra;
					mTil=pTil;
					short[] s=getLyd().getSamples(pFra,pTil);
					samples = TempFile.createAndHandleExceptions("DSP","reverse");
					samples.writeShorts(s);
					mUndoSupport.mCanUndo=true;
				}
				
				public void undo() throws CannotUndoException
				{
					System.out.println("ReverseEdit undo");
					short[] p = samples.readShorts();
					getLyd().setSamples(p,mFra,mTil);
					samples.writeShorts(p);
					mKurveArea.repaint();
					mUndoSupport.mCanRedo=true;
				}
				
				public void redo() throws CannotRedoException
				{
					System.out.println("ReverseEdit redo");
					doReverse(mFra,mTil);
					mUndoSupport.mCanUndo=true;
				}
				
				public String getPresentationName()
				{
					return "Reverse";
				}
			}
	    }
	    
	    /**
	     * Swaps samples from both ends of the range toward its middle. Example: the five samples
	     * a,b,c,d,e swap positions 0 and 4, then 1 and 3, giving e,d,c,b,a. The middle sample
	     * stays in place, and an empty range never enters the loop.
	     */
	    private void doReverse(int pFra,int pTil)
	    {
	    	Lyd l=getLyd();
	    	
	    	short tmp=0;
			int NSamp = pTil - pFra;
			
			/*
			  	Bytter om samplene
			*/
			short[] p = l.getSamples(pFra,pTil);
			for(int i = 0; i < (NSamp)/2; i++)
			{
				tmp=p[NSamp-i-1];
				p[NSamp-i-1]=p[i];
				p[i]=tmp;
			}
			l.setSamples(p,pFra);
			
			mKurveArea.repaint();
	    }  
	}
	
	/*
		Håndterer start og varighetstid.
	*/
	protected class StartVarPanel extends JPanel implements ActionListener,
		FocusListener
	{
		private JLabel mStartLabel; /* Startpunkt */
		private JLabel mVarLabel; 	/* Varighet */
		private JTextField mStartText;
		private JTextField mVarText;
		
		/**
		 * Parses the field as it stands. Double.valueOf throws NumberFormatException for text that
		 * is not a number, an empty field included.
		 */
		protected double getStartTime()
		{
			return Double.valueOf(mStartText.getText()).doubleValue();
		}
		
		protected double getVarighet()
		{
			return Double.valueOf(mVarText.getText()).doubleValue();
		}
		
		protected void disableVarighet()
		{
			mVarText.setEnabled(false);
		}
		
		/**
		 * Fills both fields from the sound. With no sound, setStart and setVarighet return at once
		 * and the fields stay empty. The panel listens for Enter and for focus loss on both
		 * fields.
		 */
		StartVarPanel()
		{	
			JPanel innerPanel = new JPanel();
			mStartLabel = new JLabel(mPrefs.tr("Editor_lydstart"));
			mStartText = new JTextField(5);

			mVarLabel = new JLabel(mPrefs.tr("Editor_lydvarighet"));
			mVarText = new JTextField(5);
			
			setStart((getLyd()!=null)?getLyd().getStartTime():0.0);
			setVarighet((getLyd()!=null)?getLyd().getVarighet():0.0);
			
			mStartText.addActionListener(this);
			mStartText.addFocusListener(this);
			mVarText.addActionListener(this);
			mVarText.addFocusListener(this);
		
			innerPanel.setLayout(new GridLayout(2,2));
			innerPanel.add(mStartLabel);
			innerPanel.add(mVarLabel);
			innerPanel.add(mStartText);
			innerPanel.add(mVarText);
			setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
			innerPanel.setBackground(mPrefs.getMainBGColor());
			add(innerPanel);
		}
		
		public void removeNotify()
		{
			super.removeNotify();
			System.out.println("StartVarPanel.removeNotify");
			mStartText.removeActionListener(this);
			mStartText.removeFocusListener(this);
			mVarText.removeActionListener(this);
			mVarText.removeFocusListener(this);
		}
		
		/**
		 * Enter in a field re-formats its number through setStart or setVarighet, or restores the
		 * sound's current value when the text does not parse. Only a duration entry marks the
		 * sound's parameters as changed, which lagOgSpill checks before it decides to recompute.
		 */
		public void actionPerformed(ActionEvent pEvent)
		{
			if(pEvent.getSource()==mStartText)
			{
			    try
			    {
			       double s=Double.valueOf(mStartText.getText()).doubleValue();
			       setStart(s);
			    }
			    catch(NumberFormatException nfex)
			    {
			    	setStart((getLyd()!=null)?getLyd().getStartTime():0.0);
		  		}
			}
			else if(pEvent.getSource()==mVarText)
			{
				try
				{  
				   double v=Double.valueOf(mVarText.getText()).doubleValue();  
				   setVarighet(v);
				}
	    		catch(NumberFormatException nfex)
	    		{
	    			setVarighet((getLyd()!=null)?getLyd().getVarighet():0.0);
	    		}
	    		if(getLyd()!=null)
	    		{
	    		   getLyd().setParamEndret(true);
	    		}
			}
		}
		
		/**
		 * Handles focus loss the same way as Enter, so leaving a field also commits it. The
		 * duration branch reads the field through getVarighet.
		 */
		public void focusLost(FocusEvent pEvent)
		{
          double s=0.0;
          double v=0.0;
          
          if(pEvent.getSource()==mStartText)
		  {
		  	try
		  	{
		  	   s=Double.valueOf(mStartText.getText()).doubleValue();
		  	   setStart(s);
		  	}
		  	 /*
		  	     Num. Format ex ved ugyldig double-verdi
		  	 */
		  	 catch(NumberFormatException nfex)
		  	 {
	    		setStart((getLyd()!=null)?getLyd().getStartTime():0.0);
		  	 }
		  }
		  else if(pEvent.getSource()==mVarText)
		  {
		  	try
		  	{
		  	   v=getVarighet();
		  	   setVarighet(v);
		  	}
	    	catch(NumberFormatException nfex)
	    	{
	    		setVarighet((getLyd()!=null)?getLyd().getVarighet():0.0);
	    	}
	    	if(getLyd()!=null)
	    	{
	    	   getLyd().setParamEndret(true);
	    	}
		  }
        }
        
        public void focusGained(FocusEvent pEvent)
        {
        	
        }
        
        /**
         * Normalises the shown start value. The value goes through Utils.dtrunc with 3, and
         * anything below 0.001, negatives included, is shown as 0.0; an entry of -2, for example,
         * shows 0.0. Only the text changes here; the sound receives the value later, in lagOgSpill
         * or on Save.
         */
        protected void setStart(double pStart)
        {
        	if(getLyd()==null)return;
        	double s=Utils.dtrunc(pStart,3);
        	if(s<1e-3)s=0.0;
        	System.out.println("StartVarPanel.setStart:"+s);
            mStartText.setText(new Double(s).toString());
        }
        
        /**
         * Normalises the duration the same way as setStart and also repaints the curve area. doCut
         * and doPaste call it with the sound's new duration after changing its length.
         */
        protected void setVarighet(double pVar)
        {
        	if(getLyd()==null)return;
        	double v=Utils.dtrunc(pVar,3);
        	if(v<1e-3)v=0.0;
        	System.out.println("StartVarPanel.setVarighet:"+v);
            mKurveArea.repaint();
            mVarText.setText(new Double(v).toString());
        }
	}
	
	/**
	 * Watches the sound for progress reports. A Double argument shows the bar, and sets its value
	 * while the value is positive and the latest compute thread is alive; the int cast drops the
	 * fraction. Any other argument hides the bar again.
	 */
	private class ProgressPanel extends JPanel implements Observer
	{
		private JProgressBar mProgressBar;
		private JPanel 		 mProgressPanel;
		
		ProgressPanel()
		{
			if(getLyd()!=null)
			{
				getLyd().addObserver(this);
			}
			mProgressBar = new JProgressBar();
			mProgressBar.setValue(0);
			mProgressBar.setStringPainted(true);
			mProgressBar.setPreferredSize(new Dimension(80,20));
			mProgressBar.setMaximumSize(new Dimension(80,20));
			mProgressBar.setMinimumSize(new Dimension(80,20));
			mProgressPanel = new JPanel();
			mProgressPanel.setBackground(mPrefs.getMainBGColor());
			mProgressPanel.setLayout(new BoxLayout(mProgressPanel,BoxLayout.Y_AXIS));
			mProgressPanel.add(mProgressBar);
			setLayout(new FlowLayout(FlowLayout.LEFT));
			mProgressBar.setVisible(false);
			mProgressPanel.setVisible(false);
			add(mProgressPanel);
		}
		
		/**
		 * deleteObservers clears every observer of the sound, not only this panel, so KurveArea
		 * also stops hearing from the sound once this runs.
		 */
		public void removeNotify()
		{
			super.removeNotify();
			if(getLyd()!=null)
			{
				getLyd().deleteObservers();
			}
		}
		
		public void update(Observable pObservable,Object pArg)
		{
			if(pObservable==null)
			{
				return;
			}
			// The class-name test matches java.lang.Double itself and no other type.
			if(pArg!=null && pArg.getClass().getName().equals("java.lang.Double"))
			{
			   mProgressBar.setVisible(true);
			   mProgressPanel.setVisible(true);
			   double x=((Double)pArg).doubleValue();
			   if(x>0 && mLagLydThread!=null && mLagLydThread.isAlive()==true)
			   {
				  mProgressBar.setValue((int)x);
			   }
			}
			else
			{
			   mProgressBar.setVisible(false);
			   mProgressPanel.setVisible(false);
			}
			repaint();
		}	
	}
	
	/*
		Kontrollpanel for algoritmeparametre. Subklassene
		legger til slidere og combo'er, lytterne ligger her.
	*/
	protected class AlgPanel extends JPanel
	{
		private JPanel mCtrlPanel;						// Panel til parametre
		
		/**
		 * mLabelList and mSliderList stay parallel. leggTilSlider appends to both, so a slider's
		 * index in one list finds its label in the other.
		 */
		private LinkedList mLabelList =new LinkedList(); // Liste med slider-tekster
		
		private LinkedList mSliderList=new LinkedList(); // Liste med sliders.
														 // Disse er konsistent
														 // med mLabelList
														 
		private LinkedList mComboList =new LinkedList(); // Liste med alg-valg
		
		private SliderListener mSliderListener;
		private ComboListener mComboListener;
		
		private double getSampleRate()
		{
			return (getLyd()!=null)?getLyd().getSampleRate():0.0;
		}
		
		AlgPanel()
		{
			mCtrlPanel = new JPanel();
			
			setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		
			// Zero rows and four columns means cells fill row by row, four per row. Two
			// label-and-slider pairs therefore share a row, and each combo takes one cell.
			mCtrlPanel.setLayout(new GridLayout(0,4));
			mCtrlPanel.setBackground(mPrefs.getMainBGColor());
			
			add(mCtrlPanel);
		
			mSliderListener=new SliderListener();
			mComboListener =new ComboListener();
		}
		
		/**
		 * Adds a label and a DoubleJSlider for a parameter, or nothing when the parameter is null
		 * or curves are hidden. The label shows the value with the slider's own decimal pattern
		 * and '.' as the separator, whatever the locale.
		 */
		protected void leggTilSlider(Parameter pPar,boolean pEnableSlider)
		{
			if(pPar==null || mVisKurver==false)
			{
				return;
			}
			
			JLabel l=new JLabel(pPar.getName()+": "+pPar.getVal());
				
			DoubleJSlider s=new DoubleJSlider(pPar.getName(),
				pPar.getVal(),
				pPar.getMin(),
				pPar.getMax(),
				pEnableSlider);
			
			DecimalFormatSymbols dfs=new DecimalFormatSymbols();
			DecimalFormat fmt=new DecimalFormat(s.getDecFormat());
			dfs.setDecimalSeparator('.');
			fmt.setDecimalFormatSymbols(dfs);
				
			l.setText(pPar.getName()+": "+fmt.format(pPar.getVal()));
			l.setVerticalAlignment(JLabel.TOP);
			l.setHorizontalAlignment(JLabel.RIGHT);
			s.setMajorTickSpacing(10);
			s.addChangeListener(mSliderListener);		
			mCtrlPanel.add(l);
			mCtrlPanel.add(s);
		
			mLabelList.add(l);
			mSliderList.add(s);
		}
		
		/**
		 * The combo gets the parameter's name so finnCombo can find it. Its starting index is the
		 * parameter value cast to int, so 2.0 selects the third entry.
		 */
		protected void leggTilCombo(Parameter pPar,String[] pAlgs)
		{
			if(pPar==null|| mVisKurver==false)
			{
				return;
			}
					
			/*
				Bruker navnet til å finne combo.
			*/
			JComboBox c=new JComboBox(pAlgs);
	
			c.setName(pPar.getName());
			c.setSelectedIndex((int)pPar.getVal());
			c.addActionListener(mComboListener);	
			mCtrlPanel.add(c);
			mComboList.add(c);
		}
	
		/**
		 * Detaches both listeners from every slider and combo added so far, then drops the
		 * references to the listeners.
		 */
		public void removeNotify()
		{
			super.removeNotify();
			System.out.println("AlgPanel.removeNotify");
			for(int i=0;i<mSliderList.size();i++)
			{
				DoubleJSlider dj=(DoubleJSlider)mSliderList.get(i);
				dj.removeChangeListener(mSliderListener);
			}
			for(int i=0;i<mComboList.size();i++)
			{
				JComboBox c=(JComboBox)mComboList.get(i);
				c.removeActionListener(mComboListener);
			}
			mSliderListener=null;
			mComboListener=null;
		}
		
		/**
		 * Returns the first slider whose name equals pNavn, or null if none does. Names come from
		 * Parameter.getName, so when two parameters share a name, only the first slider can be
		 * found.
		 */
		protected DoubleJSlider finnSlider(String pNavn)
		{
			DoubleJSlider ret=null;
			
			for(int i=0;i<mSliderList.size();i++)
			{
				DoubleJSlider s=(DoubleJSlider)mSliderList.get(i);
				if(s.getName().equals(pNavn))
				{
					ret=s;
					break;
				}
			}
			return ret;
		}
		
		protected JComboBox finnCombo(String pNavn)
		{
			JComboBox ret=null;
			for(int i=0;i<mComboList.size();i++)
			{
				JComboBox c=(JComboBox)mComboList.get(i);
				if(c.getName().equals(pNavn))
				{
					ret=c;
					break;
				}
			}
			return ret;
		}
		
		/**
		 * On each slider move, reads the double value and writes it back, updates the matching
		 * label through the parallel lists, then passes the value to ekstraSliderFunk. Nothing
		 * runs when there is no sound.
		 */
		private class SliderListener implements ChangeListener
		{
			public void stateChanged(ChangeEvent pEvent)
			{
				if(getLyd()==null)return;
								
				DoubleJSlider d=(DoubleJSlider)pEvent.getSource();
					
				double v=d.getDoubleValue();
				
				d.setDoubleValue(v);
				
				int idx = mSliderList.indexOf(d);
				if(idx>=0)
				{
					JLabel l=(JLabel)mLabelList.get(idx);
					if(l!=null)
					{
					   /*
					   	   Setter label-tekst
					   */
					   DecimalFormatSymbols dfs=new DecimalFormatSymbols();
					   dfs.setDecimalSeparator('.');
					   DecimalFormat fmt=new DecimalFormat(d.getDecFormat());
					   fmt.setDecimalFormatSymbols(dfs);
					   l.setText(d.getName()+": "+fmt.format(v));
					}
				}
				
				/*
					Ekstra-funksjon(er)
				*/
				ekstraSliderFunk(v);
			}
		}
		
		private class ComboListener implements ActionListener
		{
			public void actionPerformed(ActionEvent pEvent)
			{
				if(getLyd()==null)
				{
					return;
				}
			}
		}
	}
	
	private class PlayCtrlPanel extends JPanel
	{
		private JButton        mRewindBtn = null;
		private JButton        mPlayBtn = null;
		private JButton        mPauseBtn = null;
		
		/**
		 * mStopIcon is shown on the play button while the sound plays or is paused, and
		 * mResumeIcon on the pause button while it is paused.
		 */
		private ImageIcon      mPlayIcon = new ImageIcon(getClass().getResource("images/play.gif"));
		private ImageIcon      mPauseIcon = new ImageIcon(getClass().getResource("images/pause.gif"));
		private ImageIcon      mResumeIcon = new ImageIcon(getClass().getResource("images/resume.png"));
		private ImageIcon      mRewindIcon = new ImageIcon(getClass().getResource("images/rewind.gif"));
		private ImageIcon      mStopIcon = new ImageIcon(getClass().getResource("images/playing.png"));
		
		private RewindHandler  mRewindHandler = new RewindHandler();
		private PlayHandler    mPlayHandler = new PlayHandler();
		private PauseHandler   mPauseHandler = new PauseHandler();
		
		PlayCtrlPanel()
		{
			mRewindBtn = new JButton(mRewindIcon);
			mPlayBtn = new JButton(mPlayIcon);
			mPauseBtn = new JButton(mPauseIcon);
			mRewindBtn.setMaximumSize(new Dimension(70,35));
			mRewindBtn.setMinimumSize(new Dimension(70,35));
			mRewindBtn.setPreferredSize(new Dimension(70,35));
			mPlayBtn.setMaximumSize(new Dimension(70,35));
			mPlayBtn.setMinimumSize(new Dimension(70,35));
			mPlayBtn.setPreferredSize(new Dimension(70,35));
			mPauseBtn.setMaximumSize(new Dimension(70,35));
			mPauseBtn.setMinimumSize(new Dimension(70,35));
			mPauseBtn.setPreferredSize(new Dimension(70,35));
			mRewindBtn.setToolTipText(mPrefs.tr("DSP2_rewind_msg"));
			mPlayBtn.setToolTipText(mPrefs.tr("DSP2_play_msg")+"  SPACE");
			mPauseBtn.setToolTipText(mPrefs.tr("DSP2_pause_msg")+"  RETURN");
			
			setBackground(mPrefs.getMainBGColor());
			setLayout(getGBLayout());
			add(mRewindBtn);
			add(mPlayBtn);  
			add(mPauseBtn);
			mRewindBtn.addActionListener(mRewindHandler);
			mPlayBtn.addActionListener(mPlayHandler);
			mPauseBtn.addActionListener(mPauseHandler);
		}
		
		/**
		 * Puts the three buttons in one row at the bottom. Only the play column takes extra width
		 * (weightx 1.0), and its SOUTHEAST anchor pushes play next to pause, leaving rewind at the
		 * left edge.
		 */
		private GridBagLayout getGBLayout()
		{
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			
			gbc.gridx=0;
			gbc.gridy=0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.SOUTH;
			gbl.setConstraints(mRewindBtn,gbc);
			
			gbc.gridx=1;
			gbc.gridy=0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.SOUTHEAST;
			gbl.setConstraints(mPlayBtn,gbc);
			
			gbc.gridx=2;
			gbc.gridy=0;
			gbc.weightx = 0.0;
			gbc.weighty = 1.0;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.SOUTHEAST;
			gbl.setConstraints(mPauseBtn,gbc);
			
			return gbl;
		}
		
		public void removeNotify()
		{
			super.removeNotify();
			System.out.println("PlayCtrlPanel.removeNotify");
			mPlayBtn.removeActionListener(mPlayHandler);
			mPauseBtn.removeActionListener(mPauseHandler);
			mRewindBtn.removeActionListener(mRewindHandler);
			mPlayIcon = null;
			mPauseIcon = null;
			mResumeIcon = null;
			mStopIcon = null;
			mRewindIcon = null;
		}
		
		protected void clickPause()
		{
		}
		
		protected void clickPlay()
		{
			Editor.this.mPlayCtrlPanel.mPlayBtn.doClick();
		}
		
		protected void clickRewind()
		{
			Editor.this.mPlayCtrlPanel.mRewindBtn.doClick();
		}
		
		/*
		   Setter ikonene etter isPlaying() og isPaused()
		*/
		protected void updateGUI()
		{
			updateButtons();
		}
		
		/**
		 * Called after each handler, and from KurveArea.update whenever the sound or a marker
		 * reports a change that is not a progress value.
		 */
		private void updateButtons()
		{
			if(getLyd()!=null && (getLyd().isPlaying()||getLyd().isPaused()))
			{
			   mPlayBtn.setIcon(mStopIcon);	
			}
			else
			{
			   mPlayBtn.setIcon(mPlayIcon);	
			}
			if(getLyd()!=null && getLyd().isPaused())
			{
			   mPauseBtn.setIcon(mResumeIcon);
			}
			else
			{
			   mPauseBtn.setIcon(mPauseIcon);
			}
		}
	
		/**
		 * One button both starts and stops. It starts only when no computation is running and the
		 * sound is neither playing nor paused; in every other state it aborts the thread and stops
		 * playback. The icons are refreshed afterwards.
		 */
		class PlayHandler implements ActionListener
		{
			public void actionPerformed(ActionEvent pEvent)
			{
			    if(getLyd()==null)
				{
				   return;
				}
				
				if(!isComputingSound && getLyd().isPlaying()==false && getLyd().isPaused()==false)
				{
					System.out.println("Lag og spill");
			    	lagOgSpill();
			    }
			    else
			    {
			    	System.out.println("Is playing");
			    	/*
			    		Avbryter beregning og avspilling
			    	*/
			    	abortThread();
			    	updateButtons();
					mKurveArea.repaint();
	      		}	
	      		updateButtons();
			}
		}
		
		/**
		 * Toggles between pause and resume. A stopped sound is left alone.
		 */
		class PauseHandler implements ActionListener
		{
		    public void actionPerformed(ActionEvent pEvent)
		    {
			   if(getLyd()==null)
			   {
				  return;
			   }
			   if(getLyd().isPlaying())
			   {
				  getLyd().pause();
			   }
			   else if(getLyd().isPaused())
			   {
				  getLyd().resume();
			   }
			}
		}
	
	    /**
	     * While the sound plays, rewinding calls lagOgSpill again. While it is paused, rewinding
	     * stops it. When it is stopped, the play marker moves back to 0.0 seconds.
	     */
	    class RewindHandler implements ActionListener
	    {
		    public void actionPerformed(ActionEvent pEvent)
		    {
		    	if(getLyd()==null)
		    	{
					return;
		    	}
				if(getLyd().isPlaying())
				{
					lagOgSpill();
					updateButtons();
				}
				else if(getLyd().isPaused())
				{
					abortThread();
					updateButtons();
				}
				else
				{
				     getLyd().setSpilleMarkor(0.0);
			    }
			    mKurveArea.repaint();
		    }
	    }
	}
	
	/*
		Knapper Lagre,Avbryt, (Hjelp)
	*/
	private class ButtonPanel extends JPanel
	{
		private JButton       	mLagreBtn = null;
		private JButton      	mAvbrytBtn = null;
		private JButton       	mHjelpBtn = null;
		private ButtonHandler 	mButtonHandler = null;
		
		/**
		 * Ctrl-S goes through the Save button, so it passes the same checks as a click.
		 */
		protected void klikkLagre()
		{
			Editor.this.mButtonPanel.mLagreBtn.doClick();
		}
		
		ButtonPanel()
		{
			mLagreBtn = new JButton(mPrefs.tr("Editor_btn_save_text"));
			mAvbrytBtn = new JButton(mPrefs.tr("Editor_btn_cancel_text"));
			mHjelpBtn = new JButton(mPrefs.tr("Editor_btn_help_text"));
			mLagreBtn.setToolTipText(mPrefs.tr("Editor_btn_save_msg")+"  CTRL-S");
			mAvbrytBtn.setToolTipText(mPrefs.tr("Editor_btn_cancel_msg"));
			mLagreBtn.setMaximumSize(new Dimension(70,35));
			mLagreBtn.setMinimumSize(new Dimension(70,35));
			mLagreBtn.setPreferredSize(new Dimension(70,35));
			mAvbrytBtn.setMaximumSize(new Dimension(70,35));
			mAvbrytBtn.setMinimumSize(new Dimension(70,35));
			mAvbrytBtn.setPreferredSize(new Dimension(70,35));
			mHjelpBtn.setMaximumSize(new Dimension(70,35));
			mHjelpBtn.setMinimumSize(new Dimension(70,35));
			mHjelpBtn.setPreferredSize(new Dimension(70,35));
			mLagreBtn.setActionCommand("save");
			mAvbrytBtn.setActionCommand("cancel");
			mHjelpBtn.setActionCommand("help");
			mHjelpBtn.setEnabled(false);
			add(mLagreBtn);
			add(mAvbrytBtn);
			add(mHjelpBtn);
			setLayout(getGBLayout());		
			mButtonHandler = new ButtonHandler();
			mLagreBtn.addActionListener(mButtonHandler);
			mAvbrytBtn.addActionListener(mButtonHandler);
			mHjelpBtn.addActionListener(mButtonHandler);
		}
	
		public void removeNotify()
		{
			super.removeNotify();
			System.out.println("ButtonPanel.removeNotify");
			mLagreBtn.removeActionListener(mButtonHandler);
			mAvbrytBtn.removeActionListener(mButtonHandler);
			mHjelpBtn.removeActionListener(mButtonHandler);
		}
		
		private GridBagLayout getGBLayout()
		{
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			
			gbc.gridx=0;
			gbc.gridy=1;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.SOUTH;
			gbl.setConstraints(mLagreBtn,gbc);
			
			gbc.gridx=1;
			gbc.gridy=1;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.SOUTH;
			gbl.setConstraints(mAvbrytBtn,gbc);
	
		    gbc.gridx=2;
			gbc.gridy=1;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.SOUTH;
			gbl.setConstraints(mHjelpBtn,gbc);
			
			return gbl;
		}
		
		/*
		  Lagre,Avbryt
		*/
		private class ButtonHandler implements ActionListener
		{
			/**
			 * Save stops computation and playback, clears any leftover samples, takes a non-empty
			 * name from the name field and then checks that name. The save goes through when the
			 * sound's type is not 0, when no sound of that name is found, or when the one found is
			 * the sound this edit started from. Otherwise a message is shown and focus returns to
			 * the name field. A successful save sets mIsLagre, removes all observers of the sound
			 * and disposes the dialog.
			 */
			public void actionPerformed(ActionEvent pEvt)
			{
				System.out.println("Editor.ButtonHandler:"+pEvt.getActionCommand());
				Lyd l=getLyd();
				if(pEvt.getActionCommand().equals("save"))
				{
					System.out.println("Editor,save "+l);
					if(l!=null)
					{
					   /*
                           Avbryter beregnings-thread
					   */
					   abortThread();
					   /*
					   	   Stopper avspilling 
					   */
					   l.stopp();
					   /*
						   Nuller evt. restbuffer
					   */
					   l.setRemainingSamplesEmpty();
					   /*
						   Hvis tekst i lydnavn-felt...
					   */
					   if(Editor.this.mVerktoyPanel.getLydNavn().equals("")==false)
					   {
						   /*
						   	   Setter lydnavn til tekst
						   	   fra tekstfelt
						   */
						   l.setNavn(Editor.this.mVerktoyPanel.getLydNavn());
					   }
					   /*
                           Navnesjekk bare for lyder av type 0
					   */
					   Lyd foundLyd=Editor.this.mPrefs.getDSP2().finnLyd(l.getNavn());
					   // Example: a type 0 sound renamed to the name of another existing sound
					   // finds that other sound, which is not getInnLyd, so the save is refused.
					   if(l.getType()!=0 ||
						  foundLyd==null || foundLyd.equals(l.getInnLyd())==true)
					   {
						   /*
						   	   Setter starttidspunkt
						   */
						   l.setStartTime(Editor.this.mStartVarPanel.getStartTime());
						   /*
					   	       Indikator
						   */
						   Editor.this.mIsLagre=true;
						   /*
						       Fjerner observere
						   */
						   l.deleteObservers();
						   l=null;
						   /*
						   	   Prosess ferdig, lukk vinduet!
						   */
						   Editor.this.dispose();
						   return;
					   }
					   else
					   {
					       JOptionPane.showMessageDialog(null,mPrefs.tr("Editor_lagre_msg1"));
					       Editor.this.mVerktoyPanel.mLydNavn.requestFocus();
					       return;
					   }
					}
				}
				else if(pEvt.getActionCommand().equals("cancel"))
				{
					// Cancel needs no name check. It aborts work, stops the sound if there is one,
					// clears its observers and closes with mIsLagre false.
					System.out.println("Editor,cancel");
					/*
					    Avbryter beregnings-thread
					*/
					abortThread();
					/*
						Evt. kobler ut observer
					*/
					if(l!=null)
					{
					   l.stopp();
					   l.deleteObservers();
					 }
					 l=null;
					 Editor.this.mIsLagre=false;
					 Editor.this.dispose();
					 return;
				}
				else if(pEvt.getActionCommand().equals("help"))
				{
					Editor.this.visHjelp();
					// Help first lets the subclass prepare its help, then shows the program's
					// handbook window.
					mPrefs.getDSP2().getHaandbok().setVisible(true);
					return;
				}
				
				// Reached only when Save finds no sound or the action command is unknown, since
				// every other branch returns.
				Editor.this.mKurveArea.repaint();
				
				if(l!=null)
				{
					l.deleteObservers();
				}
				l=null;
			}
			
			/**
			 * A modal choice among three radio buttons mapped to 0, 1 and 2, with 2 selected at
			 * the start. A radio click only sets mTempValg. The OK button, whose action command is
			 * its own translated label, copies that value into mValg and closes the dialog, so
			 * closing it any other way leaves mValg at 2.
			 */
			private class VarDialog extends JDialog implements ActionListener
			{
				private int mValg=2;			// Returverdi
				private int mTempValg=2;		// Tempverdi
				private JButton mOkBtn=null;	// OK-knapp
				private JRadioButton[] mRadioButtons;
				
				private int getValg()
				{
					return mValg;
				}
				
				VarDialog()
				{
					/*
                        Modal dialog
					*/
					super((Frame)null, mPrefs.tr("Editor_vardia_title"), true);
					
					/*
						To linjer med tekst
					*/
					JLabel l1=new JLabel(mPrefs.tr("Editor_vardia_text1"));
					JLabel l2=new JLabel(mPrefs.tr("Editor_vardia_text2"));
					
					mRadioButtons = new JRadioButton[3];
					
					/*
						En buttongroup med
						tre radiobuttons
					*/
					ButtonGroup g = new ButtonGroup();
					mRadioButtons[0]= new JRadioButton(mPrefs.tr("Editor_vardia_forrige"));
					mRadioButtons[1]= new JRadioButton(mPrefs.tr("Editor_vardia_ny"));
					mRadioButtons[2]= new JRadioButton(mPrefs.tr("Editor_vardia_nada"));
					mRadioButtons[0].setActionCommand("forrige");
					mRadioButtons[1].setActionCommand("ny");	
					mRadioButtons[2].setActionCommand("nada");
					mRadioButtons[2].setSelected(true);
					g.add(mRadioButtons[0]);
					g.add(mRadioButtons[1]);	
					g.add(mRadioButtons[2]);	
					mRadioButtons[0].addActionListener(this);
					mRadioButtons[1].addActionListener(this);
					mRadioButtons[2].addActionListener(this);
						
					/*
						En panel til radio buttonsene
					*/
					JPanel rp = new JPanel();
					rp.setLayout(new BoxLayout(rp,BoxLayout.Y_AXIS));
					rp.add(mRadioButtons[0]);
					rp.add(mRadioButtons[1]);
					rp.add(mRadioButtons[2]);
					
					/*
						OK-knapp!
					*/
					mOkBtn = new JButton(mPrefs.tr("Editor_vardia_btn_txt"));
					
					/*
						Store panel
					*/
					JPanel bp = new JPanel();
					bp.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
					bp.setBackground(mPrefs.getMainBGColor());
					rp.setBackground(mPrefs.getMainBGColor());
					bp.setLayout(new BoxLayout(bp,BoxLayout.Y_AXIS));
					bp.add(l1);
					bp.add(l2);
					bp.add(Box.createRigidArea(new Dimension(0,10)));
					bp.add(rp);
					bp.add(Box.createRigidArea(new Dimension(0,10)));
					bp.add(mOkBtn);
					getContentPane().add(bp);
					pack();
					setSize(new Dimension(260,230));
					setLocationRelativeTo(null);			
					
					mOkBtn.addActionListener(this);
				}
				
				public void dispose()
				{
					super.dispose();
					System.out.println("VarDialog.dispose");
					mOkBtn.removeActionListener(this);
					mRadioButtons[0].removeActionListener(this);
					mRadioButtons[1].removeActionListener(this);
					mRadioButtons[2].removeActionListener(this);
				}
				
				public void actionPerformed(ActionEvent pEvt)
				{
					if(pEvt.getActionCommand().equals("forrige"))
					{
						mTempValg=0;
					}
					else if(pEvt.getActionCommand().equals("ny"))
					{
						mTempValg=1;
					}
					else if(pEvt.getActionCommand().equals("nada"))
					{
						mTempValg=2;
					}
					System.out.println("ac:"+pEvt.getActionCommand()+",mTempValg:"+mTempValg);
					if(pEvt.getActionCommand().equals(mPrefs.tr("Editor_vardia_btn_txt")))
					{
						/*
							Setter den currente verdien og dropper dialogen.
						*/
						mValg=mTempValg;
						dispose();
					}
				}
			}
		}
	}
	
	/**
	 * Draws the sound, a seconds ruler and the selection and play markers, and turns mouse presses
	 * and drags into a selection measured in seconds. It observes the selection marker, the sound,
	 * the sound's play marker and each curve, and it repaints on any update except progress
	 * values.
	 */
	public class KurveArea extends JPanel implements Observer
	{
		private LydGUI 	   mLydGUI 		  = null;	// Lyden i området
		private Markor     mMarkor 		  = null;   // Markøren for utvalget
		private MarkorGUI  mMarkorGUI   	  = null;	// Tegner utvalgsmarkøren
		private MarkorGUI  mSpilleMarkorGUI   = null;	// Spillemarkor.
		/**
		 * Pixels per second. It is recomputed on every paint as width divided by duration, so 800
		 * pixels for 4 seconds gives 200.
		 */
		private double 	   mScale  = 1.0;            // Piksler per sekund
		private Stroke	   mStroke = new BasicStroke(1.0f); // Linjaltykkelse
		private MouseInputAdapter 
			               mMouseHandler = null;     // Museadapter
		
		protected double getScale() {return mScale;}
		protected Lyd getLyd() {return (mLydGUI!=null)?mLydGUI.getLyd():null;}
		protected double getFraVerdi() {return mMarkor.getFraVerdi();}
	    protected double getTilVerdi() {return mMarkor.getTilVerdi();}
	    
		/**
		 * The LydGUI is created while the panel still has zero size; paintComponent sets its real
		 * width and height before each draw. The sound receives the shared mUndoSupport. The
		 * initial marker width uses mScale 1.0 until the first paint rescales everything.
		 */
		KurveArea(Lyd pLyd)
		{
			mLydGUI=new LydGUI(pLyd,
						   0,
						   0,
						   getWidth(),
						   getHeight(),
						   true,
						   mVisKurver);
			mLydGUI.setVisNavn(false);
			mLydGUI.setVisRamme(false);
			
			mMarkor = new Markor();
			
			mMarkor.addObserver(this);
			
			if(pLyd!=null)
			{
				pLyd.setUndoSupport(mUndoSupport);
				pLyd.addObserver(this);
				pLyd.getSpilleMarkor().addObserver(this);
			}
			
			// The initial width is the duration times the starting scale of 1.0, or 1 pixel when
			// there is no sound.
			int w=(pLyd!=null)?(int)(pLyd.getVarighet()*mScale):1;
			int h=getHeight();
			
			mMarkorGUI = new MarkorGUI(mMarkor,0,0,w,h);
			
			if(pLyd!=null)
			{
			   mSpilleMarkorGUI = new MarkorGUI(pLyd.getSpilleMarkor(),0,0,w,h);
			   mSpilleMarkorGUI.setColor(mPrefs.getSpilleMarkorColor());
			}
			
			// mPos, a field of Editor, is created here, so KurveArea has to exist before any
			// VarPanel paints.
			mPos = new Point2D.Double(-1.0,-1.0);
			
			setScale(mScale);

			mLydGUI.setBackground(Utils.mDarkestGrey);
			setBackground(mPrefs.getMainBGColor());
			mMouseHandler=new MouseHandler();
			addMouseListener(mMouseHandler);
			addMouseMotionListener(mMouseHandler);
			validate();
		}
		
		/**
		 * Clears all observers of the sound, its play marker, each curve and the selection marker,
		 * then calls the sound's cleanup and detaches it. Afterwards getLyd, both here and in
		 * Editor, returns null, which the handlers that check for null treat as having no sound.
		 */
		public void removeNotify()
		{
			super.removeNotify();
			System.out.println("KurveArea.removeNotify");
			/*
				Fjerner observere
			*/
			if(getLyd()!=null)
			{
				getLyd().deleteObservers();
				if(getLyd().getSpilleMarkor()!=null)
				{
					getLyd().getSpilleMarkor().deleteObservers();
				}
				for(int i=0;i<getLyd().getKurveListe().size();i++)
				{
					Kurve k=(Kurve)getLyd().getKurveListe().get(i);
					k.deleteObservers();
				}
			}
			if(mMarkor!=null)mMarkor.deleteObservers();
			/*
				Mouse-adapter
			*/
			removeMouseListener(mMouseHandler);
			removeMouseMotionListener(mMouseHandler);
			
			if(mLydGUI.getLyd()!=null)
			{
				mLydGUI.getLyd().cleanup();
			}
			mLydGUI.setLyd(null);
			mLydGUI=null;
		}
			
		/**
		 * Ignores progress values (Double arguments), so the area is not redrawn for each progress
		 * report. Other updates refresh the play and pause icons and repaint.
		 */
		public void update(Observable pObservable,Object pArg)
		{
			/*
				Hvis double ikke repaint()
			*/
			if(pArg!=null)
			{
			   if(pArg.getClass().getName().equals("java.lang.Double"))
			   {
			        return;
			   }
			}
			
			mPlayCtrlPanel.updateGUI();
			
			repaint();
		}
		
		/**
		 * Rescales before drawing so the whole sound fits the current width. The markers are given
		 * the current height, and the ruler and markers are drawn over the sound.
		 */
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			
			mMarkorGUI.setH(getHeight());
			if(mSpilleMarkorGUI!=null)mSpilleMarkorGUI.setH(getHeight());
			if(getLyd()!=null)setScale((double)getWidth()/getLyd().getVarighet());
			mLydGUI.setW(getWidth());
			mLydGUI.setH(getHeight());
			
			mLydGUI.paint((Graphics2D)g,true,false,false);
			paintLinjal((Graphics2D)g);
			paintMarkor((Graphics2D)g);
		}
		
		/**
		 * Draws a numbered tick for each whole second at x = s * mScale. A tick is skipped, label
		 * and line together, when its label would start within 4 pixels of the previous label's
		 * estimated end, at 8 pixels per character. Example at 5 pixels per second: label 0 sits
		 * at offset 1 and ends at 9, so the ticks at offsets 3, 8 and 13 are skipped, and label 4
		 * at x 20 (offset 18) is drawn.
		 */
		private void paintLinjal(Graphics2D g)
		{
		    g.setStroke(mStroke);
		    g.setPaint(Color.white);
		    g.setFont(mFontPlain9);
			
			/*
				Tegner et merke med tall for hvert sekund
			*/
			int s=0;
			int prevXUnitRx=-100000;
			int xWidthSecondsLabel=8;
			for(int x=0;getLyd()!=null && x<(int)(getLyd().getVarighet()*mScale+1.0);x=(int)(s*mScale))
			{
				int offs=(x==0)?1:x-2;
				
				if(offs>prevXUnitRx+4)
				{
					String l=""+s;
					int xUnitRx=offs+l.length()*xWidthSecondsLabel;
				    g.drawString(l,offs,mMarkorGUI.getSelSize()-3);
				    prevXUnitRx=xUnitRx;
				    g.draw( new Line2D.Double( x,(3*(mMarkorGUI.getSelSize()/4)+5),x,mMarkorGUI.getSelSize()-2));
				}
				s++;
			}
		}
		
		/**
		 * The selection marker is always drawn. The play marker is drawn only while the sound
		 * plays or is paused.
		 */
		private void paintMarkor(Graphics2D g)
		{
			mMarkorGUI.paint(g);
			if(mSpilleMarkorGUI!=null && getLyd()!=null && (getLyd().isPlaying()||getLyd().isPaused()))
			{
			   mSpilleMarkorGUI.paint(g);
			}
		}
		
		private void leggTilKurve(Kurve pKurve)
		{
			if(pKurve!=null)pKurve.addObserver(this);
		}
		
		/**
		 * Passes the same scale to the sound view and to both markers, so drawn positions and
		 * mouse positions use one conversion.
		 */
		private void setScale(double pScale)
		{
			mScale = pScale;
			if(mLydGUI!=null)mLydGUI.setScale(mScale);
			if(mMarkorGUI!=null)mMarkorGUI.setScale(mScale);
			if(mSpilleMarkorGUI!=null)mSpilleMarkorGUI.setScale(mScale);
		}
		
		/**
		 * Moves this area's observer registration from the old sound and play marker to the new
		 * ones before handing the sound to LydGUI.
		 */
		private void setLyd(Lyd pLyd)
		{
			if(getLyd()!=null)
			{
				getLyd().deleteObserver(this);
				getLyd().getSpilleMarkor().deleteObserver(this);
			}
			if(pLyd!=null)
			{
			    pLyd.addObserver(this);
			    pLyd.getSpilleMarkor().addObserver(this);
		    }
		    mLydGUI.setLyd(pLyd);
		}
		
		private void velgAlt()
		{
			// Selects from 0 to the full duration. Ctrl-A reaches this method.
			mMarkor.setFraVerdi(0);
			mMarkor.setTilVerdi(getLyd().getVarighet());
			repaint();
		}
		
		private class MouseHandler extends MouseInputAdapter
		{
			private double 	mLastX = 0.0;  			// Forrige x-posisjon
			private boolean mFra   = false; 		// Flagg for startverdi
			private boolean mTil   = false;			// Flagg for sluttverdi
			private boolean mKurvePressed = false; 	// Flagg for kurve valgt
			
			/**
			 * A press goes to LydGUI first, and the selection changes only when LydGUI does not
			 * take it. A left press inside the sound moves the start marker if it is within 5
			 * pixels of it, otherwise the end marker if within 5 pixels, and otherwise collapses
			 * both markers to the press point. Example at 200 pixels per second with the start at
			 * 1.0 s: a press at x 203 sets the start to 1.015 s. When both markers are at the same
			 * spot, the start wins.
			 */
			public void mousePressed(MouseEvent pEvt)
			{	
				KurveArea.this.requestFocus();
					
				boolean mShift=pEvt.isShiftDown();
				
				mKurvePressed=KurveArea.this.mLydGUI.sjekkMousePress(pEvt,mShift);

			    if(mKurvePressed==false)
				{
				    double x=(double)pEvt.getX();
				
				    if(SwingUtilities.isLeftMouseButton(pEvt) && 
				   	   KurveArea.this.mLydGUI.getLyd()!=null   && 
				   	   x/mScale>=0 && 
				   	   x/mScale<KurveArea.this.mLydGUI.getLyd().getVarighet())
				   {
					   /*
					   	Hvis musa er på start: Endrer fraverdien!
					   */
					   int startx=(int)(KurveArea.this.mMarkor.getFraVerdi()*mScale);
					   int endx  =(int)(KurveArea.this.mMarkor.getTilVerdi()*mScale);
					 
					   if(x>startx-5 && x<startx+5)
					   {		  
					      KurveArea.this.mMarkor.setFraVerdi(x/mScale);
					      mFra=true;
					      mTil=false;
					   }
					   /*
					   	  Hvis musa er på slutt: Endrer tilverdi!
					   */
					   else if(x>endx-5 && x<endx+5)
					   {
					 	  KurveArea.this.mMarkor.setTilVerdi(x/mScale);			  
					 	  mFra=false;
					 	  mTil=true;
					   }
					   /*
					   	  Hvis musa ikke er på noen av dem: nullstill!
					   */
					   else
					   {
					      KurveArea.this.mMarkor.setFraVerdi(x/mScale);
					      KurveArea.this.mMarkor.setTilVerdi(x/mScale);
					   }
				   }
				   mLastX = x;
			   }
			}
				
			/**
			 * Drags the marker chosen at press time. Crossing past the start while holding the end
			 * collapses the end onto the start and switches to moving the start; crossing the end
			 * while holding the start does the reverse. Between the markers, a move to the right
			 * pulls the start to the pointer and a move to the left pulls the end. Both values are
			 * then clamped to 0 through the duration, so a drag beyond the edge stops at the ends
			 * of the sound.
			 */
			public void mouseDragged(MouseEvent pEvt)
			{
			   double x=pEvt.getX();

			   if(KurveArea.this.mLydGUI.getLyd()!=null)
			   {
				   if(!KurveArea.this.mLydGUI.sjekkMouseDrag(pEvt) || x<0 || x> KurveArea.this.mLydGUI.getLyd().getVarighet()*mScale)
			       {
				      if(mKurvePressed==false)
				      {
					    if(SwingUtilities.isLeftMouseButton(pEvt))
					    {
						   double d=x-mLastX;
						   /*
							  Musa til venstre for startmarkøren
						   */
					       if(x<KurveArea.this.mMarkor.getFraVerdi()*mScale+1.0)
					       {
							   /*
							     Hvis drar i tilverdi
							   */
							   if(mTil==true)
							   {
								   KurveArea.this.mMarkor.setTilVerdi(KurveArea.this.mMarkor.getFraVerdi());
							   }
							   mFra=true;
							   mTil=false;
							   KurveArea.this.mMarkor.setFraVerdi(x/mScale);
					       }
					       /*
						      Musa til høyre for sluttmarkøren
						   */
					       else if(x>KurveArea.this.mMarkor.getTilVerdi()*mScale-1.)
					       {
							   /*
							     Hvis drar i fraverdi
							   */
							   if(mFra==true)
							   {
								   KurveArea.this.mMarkor.setFraVerdi(KurveArea.this.mMarkor.getTilVerdi());
							   }
							   mFra=false;
							   mTil=true;
							   KurveArea.this.mMarkor.setTilVerdi(x/mScale);
					       }
						   /*
							  Markerer dynamisk
						   */
					       // Dra til høyre
					       else if(d>0)
					       {
					          KurveArea.this.mMarkor.setFraVerdi(x/mScale);
					       }
					       // Dra til venstre
					       else if(d<0)
					       {
					          KurveArea.this.mMarkor.setTilVerdi(x/mScale);
					       }

					       if(KurveArea.this.mMarkor.getTilVerdi()>KurveArea.this.mLydGUI.getLyd().getVarighet())
					       {
					          KurveArea.this.mMarkor.setTilVerdi(KurveArea.this.mLydGUI.getLyd().getVarighet());
					       }
					       if(KurveArea.this.mMarkor.getFraVerdi()>KurveArea.this.mLydGUI.getLyd().getVarighet())
					       {
					          KurveArea.this.mMarkor.setFraVerdi(KurveArea.this.mLydGUI.getLyd().getVarighet());
					       }
						   if(KurveArea.this.mMarkor.getTilVerdi()<0)
					       {
					          KurveArea.this.mMarkor.setTilVerdi(0);
					       }
					       if(KurveArea.this.mMarkor.getFraVerdi()<0)
					       {
					          KurveArea.this.mMarkor.setFraVerdi(0);
					       }
					    }
					    /*
					        Oppdaterer
					    */
					    mLastX = x;
					  }
				  }
				}
			}
				
			/**
			 * Ends any curve drag, so the next press decides afresh.
			 */
			public void mouseReleased(MouseEvent pEvt)
			{
			    KurveArea.this.mLydGUI.sjekkMouseRelease(pEvt);
			    mKurvePressed=false;
			}
			
			/**
			 * Repaints only when LydGUI reports that the move changed something.
			 */
			public void mouseMoved(MouseEvent pEvt)
			{
				if(KurveArea.this.mLydGUI.sjekkMouseMoved(pEvt)==true)
				{
			       KurveArea.this.repaint();
				}
		     }
		}
	}
	
	/*
		Kurvekontroll. Tilkobler hendelser til hver kurve.
	*/
	private class KurveCtrl extends JPanel
	{
		/**
		 * Holds one VarPanel per curve, in the sound's curve order. The "all" panel is kept
		 * separately in mVPAlle.
		 */
		private LinkedList 		mVarPanelListe = null;	// Liste med VarPanel
		private boolean 	    mVisAlleKurver=true;	// Kurve aktiv/ikke aktiv
		private VarPanel        mVPAlle = new VarPanel(null); // Panel for alle kurver

		/**
		 * With curves shown, the "all" check box comes first, then 15 pixels of space, then one
		 * row per curve. With curves hidden the panel stays empty.
		 */
		KurveCtrl()
		{
		    mVarPanelListe = new LinkedList();
			setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		    
			if(mVisKurver)
			{
				// Hvis kurver skal vises
			    mVPAlle.setAlignmentY(TOP_ALIGNMENT);
			    mVPAlle.setAlignmentX(LEFT_ALIGNMENT);
			    add(mVPAlle);
			    add(Box.createRigidArea(new Dimension(0,15)));
			    LinkedList kurveListe=null;
			    if(getLyd()!=null)
			    {
			    	kurveListe = getLyd().getKurveListe();
			    }
			    for(int i=0;kurveListe!=null && i<kurveListe.size();i++)
			    {		
				    Kurve k=(Kurve)kurveListe.get(i);
				    VarPanel vp = new VarPanel(k);
				    vp.setAlignmentY(TOP_ALIGNMENT);
			    	vp.setAlignmentX(LEFT_ALIGNMENT);
			        add(vp);
			        mVarPanelListe.add(vp);
				}
			}
 
			setBackground(mPrefs.getMainBGColor());
			validate();
		}
	
		/*
			Setter museposisjonen
		*/
		private void setPos(Point2D.Double pPos)
		{
			// Copies into the shared mPos object rather than replacing it, so every VarPanel sees
			// the new coordinates on its next paint.
			mPos.x=pPos.x;
			mPos.y=pPos.y;
		}
	
		private class VarPanel extends JPanel
		{
			private Kurve mKurve	= null;		// Kurven, null for alle
			private JCheckBox mCheck= null;		// Merker kurve for vising
			private JLabel mLabel = null;		// Navn på kurve
			private CheckHandler 
				mCheckHandler= null;			// Check i |X| valgt eller ikke
			
			/**
			 * A null curve makes this the "all" row: its label is translated and its action
			 * command is show_all, which CheckHandler uses to tell the rows apart. Curve rows use
			 * the curve's colour behind the check box and the curve's name as the command.
			 */
			VarPanel(Kurve pKurve)
			{
				mKurve=pKurve;
				
				setBackground(mPrefs.getMainBGColor());
				mCheck = new JCheckBox("",true);
				if(mKurve!=null)
				{
					mLabel = new JLabel(mKurve.getNavn());
				}
				else
				{
					mLabel = new JLabel(mPrefs.tr("Editor_alle_kurver"));
				}
				mCheck.setPreferredSize(new Dimension(12,12));
				mCheck.setMaximumSize(new Dimension(12,12));
				if(mKurve!=null)
				{
					mCheck.setBackground(mKurve.getColor());
				}
				else
				{
					mCheck.setBackground(mPrefs.getMainBGColor());
				}
				mLabel.setBackground(mPrefs.getMainBGColor());
				mCheck.setAlignmentX(LEFT_ALIGNMENT);
				mLabel.setAlignmentX(LEFT_ALIGNMENT);

				setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
				add(Box.createRigidArea(new Dimension(5,0)));
				add(mCheck);
				add(Box.createRigidArea(new Dimension(5,0)));
				add(mLabel);
				setPreferredSize(new Dimension(120,30));
				setMaximumSize(new Dimension(120,30));
				if(mKurve!=null)
				{
					mCheck.setActionCommand(mKurve.getNavn());
				}
				else
				{
					mCheck.setActionCommand("show_all");
				}
				mCheckHandler = new CheckHandler();
				mCheck.addItemListener(mCheckHandler);
			}
			
			public void removeNotify()
			{
				super.removeNotify();
				mCheck.removeItemListener(mCheckHandler);
			}
	
			/**
			 * Draws mPos as (x,y) while its x is zero or more, and blank text otherwise.
			 */
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g);
			
				String p="";
			    Graphics2D g2=(Graphics2D)g;
			
			    if(mPos.x>=0.0)
				{
			        p="("+mPos.x+","+mPos.y+")";	
				}
				else
				{
			        p="               ";
				}
			
				g2.drawString(p,15,getHeight()-30);
			}
	
			private class CheckHandler implements ItemListener
			{
			    /**
			     * The "all" row flips the shared mVisAlleKurver and applies it to every curve's
			     * check box and selection. A curve row flips only its own curve's selection, found
			     * through the check box's parent VarPanel. Afterwards, the container two levels
			     * up, which holds both this control and the curve area, is repainted.
			     */
			    public void itemStateChanged(ItemEvent pEvent)
				{
	    			JCheckBox jc = (JCheckBox)pEvent.getItemSelectable();
	
	    			System.out.println("command:"+jc.getActionCommand());
	
	    			if(jc.getActionCommand()=="show_all")
					{
	        		    mVisAlleKurver=(!mVisAlleKurver);
	        
	        			for(int i = 0; i < mVarPanelListe.size(); i++)
	        			{
	            		    VarPanel p=(VarPanel)mVarPanelListe.get(i);
	            		    p.mCheck.setSelected(mVisAlleKurver);
	                        p.mKurve.setSelected(mVisAlleKurver);
	        			}
        			}
        			else
        			{
            		    VarPanel src=(VarPanel)jc.getParent();
            		    Kurve kurve = src.mKurve;
            		    kurve.setSelected(!kurve.isSelected());
        			}
        			VarPanel.this.getParent().getParent().repaint();
    			}
			}
		}
	}
}
