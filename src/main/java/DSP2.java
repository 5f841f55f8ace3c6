/*
 * Builds the main window, whose menus are made empty and then labelled from translation keys kept
 * in each item's action command, and sends each menu choice to the mixer, to a file dialog or to
 * the sound editor. Choosing an algorithm builds a new sound by reflection, either a generator
 * with no input or a processor fed by the selected sound, and puts the editor's result into a
 * track once the user saves. The frame observes the mixer GUI and reacts to "edit_lyd" and
 * "update_menus". A language change reloads the bundles and then relabels the menus, the sounds
 * already in the tracks and the mixer GUI.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;

/**
 * Hovedvinduet: mikseren med sine spor og menyene Fil, Rediger, Lyd og Hjelp.
 * Aapner editoren for nye, prosesserte og redigerte lyder og legger dem i sporene.
 */
public class DSP2 extends JFrame implements Observer, ActionListener
{
	// Lyd-menyen: navnenoekkel og klasse; de tre foerste er generatorer (type 0)
	private static final String[][] ALGORITMER = {
		{"Lyd_additiv_navn", "LydAdditiv"}, {"Lyd_fm_navn", "LydFM"}, {"Lyd_buzz_navn", "LydBuzz"},
		{"Lyd_basis_navn", "LydBasis"}, {"Lyd_filter_navn", "LydFilter"}, {"Lyd_ekko_navn", "LydEkko"},
		{"Lyd_kor_navn", "LydKor"}, {"Lyd_harmoni_navn", "LydHarmoni"},
		{"Lyd_ringmod_navn", "LydRingmodulator"}, {"Lyd_romklang_navn", "LydRomklang"},
		{"Lyd_granulering_navn", "LydGranulering"}, {"Lyd_algkomp_navn", "LydAlgKomp"}};
	/**
	 * Entries of ALGORITMER below this index are generators built with no input sound; the
	 * constructor and actionPerformed both split the table at this index.
	 */
	private static final int ANT_GENERATORER = 3;

	private Prefs mPrefs = null;
	private MikserGUI mMikserGUI = null;
	private JFrame mHaandbok = null;
	/**
	 * Each entry's action command is its translation key, so settTekster can relabel every entry
	 * after a language change and actionPerformed can dispatch on the same key.
	 */
	private LinkedList mMenyListe = new LinkedList();		// Alle menyer og valg, noekkel i action command
	/**
	 * Edit, delete and every processing algorithm go here; oppdaterMenyer enables them only while
	 * getValgtLyd finds a sound.
	 */
	private LinkedList mValgtListe = new LinkedList();		// Valg som krever en valgt lyd
	private JMenuItem mUndoItem = null;
	private JMenuItem mRedoItem = null;

