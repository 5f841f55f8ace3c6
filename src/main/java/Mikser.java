/*
 * Keeps the composition's state and is the route between the GUI, the tracks and the real-time
 * engine. The constructor takes the running DasMixer from its static field, builds the default
 * tracks and starts empty. Editing goes through the tracks, which record into the shared
 * UndoSupport; a move spanning many calls is bracketed by mFlytter and mMoveIsDone. Playback
 * commands are forwarded to DasMixer, and a Swing timer polls the engine's time to move the play
 * marker and stop at the end. lagre and hent round-trip the folder format, with hent recreating
 * each sound by reflection and restoring values by position.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.Timer;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
  * Klassen representerer komposisjonen: sporene med lydene sine, lengden,
  * markørene og avspillingen gjennom <code>DasMixer</code>. <br>
  * Mikseren observerer sporene og gir endringene videre til sine observatører. <br>
  * Alle sporene deler én <code>UndoSupport</code>, og én <code>UndoManager</code> tar imot endringene.
  * Komposisjonen lagres som en mappe med <code>mixer.xml</code> og én WAV-fil per lyd.
 */
public class Mikser extends Observable implements Observer {

	/**
	 * The most recently built instance.
	 */
	public static Mikser uberThis = null;

	/**
	 * Read from DasMixer.uberThis at construction, so the engine must be created first.
	 */
	public DasMixer dasMixer = null;

	private Prefs mPrefs = null;

	/** Sporene, nummerert fra 1 */
	private LinkedList mSporListe = new LinkedList();
	private Spor mAktivSpor = null;

	private UndoSupport mUndoSupport = new UndoSupport();
	private UndoManager mUndoManager = new UndoManager();

	/** Utvalget og avspillingsposisjonen */
	private Markor mMarkor = new Markor();
	private Markor mSpilleMarkor = new Markor();

	private String mNavn = "";
	private double mVarighet = 0.0;
	/**
	 * Volume in tenths: 10 gives the engine gain 1.0 and 7 gives 0.7.
	 */
	private int mVolume = 10;
	private double mRate = 1.0;
	private boolean mUseAmp = false;
	private boolean mUsePan = false;
	private boolean mIsPlaying = false;
	private boolean mIsPaused = false;
	private Timer mPlayTimer = null;
	private File mMappe = null;

	/** En flytting samles i én angre-endring til den er ferdig */
	private boolean mMoveIsDone = false;
	/**
	 * True from the first step of a move until its closing step.
	 */
	private boolean mFlytter = false;

	Mikser(Prefs pPrefs) {
		uberThis = this;
		mPrefs = pPrefs;
		dasMixer = DasMixer.uberThis;
		// At most 500 edits are kept; the manager drops the oldest beyond that.
		mUndoManager.setLimit(500);
		mUndoSupport.addUndoableEditListener(mUndoManager);
		// Tracks are numbered 1 up to the default count from Prefs.
		for (int i = 1; i <= mPrefs.getDefAntSpor(); i++) {
			leggTilSpor(i);
		}
		opprettNy();
	}

	private void leggTilSpor(int pNr) {
		Spor spor = new Spor(pNr, mUndoSupport);
		spor.addObserver(this);
		mSporListe.add(spor);
	}

	/**
	  * Metoden følger <code>Observer</code> og blir kalt ved endring i et <code>Spor</code>.
	  */
	public void update(Observable obs, Object obj) {
		// Any track change is passed on with no argument.
		setChanged();
		notifyObservers();
	}

