/*
 * Builds a modal settings dialog that shows the current MTD stereo or mono choice, the advanced
 * mode switch and the language choice from a Prefs object. The constructor reads Prefs once to
 * preselect the controls. The OK and Cancel buttons both end in closeDialog, which writes the
 * choices back to Prefs only for OK and then disposes the window. Prefs is the shared state: it
 * supplies labels through tr, colours and the owner window, and it receives the new values.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 Dialog vindu for innstillinger.
 Inneholder MTD stereo/mono valg, advanced mode og spraakvalg.
 Nye verdier settes i Prefs naar dialogen lukkes med OK.
*/

class Innstillinger extends JDialog{

   /**
    * Kept so closeDialog can write the user's choices back into the same Prefs the dialog was
    * built from.
    */
   Prefs mPrefs = null;


   /**
    * Exactly one of these two is selected at construction, because they share one ButtonGroup and
    * the constructor selects one of them.
    */
   JRadioButton mMTDStereoBtn = null;
   JRadioButton mMTDMonoBtn = null;

   /**
    * Each button stands for a language index stored in Prefs: Lok 0, Eng 1, Nor 2, Dan 3, Sve 4,
    * Fra 5, Por 6, Ita 7.
    */
   JRadioButton mLokBtn = null;
   JRadioButton mEngBtn = null;
   JRadioButton mNorBtn = null;
   JRadioButton mDanBtn = null;
   JRadioButton mSveBtn = null;
   JRadioButton mFraBtn = null;
   JRadioButton mPorBtn = null;
   JRadioButton mItaBtn = null;

   /**
    * Starts in the state Prefs reports for advanced mode and is read again in closeDialog.
    */
   JToggleButton adv_button = null;