	public DSP2(Prefs prefs)
	{
		super(prefs.tr("DSP2_title"));
		mPrefs = prefs;
		mPrefs.setDSP2(this);

		JMenuBar bar = new JMenuBar();
		JMenu fil = lagMeny(bar, "DSP2_meny_fil");
		lagValg(fil, "DSP2_meny_fil_ny");
		lagValg(fil, "DSP2_meny_fil_aapne");
		lagValg(fil, "DSP2_meny_fil_lagre");
		lagValg(fil, "DSP2_meny_fil_lagresom");
		fil.addSeparator();
		lagValg(fil, "DSP2_meny_fil_importer");
		lagValg(fil, "DSP2_meny_fil_mtd");
		fil.addSeparator();
		lagValg(fil, "DSP2_meny_fil_innst");
		fil.addSeparator();
		lagValg(fil, "DSP2_meny_fil_avslutt");

		JMenu rediger = lagMeny(bar, "DSP2_meny_rediger");
		// Undo and redo are kept apart so oppdaterMenyer can toggle them against the mixer's undo
		// flags and settTekster can give them tooltips.
		mUndoItem = lagValg(rediger, "DSP2_meny_rediger_undo");
		mRedoItem = lagValg(rediger, "DSP2_meny_rediger_redo");
		rediger.addSeparator();
		mValgtListe.add(lagValg(rediger, "DSP2_meny_rediger_rediger_lyd"));
		mValgtListe.add(lagValg(rediger, "DSP2_meny_rediger_slett"));

		JMenu lyd = lagMeny(bar, "DSP2_meny_lyd");
		for (int i = 0; i < ALGORITMER.length; i++)
		{
			// Puts a separator between the generators and the processors; from this index on,
			// items also join mValgtListe.
			if (i == ANT_GENERATORER) lyd.addSeparator();
			JMenuItem item = lagValg(lyd, ALGORITMER[i][0]);
			if (i >= ANT_GENERATORER) mValgtListe.add(item);
		}

		JMenu hjelp = lagMeny(bar, "DSP2_meny_hjelp");
		lagValg(hjelp, "DSP2_meny_hjelp_haandbok");
		setJMenuBar(bar);
		// Runs only after every menu and item exists, because it walks mMenyListe to set all the
		// texts.
		settTekster();

		mMikserGUI = new MikserGUI(null, prefs);
		// This window is told through the GUI's observable when a sound should be edited or the
		// menus refreshed; see update.
		mMikserGUI.getObservable().addObserver(this);
		getContentPane().add(mMikserGUI);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(new Dimension(1000, 700));
		setLocationRelativeTo(null);
		// Must come after the mixer GUI is built, since it asks getMikser for the selection and
		// undo state.
		oppdaterMenyer();
	}

	private JMenu lagMeny(JMenuBar bar, String noekkel)
	{
		JMenu meny = new JMenu();
		meny.setActionCommand(noekkel);
		mMenyListe.add(meny);
		bar.add(meny);
		return meny;
	}

	private JMenuItem lagValg(JMenu meny, String noekkel)
	{
		JMenuItem item = new JMenuItem();
		item.setActionCommand(noekkel);
		item.addActionListener(this);
		mMenyListe.add(item);
		meny.add(item);
		return item;
	}

	// Setter menytekstene fra noeklene i gjeldende spraak
	private void settTekster()
	{
		setTitle(mPrefs.tr("DSP2_title"));
		for (int i = 0; i < mMenyListe.size(); i++)
		{
			JMenuItem item = (JMenuItem) mMenyListe.get(i);
			item.setText(mPrefs.tr(item.getActionCommand()));
		}
		mUndoItem.setToolTipText(mPrefs.tr("DSP2_meny_rediger_undoh"));
		mRedoItem.setToolTipText(mPrefs.tr("DSP2_meny_rediger_redoh"));
	}

	public static void main(String[] args)
	{
		Prefs prefs = new Prefs();
		prefs.setHelpURL(DSP2.class.getResource("/haandbok.html").toString());
		settSpraak(prefs);
		// DasMixer's constructor stores itself in DasMixer.uberThis and starts the output thread;
		// Mikser's constructor reads that field, so the engine has to exist before the window
		// builds the mixer.
		new DasMixer();
		new SoundHolder();
		new DSP2(prefs).setVisible(true);
	}

	/**
	 * Laster bundlene for Prefs.getLanguage(): 0 lokalt, 1 engelsk, 2 norsk, 3 dansk, 4 svensk,
	 * 5 fransk, 6 portugisisk, 7 italiensk. Engelsk er basis-bundlen, uansett maskinens locale.
	 */
	public static void settSpraak(Prefs prefs)
	{
		// Indexed by Prefs.getLanguage(); index 0 follows the machine's default locale and index
		// 1, Locale.ROOT, gives the base bundle.
		Locale[] spraak = {Locale.getDefault(), Locale.ROOT, new Locale("no"), new Locale("da"),
			new Locale("sv"), new Locale("fr"), new Locale("pt"), new Locale("it")};
		// With no fallback locale, a language that has no properties file of its own resolves to
		// the base bundle rather than to the bundle for the machine's locale.
		ResourceBundle.Control ctrl =
			ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
		System.out.println("DSP2.settSpraak:" + prefs.getLanguage());
		// Language 3 asks for the "da" locale, so DSP2_da.properties is used if it exists, else
		// the base bundle.
		prefs.setTranslate(ResourceBundle.getBundle("DSP2", spraak[prefs.getLanguage()], ctrl));
		prefs.setTranslateEnglish(ResourceBundle.getBundle("DSP2", Locale.ROOT, ctrl));
	}