	/**
	  * Starter en ny, tom komposisjon: lydene fjernes fra sporene og mixeren
	  */
	public void opprettNy() {
		System.out.println("Mikser.opprettNy");
		// Playback is stopped before the sounds are removed.
		stopp();
		for (int i = 0; i < mSporListe.size(); i++) {
			Spor spor = (Spor) mSporListe.get(i);
			// Iterates a copy because removing sounds changes the track's own list.
			LinkedList lyder = new LinkedList(spor.getLydListe());
			for (int j = 0; j < lyder.size(); j++) {
				spor.doFjernLyd((Lyd) lyder.get(j));
			}
			spor.setMuted(false);
			spor.setClean();
		}
		mAktivSpor = null;
		mNavn = "";
		mVarighet = mPrefs.getKompLen();
		mUseAmp = false;
		mUsePan = false;
		mMarkor.setFraVerdi(0.0);
		mMarkor.setTilVerdi(0.0);
		setSpilleMarkor(0.0);
		mMappe = null;
		// The flags are reset by hand as well, since canUndo and canRedo read the flags and not
		// the manager.
		mUndoManager.discardAllEdits();
		mUndoSupport.mCanUndo = false;
		mUndoSupport.mCanRedo = false;

		setChanged();
		// Two notifications: first "opprett_ny" for observers that reset on a new composition,
		// then a plain one.
		notifyObservers("opprett_ny");
		setChanged();
		notifyObservers();
	}

	// ---------- Spor ----------

	public LinkedList getSporListe() {
		return mSporListe;
	}

	public Spor getAktivSpor() {
		return mAktivSpor;
	}

	public void aktiverSpor(Spor pSpor) {
		mAktivSpor = pSpor;
		setChanged();
		notifyObservers();
	}

	/**
	  * Deaktiverer lydene i sporet, og sporet selv om det er det aktive
	  */
	public void deaktiverSpor(Spor pSpor) {
		pSpor.deaktiverAlleLyder();
		if (mAktivSpor == pSpor) {
			mAktivSpor = null;
		}
		setChanged();
		notifyObservers();
	}

	/** Deaktiverer lydene i alle sporene */
	public void deaktiverAlleSpor() {
		for (int i = 0; i < mSporListe.size(); i++) {
			((Spor) mSporListe.get(i)).deaktiverAlleLyder();
		}
	}

	/**
	  * Flytter de aktive lydene i det aktive sporet i tid, og til sporet pSporDiff unna.
	  * Alle stegene i én flytting blir én angre-endring.
	  * @param pSporDiff antall spor lydene flyttes
	  * @param pTidDiff forskjellen i starttidene
	  */
	public void flyttLyder(int pSporDiff, double pTidDiff) {
		Spor fra = mAktivSpor;
		if (!mFlytter) {
			// With nothing active, or a zero first step, no compound edit is opened and nothing
			// moves.
			if (fra == null || fra.getAktivLydListe().size() == 0 || (pSporDiff == 0 && pTidDiff == 0.0)) {
				return;
			}
			mFlytter = true;
			mMoveIsDone = false;
			mUndoSupport.beginUpdate();
		}

		// The target track is counted from the source's list position: with four tracks, pSporDiff
		// 1 from the second gives the third.
		int idx = mSporListe.indexOf(fra) + pSporDiff;
		// A target outside the track list is ignored, but the time shift below is still applied.
		if (pSporDiff != 0 && idx >= 0 && idx < mSporListe.size()) {
			Spor til = (Spor) mSporListe.get(idx);
			System.out.println("Mikser.flyttLyder fra spor " + fra.getNr() + " til " + til.getNr());
			// Avslutter sporets tidsflytting før lydene forlater det
			fra.flyttLyder(0.0);
			fra.setMoveIsDone(true);
			fra.flyttLyder(0.0);

			// Copied because fjernLyd changes the source's active list.
			LinkedList lyder = new LinkedList(fra.getAktivLydListe());
			for (int i = 0; i < lyder.size(); i++) {
				Lyd lyd = (Lyd) lyder.get(i);
				fra.fjernLyd(lyd);
				til.leggTilLyd(lyd, true);
			}
			fra = til;
			// The target becomes the active track, so later steps of the same drag start from it.
			mAktivSpor = til;
		}
		fra.flyttLyder(pTidDiff);

		// To finish a move a caller sets the done flag and then makes one more call, which may
		// have zero differences, since the guard above applies only to the first step.
		if (mMoveIsDone) {
			mFlytter = false;
			mMoveIsDone = false;
			mUndoSupport.endUpdate();
		}
	}