   /** Konstruerer en ny modal innstillingsdialog.
     @param pref innstillingene som vises og oppdateres
   */
   Innstillinger(Prefs pref){

      // The owner is the frame holding the component returned by getDSP2(), and the final true
      // makes the dialog modal, so it blocks input to that frame while open.
      super(JOptionPane.getFrameForComponent(pref.getDSP2()),
	    pref.tr("DSP2_innst_title"), true);

      mPrefs = pref;

      /* MTD panelet med RadioButtons*/

      JPanel top = new JPanel();

      top.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(mPrefs.tr("DSP2_innst_mtd_title")),
      BorderFactory.createEmptyBorder(5,5,5,5)));

      JPanel radiopanel = new JPanel();

      mMTDStereoBtn = new JRadioButton(mPrefs.tr("DSP2_innst_stereo_text"));
      mMTDMonoBtn = new JRadioButton(mPrefs.tr("DSP2_innst_mono_text"));

      ButtonGroup mtdgroup = new ButtonGroup();
      mtdgroup.add(mMTDStereoBtn);
      mtdgroup.add(mMTDMonoBtn);

      radiopanel.add(mMTDStereoBtn);
      radiopanel.add(mMTDMonoBtn);

      if(mPrefs.getMTDStereo() == true){
         mMTDStereoBtn.setSelected(true);
      }else{
         mMTDMonoBtn.setSelected(true);
      }

      top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
      top.add(radiopanel);


      /* Language panelet med RadioButtons*/

      JPanel language = new JPanel();

      language.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(
      mPrefs.tr("DSP2_innst_lang_title")),
                        BorderFactory.createEmptyBorder(5,5,5,5)));


      mLokBtn = new JRadioButton(mPrefs.tr("DSP2_innst_lang_lok_text"));
      mEngBtn = new JRadioButton(mPrefs.tr("DSP2_innst_lang_eng_text"));
      mNorBtn = new JRadioButton(mPrefs.tr("DSP2_innst_lang_nor_text"));

      mDanBtn = new JRadioButton(mPrefs.tr("DSP2_innst_lang_dan_text"));
      mSveBtn = new JRadioButton(mPrefs.tr("DSP2_innst_lang_sve_text"));
      mFraBtn = new JRadioButton(mPrefs.tr("DSP2_innst_lang_fra_text"));
      mPorBtn = new JRadioButton(mPrefs.tr("DSP2_innst_lang_por_text"));
      mItaBtn = new JRadioButton(mPrefs.tr("DSP2_innst_lang_ita_text"));

      ButtonGroup langgroup = new ButtonGroup();

      JLabel langmsg1 = new JLabel(mPrefs.tr("DSP2_innst_lang_msg1"));
      JLabel langmsg2 = new JLabel(mPrefs.tr("DSP2_innst_lang_msg2"));

      langmsg1.setFont(new MyFont(null, Font.PLAIN, 10));
      langmsg2.setFont(new MyFont(null, Font.PLAIN, 10));
      langmsg1.setHorizontalAlignment(langmsg1.LEFT);
      langmsg2.setHorizontalAlignment(langmsg2.LEFT);

      // Adding the buttons to the group makes them exclusive. The on-screen order comes from the
      // language.add calls below, not from this order.
      langgroup.add(mLokBtn);
      langgroup.add(mNorBtn);
      langgroup.add(mEngBtn);
      langgroup.add(mDanBtn);
      langgroup.add(mSveBtn);
      langgroup.add(mFraBtn);
      langgroup.add(mPorBtn);
      langgroup.add(mItaBtn);

      language.add(mLokBtn);
      language.add(mNorBtn);
      language.add(mDanBtn);
      language.add(mSveBtn);
      language.add(mEngBtn);
      language.add(mFraBtn);
      language.add(mPorBtn);
      language.add(mItaBtn);

      language.add(langmsg1);
      language.add(langmsg2);

      // Maps the stored index to its button. If the index is outside 0 to 7, no language button is
      // selected, and OK then leaves the language unchanged.
      if(mPrefs.getLanguage() == 0){
        mLokBtn.setSelected(true);
      }else if(mPrefs.getLanguage() == 1){
        mEngBtn.setSelected(true);
      }else if(mPrefs.getLanguage() == 2){
        mNorBtn.setSelected(true);
      }
      // This starts a second chain, but the index values are disjoint, so at most one button is
      // selected across both chains.
      if(mPrefs.getLanguage() == 3){
        mDanBtn.setSelected(true);
      }else if(mPrefs.getLanguage() == 4){
        mSveBtn.setSelected(true);
      }else if(mPrefs.getLanguage() == 5){
        mFraBtn.setSelected(true);
      }else if(mPrefs.getLanguage() == 6){
        mPorBtn.setSelected(true);
      }else if(mPrefs.getLanguage() == 7){
        mItaBtn.setSelected(true);
      }

      /* Advanced mode button */

      JPanel adv_top = new JPanel();

      adv_top.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder("Advanced mode"),
                        BorderFactory.createEmptyBorder(5,5,5,5)));

      JPanel adv_button_panel = new JPanel();
      // Starts pressed when Prefs already has advanced mode on, so OK then calls
      // enableAdvancedMode again.
      adv_button = new JToggleButton("On",mPrefs.getAdvancedMode());

      // hvis DSP allerede er i advanced mode staar knappen paa
      // og kan ikke slaas av
      if (mPrefs.getAdvancedMode() == true)
         adv_button.setEnabled(false);

      adv_button_panel.add(adv_button);
      adv_top.setLayout(new BoxLayout(adv_top,BoxLayout.Y_AXIS));
      adv_top.add(adv_button_panel);

      /* OK-Cancel panle */

      JPanel bottom = new JPanel();

      JButton okBtn = new JButton(mPrefs.tr("DSP2_innst_ok_text"));
      JButton cancelBtn = new JButton(mPrefs.tr("DSP2_innst_cancel_text"));

      bottom.add(okBtn);
      bottom.add(cancelBtn);

      // Both buttons route through closeDialog. Only OK passes true, so Cancel discards every
      // change made in the dialog.
      okBtn.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            closeDialog(true);
         }
      });

      cancelBtn.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            closeDialog(false);
         }
      });

      // Stacks the panels from top to bottom: MTD, advanced mode, language, a 10 pixel gap, then
      // the buttons.
      getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
      getContentPane().add(top);
      getContentPane().add(adv_top);
      getContentPane().add(language);
      getContentPane().add(Box.createRigidArea(new Dimension(0, 10)));
      getContentPane().add(bottom);

      getContentPane().setBackground(mPrefs.getMainBGColor());

      top.setBackground(mPrefs.getMainBGColor());
      radiopanel.setBackground(mPrefs.getMainBGColor());
      adv_button_panel.setBackground(mPrefs.getMainBGColor());
      language.setBackground(mPrefs.getMainBGColor());
      bottom.setBackground(mPrefs.getMainBGColor());

      // Binds Enter press and release to the button's own pressed and released actions, so Enter
      // activates whichever of OK or Cancel has focus.
      InputMap inputmap = okBtn.getInputMap();
      if(inputmap != null){
         // enter
         inputmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "pressed");
         inputmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "released");
      }
      InputMap inputmap2 = cancelBtn.getInputMap();
      if(inputmap2 != null){
         // enter
         inputmap2.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "pressed");
         inputmap2.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "released");
      }

      // pack lays out the components first. The fixed size set right after it then replaces the
      // packed size.
      pack();

      this.setSize(new Dimension(MyFont.getScaledSize(380),
                                 MyFont.getScaledSize(420)));

      // With a null argument the dialog is centred on the screen rather than over its owner.
      setLocationRelativeTo(null);
   }


   /**
     closeDialog sjekker hvilke knapper som er valgt
     og lagrer innstillingene, saa lukkes dialogen.
     @param setSettings Variabel som avgjorer om vi setter nye settinger eller ikke.
   */
   public void closeDialog(boolean setSettings){

	// For Cancel, or with no Prefs, nothing is written and control goes straight to dispose.
	if(mPrefs != null && setSettings == true){


            // Mono is tested first. If neither button were selected, the stereo setting would stay
            // as it was.
            if(mMTDMonoBtn.isSelected() == true){
              mPrefs.setMTDStereo(false);
            }else if(mMTDStereoBtn.isSelected() == true){
              mPrefs.setMTDStereo(true);
            }

            // Advanced mode can only be switched on here. An unpressed button does not turn it
            // off.
            if (adv_button.isSelected() == true)
               MikserGUI.uberThis.enableAdvancedMode();

            // The inverse of the constructor mapping, for example Fra selected gives
            // setLanguage(5). If no language button is selected, no setter runs.
            if(mLokBtn.isSelected() == true){
              mPrefs.setLanguage(0);
            }else if(mEngBtn.isSelected() == true){
              mPrefs.setLanguage(1);
            }else if(mNorBtn.isSelected() == true){
              mPrefs.setLanguage(2);
            }
            if(mDanBtn.isSelected() == true){
              mPrefs.setLanguage(3);
            }else if(mSveBtn.isSelected() == true){
              mPrefs.setLanguage(4);
            }else if(mFraBtn.isSelected() == true){
              mPrefs.setLanguage(5);
            }else if(mPorBtn.isSelected() == true){
              mPrefs.setLanguage(6);
            }else if(mItaBtn.isSelected() == true){
              mPrefs.setLanguage(7);
            }

	    // Runs after every OK, even when the language did not change, so the main window can
	    // refresh its language.
	    mPrefs.getDSP2().updateLanguage();

        }

      // Reached for both OK and Cancel, so the dialog's window resources are always released.
      dispose();
   }
} /* end class */