	public void updateLanguage()
	{
		// The bundles are reloaded first so that every later tr call in this method returns texts
		// in the new language.
		settSpraak(mPrefs);
		settTekster();
		oversettLyder();
		mMikserGUI.updateLanguage();
	}

	/**
	 * Algoritmene slaar opp kurvene og parametrene paa navn i gjeldende spraak: lydene i sporene
	 * faar navnene en ny lyd av samme klasse gir dem, etter plass.
	 */
	private void oversettLyder()
	{
		LinkedList lyder = alleLyder();
		for (int j = 0; j < lyder.size(); j++)
		{
			Lyd lyd = (Lyd) lyder.get(j);
			// A throwaway instance of the same class with no input supplies the names in the new
			// language; curves and parameters are matched by position, so both sounds must list
			// them in the same order and count.
			Lyd ny = lagLyd(lyd.getClass().getName(), null);
			lyd.getAmpKurve().setNavn(ny.getAmpKurve().getNavn());
			lyd.getPanKurve().setNavn(ny.getPanKurve().getNavn());
			for (int k = 0; k < lyd.getKurveListe().size(); k++)
				((Kurve) lyd.getKurveListe().get(k)).setNavn(((Kurve) ny.getKurveListe().get(k)).getNavn());
			LinkedList par = lyd.getParameterListe();
			for (int k = 0; k < par.size(); k++)
			{
				Parameter p = (Parameter) par.get(k);
				String navn = ((Parameter) ny.getParameterListe().get(k)).getName();
				// Only the name changes: the new Parameter keeps the old value, min and max, and
				// takes the old one's place in the list.
				par.set(k, new Parameter(navn, p.getVal(), p.getMin(), p.getMax()));
			}
		}
	}

	/** Alle lydene i sporene. */
	private LinkedList alleLyder()
	{
		LinkedList lyder = new LinkedList();
		LinkedList sporListe = getMikser().getSporListe();
		for (int i = 0; i < sporListe.size(); i++)
		{
			LinkedList lydListe = ((Spor) sporListe.get(i)).getLydListe();
			// Tracks with no sound list are skipped.
			if (lydListe != null) lyder.addAll(lydListe);
		}
		return lyder;
	}

	/** Lyden med dette navnet i et av sporene, eller null. */
	Lyd finnLyd(String navn)
	{
		LinkedList lyder = alleLyder();
		for (int j = 0; j < lyder.size(); j++)
		{
			Lyd l = (Lyd) lyder.get(j);
			// Tracks are searched in order, so with duplicate names the first match is returned.
			if (l.getNavn().equals(navn)) return l;
		}
		return null;
	}

	/** Vindu med haandboka fra Prefs.getHelpURL(). */
	JFrame getHaandbok()
	{
		// Built on the first call and reused afterwards, so its title keeps the language that was
		// active then.
		if (mHaandbok == null)
		{
			mHaandbok = new JFrame(mPrefs.tr("DSP2_meny_hjelp_haandbok"));
			JEditorPane side = new JEditorPane();
			side.setEditable(false);
			try
			{
				side.setPage(mPrefs.getHelpURL());
			}
			catch (IOException ioe)
			{
				// On failure the warning is printed and the window is still returned, with an
				// empty page.
				Warning.print("Could not open the handbook", ioe);
			}
			mHaandbok.getContentPane().add(new JScrollPane(side));
			mHaandbok.setSize(new Dimension(600, 500));
			mHaandbok.setLocationRelativeTo(null);
		}
		return mHaandbok;
	}

	private Mikser getMikser()
	{
		return mMikserGUI.getMikser();
	}