	public void setMoveIsDone(boolean pMoveIsDone) {
		mMoveIsDone = pMoveIsDone;
		// The flag is also passed to each track.
		for (int i = 0; i < mSporListe.size(); i++) {
			((Spor) mSporListe.get(i)).setMoveIsDone(pMoveIsDone);
		}
	}

	// ---------- Angre ----------

	public void undo() {
		try {
			// The manager is asked only while the flag allows it; a failure clears the flag, and
			// observers are told either way.
			if (mUndoSupport.mCanUndo) {
				System.out.println("mikser undo");
				mUndoManager.undo();
			}
		} catch (CannotUndoException cuex) {
			System.out.println("mikser can't undo");
			mUndoSupport.mCanUndo = false;
		}
		setChanged();
		notifyObservers();
	}

	public void redo() {
		try {
			if (mUndoSupport.mCanRedo) {
				System.out.println("mikser redo");
				mUndoManager.redo();
			}
		} catch (CannotRedoException cruex) {
			System.out.println("mikser can't redo");
			mUndoSupport.mCanRedo = false;
		}
		setChanged();
		notifyObservers();
	}

	// Sporenes og kurvenes angre-klasser setter flaggene selv, som undo og redo leser
	public boolean canUndo() {
		return mUndoSupport.mCanUndo;
	}

	public boolean canRedo() {
		return mUndoSupport.mCanRedo;
	}

	// ---------- Lengde, navn, markører ----------

	public double getVarighet() {
		return mVarighet;
	}

	public void setVarighet(double pVarighet) {
		mVarighet = pVarighet;
		setChanged();
		notifyObservers();
	}

	/** Forlenger komposisjonen så den når tiden pTid */
	public void incEndTime(float pTid) {
		// Only lengthens; an earlier time leaves the duration unchanged.
		if (pTid > mVarighet) {
			setVarighet(pTid);
		}
	}

	public String getNavn() {
		return mNavn;
	}

	/** Meldes ikke: navnefeltet i <code>MikserGUI</code> skriver hit fra sin egen oppdatering */
	public void setNavn(String pNavn) {
		mNavn = pNavn;
	}

	public Markor getMarkor() {
		return mMarkor;
	}

	public Markor getSpilleMarkor() {
		return mSpilleMarkor;
	}

	public void setSpilleMarkor(double pTid) {
		mSpilleMarkor.setFraVerdi(pTid);
		mSpilleMarkor.setTilVerdi(pTid);
	}

	public boolean getUseAmp() {
		return mUseAmp;
	}

	public void setUseAmp(boolean pUseAmp) {
		mUseAmp = pUseAmp;
		setChanged();
		notifyObservers();
	}

	public boolean getUsePan() {
		return mUsePan;
	}

	public void setUsePan(boolean pUsePan) {
		mUsePan = pUsePan;
		setChanged();
		notifyObservers();
	}

	// ---------- Avspilling ----------

	/** Spiller fra starten av utvalget */
	public void play() {
		play((float) mMarkor.getFraVerdi());
	}

	public void play(float pTid) {
		System.out.println("Mikser.play fra " + pTid);
		// Any running timer is stopped so two timers never poll at once.
		if (mPlayTimer != null) mPlayTimer.stop();
		dasMixer.startPlaying(pTid);
		mIsPlaying = true;
		mIsPaused = false;
		// The marker jumps to the start time at once rather than waiting for the first tick.
		setSpilleMarkor(pTid);
		startTimer();
		setChanged();
		notifyObservers();
	}

	public void pause() {
		System.out.println("Mikser.pause");
		dasMixer.pausePlaying();
		if (mPlayTimer != null) mPlayTimer.stop();
		mPlayTimer = null;
		mIsPlaying = false;
		mIsPaused = true;
		setChanged();
		notifyObservers();
	}

	public void resume() {
		System.out.println("Mikser.resume");
		dasMixer.resumePlaying();
		mIsPlaying = true;
		mIsPaused = false;
		startTimer();
		setChanged();
		notifyObservers();
	}