	// Den valgte lyden: den siste i det aktive sporets aktive liste
	private Lyd getValgtLyd()
	{
		Spor spor = getMikser().getAktivSpor();
		// Null when no track is active or the active list is missing or empty; the menus then
		// disable every entry in mValgtListe.
		if (spor == null || spor.getAktivLydListe() == null || spor.getAktivLydListe().isEmpty()) return null;
		return (Lyd) spor.getAktivLydListe().getLast();
	}

	// Det aktive sporet, eller det foerste
	private Spor getMaalSpor()
	{
		Spor spor = getMikser().getAktivSpor();
		return (spor != null) ? spor : (Spor) getMikser().getSporListe().getFirst();
	}

	private void oppdaterMenyer()
	{
		boolean valgt = getValgtLyd() != null;
		for (int i = 0; i < mValgtListe.size(); i++)
		{
			((JMenuItem) mValgtListe.get(i)).setEnabled(valgt);
		}
		mUndoItem.setEnabled(getMikser().canUndo());
		mRedoItem.setEnabled(getMikser().canRedo());
	}

	public void update(Observable o, Object arg)
	{
		System.out.println("DSP2.update:" + arg);
		if ("edit_lyd".equals(arg))
		{
			Lyd gammel = getValgtLyd();
			// The replacement is a new sound of the same class that takes the selected sound as
			// its input; visEditor swaps it in for the old one only if the user saves.
			if (gammel != null) visEditor(lagLyd(gammel.getClass().getName(), gammel), gammel);
		}
		else if ("update_menus".equals(arg))
		{
			oppdaterMenyer();
		}
	}

	// Ny lyd av klassen med innLyd som inngang (null for en generator)
	private Lyd lagLyd(String klasse, Lyd innLyd)
	{
		try
		{
			// Every sound class needs a public (Lyd, String, Prefs) constructor; here the String
			// is null, while Mikser.hentLyd passes the saved id in that place.
			return (Lyd) Class.forName(klasse).getDeclaredConstructor(Lyd.class, String.class, Prefs.class)
				.newInstance(innLyd, null, mPrefs);
		}
		catch (ReflectiveOperationException e)
		{
			// Reflection failures become unchecked, so they are not caught by the IOException
			// handler in actionPerformed.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Viser editoren paa den nye lyden. Etter Lagre tar den den gamles plass i sporet (ett
	 * angre-steg), eller legges i det aktive sporet naar det ikke er noen gammel.
	 */
	private void visEditor(Lyd ny, Lyd gammel)
	{
		Spor spor = getMaalSpor();
		LydEditor editor = new LydEditor(ny, mPrefs);
		editor.setVisible(true);
		// isLagre is read as soon as setVisible returns.
		System.out.println("DSP2.visEditor, lagre:" + editor.isLagre());
		if (!editor.isLagre()) return;
		if (gammel == null)
		{
			spor.leggTilLyd(ny);
		}
		else
		{
			// Removal and insertion are grouped in the old sound's UndoSupport, which is the
			// mixer's shared instance for sounds loaded by Mikser.hent.
			UndoSupport us = gammel.mUndoSupport;
			us.beginUpdate();
			spor.fjernLyd(gammel);
			spor.leggTilLyd(ny);
			us.endUpdate();
		}
		oppdaterMenyer();
	}

	public void actionPerformed(ActionEvent e)
	{
		String k = e.getActionCommand();
		System.out.println("DSP2.actionPerformed:" + k);
		Mikser mikser = getMikser();
		try
		{
			// The else-if chain matches at most one menu key; algorithm keys match none of these
			// and are handled by the loop after the chain.
			if (k.equals("DSP2_meny_fil_ny")) mikser.opprettNy();
			else if (k.equals("DSP2_meny_fil_aapne"))
			{
				MixChooser mc = new MixChooser("", true, mPrefs);
				File mappe = (mc.myShowDialog(mPrefs.tr(k)) == JFileChooser.APPROVE_OPTION) ? valgtMappe(mc, k) : null;
				if (mappe != null) mikser.hent(mappe);
			}
			else if (k.equals("DSP2_meny_fil_lagre") && mikser.getMappe() != null) mikser.lagre(mikser.getMappe());
			else if (k.equals("DSP2_meny_fil_lagre") || k.equals("DSP2_meny_fil_lagresom"))
			{
				MixChooser mc = new MixChooser("", false, mPrefs);
				File mappe = (mc.myShowDialog(mPrefs.tr(k)) == JFileChooser.APPROVE_OPTION) ? valgtMappe(mc, k) : null;
				if (mappe != null) mikser.lagre(mappe);
			}
			else if (k.equals("DSP2_meny_fil_importer"))
			{
				JFileChooser fc = new JFileChooser();
				if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) importer(fc.getSelectedFile());
			}
			else if (k.equals("DSP2_meny_fil_mtd"))
			{
				JFileChooser fc = new JFileChooser();
				if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
				{
					File f = fc.getSelectedFile();
					// The extension is added unless the name already ends in .wav in any case:
					// "mix" becomes "mix.wav", while "Mix.WAV" is kept.
					if (!f.getName().toLowerCase().endsWith(".wav")) f = new File(f.getPath() + ".wav");
					mikser.miksTilDisk(f);
				}
			}
			else if (k.equals("DSP2_meny_fil_innst")) new Innstillinger(mPrefs).setVisible(true);
			else if (k.equals("DSP2_meny_fil_avslutt")) System.exit(0);
			else if (k.equals("DSP2_meny_rediger_undo")) mikser.undo();
			else if (k.equals("DSP2_meny_rediger_redo")) mikser.redo();
			else if (k.equals("DSP2_meny_rediger_rediger_lyd")) update(null, "edit_lyd");
			else if (k.equals("DSP2_meny_rediger_slett") && mikser.getAktivSpor() != null) mikser.getAktivSpor().fjernLyder();
			else if (k.equals("DSP2_meny_hjelp_haandbok")) getHaandbok().setVisible(true);
			for (int i = 0; i < ALGORITMER.length; i++)
			{
				if (!k.equals(ALGORITMER[i][0])) continue;
				// Generators get no input; a processor gets the selected sound, and since that
				// sound is also passed to visEditor as the old one, saving replaces it in its
				// track by the processed sound.
				Lyd inn = (i < ANT_GENERATORER) ? null : getValgtLyd();
				visEditor(lagLyd(ALGORITMER[i][1], inn), inn);
			}
		}
		catch (IOException ioe)
		{
			// Prefixes the warning with the translated menu text, for example the Save text
			// followed by the I/O message.
			Warning.print(mPrefs.tr(k) + ": " + ioe.getMessage());
		}
		// The menus are refreshed after every action, including one that failed with an
		// IOException.
		oppdaterMenyer();
	}

	/** Mappa med navnet i MixChooserens navnefelt, i dens gjeldende mappe; uten navn null og en advarsel. */
	private File valgtMappe(MixChooser mc, String k)
	{
		String navn = mc.getFileName();
		// Null or blank names give a warning and no folder, so the caller neither loads nor saves.
		if (navn == null || navn.trim().isEmpty())
		{
			Warning.print(mPrefs.tr(k) + ": no name given.");
			return null;
		}
		File mappe = new File(navn.trim());
		// A relative name is resolved against the chooser's current folder, so "song" typed while
		// browsing "music" gives "music/song".
		return mappe.isAbsolute() ? mappe : new File(mc.getCurrentDirectory(), navn.trim());
	}

	/** Lydfila som en LydBasis, oppkalt etter fila, i det aktive sporet. */
	private void importer(File fil)
	{
		LydBasis lyd = new LydBasis(null, null, mPrefs);
		String navn = fil.getName();
		// The extension is cut only when the dot is not the first character: "tone.wav" gives
		// "tone", ".wav" stays ".wav".
		lyd.setNavn(navn.lastIndexOf('.') > 0 ? navn.substring(0, navn.lastIndexOf('.')) : navn);
		// The sound is added only if setSample reports success.
		if (lyd.setSample(fil.getPath())) getMaalSpor().leggTilLyd(lyd);
	}
}