	public void stopp() {
		System.out.println("Mikser.stopp");
		dasMixer.stopPlaying();
		if (mPlayTimer != null) mPlayTimer.stop();
		mPlayTimer = null;
		mIsPlaying = false;
		mIsPaused = false;
		setChanged();
		notifyObservers();
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	public boolean isPaused() {
		return mIsPaused;
	}

	private void startTimer() {
		mPlayTimer = new Timer(20, new TimerHit());
		// Ticks every 20 ms on the Swing event thread, the first one at once.
		mPlayTimer.setInitialDelay(0);
		mPlayTimer.start();
	}

	/** Flytter spillemarkøren med avspillingen, og stopper ved slutten av komposisjonen */
	private class TimerHit implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Ticks that arrive after a pause or stop are ignored.
			if (!mIsPlaying) return;
			double tid = dasMixer.getPlayTime();
			// With a 30 s composition, the first tick that reads 30 s or more stops playback;
			// earlier ticks move the marker.
			if (tid >= mVarighet) {
				stopp();
			} else {
				setSpilleMarkor(tid);
			}
		}
	}

	public int getVolume() {
		return mVolume;
	}

	public void setVolume(int pVolume) {
		mVolume = pVolume;
		// The engine takes a gain factor: 7 becomes 0.7.
		dasMixer.setVolume(pVolume / 10f);
	}

	public double getRate() {
		return mRate;
	}

	public void setRate(double pRate) {
		mRate = pRate;
		dasMixer.setRate(pRate);
	}

	// ---------- Lagre, hent, miks til disk ----------

	public File getMappe() {
		return mMappe;
	}

	/**
	  * Lagrer komposisjonen i mappen: mixer.xml og én 16-bits mono WAV-fil per lyd
	  */
	public void lagre(File pMappe) throws IOException {
		System.out.println("Mikser.lagre " + pMappe);
		// An existing folder is reused, and files with the same names in it are overwritten.
		pMappe.mkdirs();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element rot = doc.createElement("mikser");
			rot.setAttribute("navn", mNavn);
			rot.setAttribute("varighet", "" + mVarighet);
			doc.appendChild(rot);

			// Counts across all tracks, so file names are unique in the folder: lyd1.wav, lyd2.wav
			// and on, first track first.
			int nr = 0;
			for (int i = 0; i < mSporListe.size(); i++) {
				Spor spor = (Spor) mSporListe.get(i);
				Element s = doc.createElement("spor");
				s.setAttribute("nr", "" + spor.getNr());
				s.setAttribute("mute", "" + spor.isMuted());
				rot.appendChild(s);

				for (int j = 0; j < spor.getLydListe().size(); j++) {
					Lyd lyd = (Lyd) spor.getLydListe().get(j);
					String fil = "lyd" + (++nr) + ".wav";
					Element l = doc.createElement("lyd");
					l.setAttribute("klasse", lyd.getClass().getName());
					l.setAttribute("id", lyd.getID());
					l.setAttribute("navn", lyd.getNavn());
					l.setAttribute("start", "" + lyd.getStartTime());
					l.setAttribute("varighet", "" + lyd.getVarighet());
					l.setAttribute("samplerate", "" + lyd.getSampleRate());
					l.setAttribute("fil", fil);
					s.appendChild(l);

					for (int k = 0; k < lyd.getParameterListe().size(); k++) {
						Parameter p = (Parameter) lyd.getParameterListe().get(k);
						Element e = doc.createElement("parameter");
						e.setAttribute("navn", p.getName());
						e.setAttribute("val", "" + p.getVal());
						e.setAttribute("min", "" + p.getMin());
						e.setAttribute("max", "" + p.getMax());
						l.appendChild(e);
					}
					lagreKurve(doc, l, "amp", lyd.getAmpKurve());
					lagreKurve(doc, l, "pan", lyd.getPanKurve());
					for (int k = 0; k < lyd.getKurveListe().size(); k++) {
						lagreKurve(doc, l, "kurve", (Kurve) lyd.getKurveListe().get(k));
					}
					// Each sound's samples are written as its element is built, so an I/O error
					// stops the save before mixer.xml is written.
					skrivWav(new File(pMappe, fil), lyd);
				}
			}

			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			OutputStream ut = new FileOutputStream(new File(pMappe, "mixer.xml"));
			try {
				t.transform(new DOMSource(doc), new StreamResult(ut));
			} finally {
				ut.close();
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			// Parser and transformer errors are wrapped, so callers handle only IOException.
			throw new IOException(e);
		}

		// The folder is remembered and the tracks marked clean only after the whole save has
		// succeeded.
		mMappe = pMappe;
		for (int i = 0; i < mSporListe.size(); i++) {
			((Spor) mSporListe.get(i)).setClean();
		}
	}

	private void lagreKurve(Document pDoc, Element pLyd, String pTag, Kurve pKurve) {
		Element k = pDoc.createElement(pTag);
		k.setAttribute("navn", pKurve.getNavn());
		k.setAttribute("miny", "" + pKurve.getMinY());
		k.setAttribute("maxy", "" + pKurve.getMaxY());
		for (int i = 0; i < pKurve.getSize(); i++) {
			Element p = pDoc.createElement("punkt");
			p.setAttribute("x", "" + pKurve.get(i).x);
			p.setAttribute("y", "" + pKurve.get(i).y);
			k.appendChild(p);
		}
		pLyd.appendChild(k);
	}

	private void skrivWav(File pFil, Lyd pLyd) throws IOException {
		short[] s = pLyd.getSamples();
		byte[] b = new byte[s.length * 2];
		// Writes the shorts as little-endian bytes to match the signed 16-bit mono format below,
		// whose frame count is s.length.
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);
		AudioFormat format = new AudioFormat((float) pLyd.getSampleRate(), 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, s.length),
			AudioFileFormat.Type.WAVE, pFil);
	}

	/**
	  * Henter komposisjonen i mappen og erstatter den som er i mikseren
	  */
	public void hent(File pMappe) throws IOException {
		System.out.println("Mikser.hent " + pMappe);
		Element rot;
		try {
			rot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(pMappe, "mixer.xml")).getDocumentElement();
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException(e);
		}

		// The file is parsed before the current composition is cleared, so a parse failure leaves
		// it as it was.
		opprettNy();

		NodeList sporNoder = rot.getElementsByTagName("spor");
		// The track list is grown or shrunk to the saved count; removed tracks are no longer
		// observed.
		while (mSporListe.size() < sporNoder.getLength()) {
			leggTilSpor(mSporListe.size() + 1);
		}
		while (mSporListe.size() > sporNoder.getLength()) {
			((Spor) mSporListe.removeLast()).deleteObserver(this);
		}

		for (int i = 0; i < sporNoder.getLength(); i++) {
			Element s = (Element) sporNoder.item(i);
			Spor spor = (Spor) mSporListe.get(i);
			// Track numbers come from the file, not from list position.
			spor.setNr(Integer.parseInt(s.getAttribute("nr")));
			NodeList lydNoder = s.getElementsByTagName("lyd");
			for (int j = 0; j < lydNoder.getLength(); j++) {
				Lyd lyd = hentLyd(pMappe, (Element) lydNoder.item(j));
				// The sound records later edits in the mixer's shared undo history.
				lyd.setUndoSupport(mUndoSupport);
				spor.doLeggTilLyd(lyd, false);
			}
			spor.setMuted(Boolean.parseBoolean(s.getAttribute("mute")));
			spor.setClean();
		}

		mNavn = rot.getAttribute("navn");
		mVarighet = tall(rot, "varighet");
		// The composition length in Prefs is truncated to whole seconds: 12.7 becomes 12.
		mPrefs.setKompLen((int) mVarighet);
		mMappe = pMappe;
		// The history is cleared so that the load itself cannot be undone.
		mUndoManager.discardAllEdits();
		mUndoSupport.mCanUndo = false;
		mUndoSupport.mCanRedo = false;

		setChanged();
		notifyObservers();
	}

	/**
	  * Lager lyden med klassens (Lyd, String, Prefs)-konstruktør og setter feltene,
	  * samplene, parametrene og kurvene tilbake
	  */
	private Lyd hentLyd(File pMappe, Element pLyd) throws IOException {
		Lyd lyd;
		try {
			// Built with no input and the saved id, through the same constructor signature DSP2
			// uses.
			lyd = (Lyd) Class.forName(pLyd.getAttribute("klasse"))
				.getDeclaredConstructor(Lyd.class, String.class, Prefs.class)
				.newInstance(new Object[] { null, pLyd.getAttribute("id"), mPrefs });
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		System.out.println("Mikser.hentLyd " + pLyd.getAttribute("navn"));

		lyd.setNavn(pLyd.getAttribute("navn"));
		lyd.setSampleRate(tall(pLyd, "samplerate"));
		lyd.setSample(new File(pMappe, pLyd.getAttribute("fil")).getPath());
		lyd.setVarighet(tall(pLyd, "varighet"));
		lyd.setStartTime(tall(pLyd, "start"));

		// Parametre og kurver i samme rekkefølge som de ble lagret; navnene er oversatt
		NodeList par = pLyd.getElementsByTagName("parameter");
		// Only values are restored, by position; min and max come from the class's own parameters.
		for (int i = 0; i < par.getLength(); i++) {
			((Parameter) lyd.getParameterListe().get(i)).setVal(tall((Element) par.item(i), "val"));
		}
		hentKurve(lyd.getAmpKurve(), (Element) pLyd.getElementsByTagName("amp").item(0));
		hentKurve(lyd.getPanKurve(), (Element) pLyd.getElementsByTagName("pan").item(0));
		NodeList kurver = pLyd.getElementsByTagName("kurve");
		for (int i = 0; i < kurver.getLength(); i++) {
			hentKurve((Kurve) lyd.getKurveListe().get(i), (Element) kurver.item(i));
		}
		// Cleared after restoring, so the loaded values are not flagged as changed.
		lyd.setParamEndret(false);
		return lyd;
	}

	/** Fyller kurven med punktene på nytt; kurveobjektet beholdes */
	private void hentKurve(Kurve pKurve, Element pElement) {
		// The curve is emptied under its current name and refilled, so references to the curve
		// object stay valid.
		pKurve.opprettNy(pKurve.getNavn());
		NodeList punkter = pElement.getElementsByTagName("punkt");
		for (int i = 0; i < punkter.getLength(); i++) {
			Element p = (Element) punkter.item(i);
			pKurve.leggTil(tall(p, "x"), tall(p, "y"));
		}
		pKurve.modifyBreakpoints();
	}

	private static double tall(Element pElement, String pNavn) {
		return Double.parseDouble(pElement.getAttribute(pNavn));
	}

	/**
	  * Mikser komposisjonen fra 0 til slutten av den siste lyden i en WAV-fil,
	  * i stereo eller mono etter innstillingen
	  */
	public void miksTilDisk(File pFil) throws IOException {
		double slutt = 0.0;
		for (int i = 0; i < mSporListe.size(); i++) {
			Spor spor = (Spor) mSporListe.get(i);
			// Muted tracks are skipped; with no unmuted sounds the end is 0 and the render holds
			// zero frames.
			for (int j = 0; !spor.isMuted() && j < spor.getLydListe().size(); j++) {
				Lyd lyd = (Lyd) spor.getLydListe().get(j);
				slutt = Math.max(slutt, lyd.getStartTime() + lyd.getVarighet());
			}
		}
		System.out.println("Mikser.miksTilDisk " + pFil + ", slutt: " + slutt);
		// Stereo or mono comes from the Prefs setting; DasMixer averages both sides for mono.
		dasMixer.render(pFil, slutt, mPrefs.getMTDStereo());
	}
}
