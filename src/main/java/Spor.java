import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
  * Klassen representerer et spor i mixeren. <br>
  * Den holder en <code>LinkedList</code> med alle lydene og en <code>LinkedList</code>
  * med kun de aktive lydene. <br>
  * Sporet observerer lydene sine og gir alle endringer videre
  * til alle sine observatører. <br>
  * Endringer kan angres og gjøres om via <code>UndoSupport</code>.
 */
public class Spor extends Observable implements Observer {

	/** Liste med <code>Lyd</code>er som inneholder alle lyder i sporet
	*/
	private LinkedList mLydListe = null;

	/** Liste med <code>Lyd</code>er som inneholder de aktive lydene i sporet.
	*   Merk at de aktive lydene samtidig vil ligge i <code>mLydListe</code>
	*/
	private LinkedList mAktivLydListe = null;

	/** Referanse til <code>UndoSupport</code>-klassen
	  */
	private UndoSupport mUndoSupport = null;

	/** Sporets nummer / id
	  */
	private int mNr = 0;

	/** Om Spor er i "mute" eller ikke
	  */
	private boolean mMuted = false;

	/** Om sporet har endret seg etter siste lagring
	  */
	private boolean mIsDirty = false;

	public DasMixer dasMixer = null;

	Spor(UndoSupport pUndoSupport) {
		dasMixer = DasMixer.uberThis;
		mUndoSupport = pUndoSupport;
		opprettNy(mNr);
	}

	Spor(int pNr, UndoSupport pUndoSupport) {
		dasMixer = DasMixer.uberThis;
		mUndoSupport = pUndoSupport;
		opprettNy(pNr);
	}

	/**
	 * Clears any previous lists and detaches from their sounds, then starts with empty lists and a
	 * clean state. Observers are notified even when the track starts out empty.
	 */
	private void opprettNy(int pNr) {
		mNr = pNr;
		if (mLydListe != null) {
			// Runs backwards because removeSoundFromList shrinks mLydListe during the loop.
			for (int i = mLydListe.size() - 1; i >= 0; i--) {
				Lyd myLyd = (Lyd)mLydListe.get(i);
				myLyd.deleteObserver(this);
				removeSoundFromList(myLyd);
			}
			mLydListe.clear();
			mLydListe = null;
		}
		mLydListe = new LinkedList();

		if (mAktivLydListe != null) {
			mAktivLydListe.clear();
			mAktivLydListe = null;
		}
		mAktivLydListe = new LinkedList();

		mIsDirty = false;

		setChanged();
		notifyObservers();
	}

	/**
	  * Metoden følger <code>Observer</code> og blir kalt ved endring
	    i <code>Lyd</code>.
	  */
	public void update(Observable obs, Object obj) {
		// A change notice can arrive before the active list exists, and is then ignored.
		if (mAktivLydListe == null) {
			return;
		}

		// Any change in a sound makes it active. The contains check keeps the sound from being
		// added twice to mAktivLydListe.
		if (!mAktivLydListe.contains((Lyd)obs)) {
			mAktivLydListe.add((Lyd)obs);
		}

		setChanged();
		notifyObservers();
	}

	/**
	  * Rydder av lydene i sporet<br>
	  * Fjerner alle lydene fra mixeren
	  */
	public void delete() {
		// While muted the sounds are already out of the mixer, so nothing is removed.
		if (!mMuted) {
			for (int i = mLydListe.size() - 1; mLydListe != null && i >= 0; i--) {
				((Lyd)mLydListe.get(i)).removeFromMixer();
			}
		}
	}

	/**
	  * Legger til <code>Lyd</code> bakerst i sporet og i mixeren.<br>
		* <b>Merk</b>: Hverken Lyden eller sporet meldes om endringer.
	  * @param pLyd <code>Lyd</code> som legges til
	  */
	public void addSoundToListLast(Lyd pLyd) {
		// Only the list and the mixer are touched. Observer registration and the dirty flag are
		// left to the caller.
		mLydListe.addLast(pLyd);

		// Må ikke legges til mens spor er på mute
		if (!mMuted) {
			// Leggger lyden til mixeren
			pLyd.addToMixer();
		}
	}

	/**
	  * Legger til <code>Lyd</code> i sporet og i mixeren.<br>
		* <b>Merk</b>: Hverken Lyden eller sporet meldes om endringer.
	  * @param pLyd <code>Lyd</code> som legges til
	  */
	public void addSoundToList(Lyd pLyd) {
		mLydListe.add(pLyd);

		// Må ikke legges til mens spor er på mute
		if (!mMuted) {
			// Leggger lyden til mixeren
			pLyd.addToMixer();
		}
	}

	/**
	  * Sletter <code>Lyd</code> fra sporet og fra mixeren.<br>
		* <b>Merk</b>: Hverken Lyden eller sporet meldes om endringer.
	  * @param pLyd <code>Lyd</code> som slettes
	  */
	public void removeSoundFromList(Lyd pLyd) {
		// Fjerner lyden fra listen
		mLydListe.remove(pLyd);

		// Må ikke slettes fra mixeren mens spor er på mute
		if (!mMuted) {
			// A muted track's sounds are not in the mixer, so removing them again is skipped.
			pLyd.removeFromMixer();
		}
	}

	/**
	  * Aktiverer en lyd i sporet<br>
		* Metoden flytter også lyden bakerst i lista
	  * @param pLyd <code>Lyd</code> som skal aktiveres
	  */
	public void aktiverLyd(Lyd pLyd) {
		// Removes the sound from both lists and appends it again, so the newest activated sound
		// always ends up last in both lists. A sound that was not in the track before is added by
		// this.
		if (mAktivLydListe == null || mLydListe==null) {
			return;
		}

		// Fjerner lyden fra listene og legger den inn bakerst
		mAktivLydListe.remove(pLyd);
		// Removing and re-adding also takes the sound out of the mixer and puts it back, unless
		// the track is muted.
		removeSoundFromList(pLyd);
		mAktivLydListe.addLast(pLyd);
		addSoundToListLast(pLyd);

		setChanged();
		notifyObservers();
	}

	/**
	  * Deaktiverer en lyd
	  * @param pLyd <code>Lyd</code> som skal deaktiveres
	  */
	public void deaktiverLyd(Lyd pLyd) {
		if (mAktivLydListe == null) {
			return;
		}

		mAktivLydListe.remove(pLyd);

		setChanged();
		notifyObservers();
	}

	/**
	  * Deaktiverer alle lyder
	  */
	public void deaktiverAlleLyder() {
		if (mAktivLydListe == null) {
			return;
		}

		// Fjerner referansene til alle aktive lyder
		mAktivLydListe.clear();
		// A new list replaces the old one, so anyone holding the old reference from
		// getAktivLydListe sees it emptied but no longer shared.
		mAktivLydListe = null;
		mAktivLydListe = new LinkedList();

		setChanged();
		notifyObservers();

	}

	/**
	  * Aktiverer alle lyder i sporet
	  */
	public void velgAlt() {
		// Iterates by index backwards because aktiverLyd moves each sound to the end. Going
		// forwards would visit moved sounds again.
		for (int i = mLydListe.size() - 1; mLydListe != null && i >= 0; i--) {
			Lyd myLyd = (Lyd)mLydListe.get(i);
			aktiverLyd(myLyd);
		}
	}

	/**
	 * Undo entry for adding a sound. It is built before the add is done and posted after it, so
	 * the sound is already in the track when the entry reaches UndoSupport.
	 */
	private class AddSoundEdit extends AbstractUndoableEdit {
		Lyd mLyd = null;

		public AddSoundEdit(Lyd pLyd) {
			System.out.println("AddSoundEdit constr");
			mLyd = pLyd;
			mUndoSupport.mCanUndo = true;
		}

		public void undo() throws CannotUndoException {
			System.out.println("AddSoundEdit undo " + mAktivLydListe + ", mLyd:" + mLyd);
			// Undo takes the sound out of the lists and the mixer. The observer registration is
			// left as it is, while redo adds the sound to the mixer again.
			removeSoundFromList(mLyd);
			if (mAktivLydListe != null) {
				mAktivLydListe.remove(mLyd);
			}

			// Gir beskjed om at undo har blitt kalt først
			mUndoSupport.mCanRedo = true;

			setChanged();
			notifyObservers();
		}

		public void redo() throws CannotRedoException {
			System.out.println("AddSoundEdit redo");

			// Legger lyden til lista igjen
			addSoundToList(mLyd);
			if (mAktivLydListe != null) {
				mAktivLydListe.add(mLyd);
			}

			// Gir beskjed om at redo har blitt kalt først
			mUndoSupport.mCanUndo = true;

			setChanged();
			notifyObservers();
		}

		public String getPresentationName(){
        return "AddSound";
    }
	}

	/**
	  * Legger til <code>Lyd</code>
	  * @param pLyd <code>Lyd</code> som legges til
		* @param pAktiv om den skal legges til i <code>mAktivLydListe</code>,
		*               det vil si med <i>highlight</i> (hvitt)
	  */
	public void leggTilLyd(Lyd pLyd, boolean pAktiv) {
		if (pLyd == null || mLydListe == null) {
			return;
		}
		// The sound gets the same undo support so that its own changes end up in the same undo
		// history.
		pLyd.setUndoSupport(mUndoSupport);

		// The edit is built before doLeggTilLyd and posted after it.
		AddSoundEdit myEdit = new AddSoundEdit(pLyd);
		doLeggTilLyd(pLyd, pAktiv);
		mUndoSupport.postEdit(myEdit);
	}

	/**
	  * Legger til <code>Lyd</code> i lista, slik at den er med <i>highlight</i>
	  * @param pLyd <code>Lyd</code> som legges til
	  */
	public void leggTilLyd(Lyd pLyd) {
		leggTilLyd(pLyd, true);
	}

	/**
	  * Legger til <code>Lyd</code>
	  * @param pLyd <code>Lyd</code> som legges til
		* @param pAktiv om den skal legges til i <code>mAktivLydListe</code>,
		*               det vil si med <i>highlight</i> (hvitt)
	  */
	public void doLeggTilLyd(Lyd pLyd, boolean pAktiv) {
		System.out.println("legger lyd " + pLyd + ", type: " + pLyd.getAlg() + " til spor " + this.toString());
		// The active list can be null at this point, so it is created lazily before the sound is
		// added.
		if (mAktivLydListe == null) {
			mAktivLydListe = new LinkedList();
		}

		// The track observes the sound so that changes to it mark it active and reach the track's
		// observers.
		pLyd.addObserver(this);
		addSoundToList(pLyd);

		if (pAktiv) {
			mAktivLydListe.add(pLyd);
		}

		mIsDirty = true;

		setChanged();
		notifyObservers();
	}

	/**
	  * Legger til <code>Lyd</code> i lista, slik at den er med <i>highlight</i>
	  * @param pLyd <code>Lyd</code> som legges til
	  */
	public void doLeggTilLyd(Lyd pLyd) {
		doLeggTilLyd(pLyd, true);
	}

	/**
	 * Undo entry for removing one sound. mObs is the track whose observer registration is restored
	 * on undo.
	 */
	private class RemoveSoundEdit extends AbstractUndoableEdit {
		private Lyd mLyd = null;
		private Spor mObs = null;

		public RemoveSoundEdit(Spor pObs, Lyd pLyd) {
			System.out.println("RemoveSoundEdit constr");
			mLyd = pLyd;
			mObs = pObs;
			mUndoSupport.mCanUndo = true;
		}

		public void undo() throws CannotUndoException {
			System.out.println("RemoveSoundEdit undo");

			// Observation is registered again before the sound returns to the lists, so later
			// changes reach the track.
			mLyd.addObserver(mObs);

			// Legger lyden til lista igjen
			addSoundToList(mLyd);
			if (mAktivLydListe != null) {
				mAktivLydListe.add(mLyd);
			}

			// Gir beskjed om at undo har blitt kalt først
			mUndoSupport.mCanRedo = true;

			setChanged();
			notifyObservers();
		}

		public void redo() throws CannotRedoException {
			System.out.println("RemoveSoundEdit redo");

			// Sletter lyden fra lista igjen
			mLyd.deleteObserver(mObs);
			removeSoundFromList(mLyd);
			if (mAktivLydListe != null) {
				mAktivLydListe.remove(mLyd);
			}

			// Redo runs cleanup on the sound again, just as the first removal did.
			mLyd.cleanup();

			// Gir beskjed om at redo har blitt kalt først
			mUndoSupport.mCanUndo = true;

			setChanged();
			notifyObservers();
		}

		public String getPresentationName(){
        return "RemoveSound";
    }
	}

	/**
	  * Fjerner en lyd fra sporet<br>
		* Tar hånd om ting som undo og redo
	  * @param pLyd <code>Lyd</code> som fjernes
	  */
	public void fjernLyd(Lyd pLyd) {
		if (pLyd == null || mLydListe == null) {
			return;
		}

		// The edit is created before the sound is removed.
		RemoveSoundEdit myEdit = new RemoveSoundEdit(this, pLyd);
		doFjernLyd(pLyd);
		mUndoSupport.postEdit(myEdit);
	}

	/**
	  * Fjerner en lyd fra sporet<br>
		* Likner <code>fjernLyd</code> bortsett fra at den ikke tar
		* hånd om ting som undo og redo
	  * @param pLyd <code>Lyd</code> som fjernes
	  */
	public void doFjernLyd(Lyd pLyd) {
		pLyd.deleteObserver(this);

		removeSoundFromList(pLyd);
		if (mAktivLydListe != null) {
			mAktivLydListe.remove(pLyd);
		}

		// Rydder opp i instansen
		pLyd.cleanup();
		// Only clears the local parameter. The caller's reference and any undo entry still hold
		// the sound.
		pLyd = null;

		mIsDirty = true;

		setChanged();
		notifyObservers();
	}

	/**
	 * Undo entry for removing every active sound. It copies the active list when created, so it
	 * must be built before doFjernLyder empties that list.
	 */
	private class RemoveActiveSoundsEdit extends AbstractUndoableEdit {
		private LinkedList mLyder = new LinkedList();
		private Spor mObs = null;

		public RemoveActiveSoundsEdit(Spor pObs) {
			System.out.println("RemoveActiveSoundsEdit constr");
			mObs = pObs;
			for (int i = 0; i < mAktivLydListe.size(); i++) {
				mLyder.add((Lyd)mAktivLydListe.get(i));
			}
			mUndoSupport.mCanUndo = true;
		}

		public void undo() throws CannotUndoException {
			System.out.println("RemoveActiveSoundsEdit undo");

			for (int i = 0; i < mLyder.size(); i++) {
				Lyd myLyd = (Lyd)mLyder.get(i);

				myLyd.addObserver(mObs);

				// Legger lyden til listene igjen
				addSoundToList(myLyd);
				// After undo all restored sounds are active, in the order they were saved.
				mAktivLydListe.add(myLyd);
			}

			// Gir beskjed om at undo har blitt kalt først
			mUndoSupport.mCanRedo = true;

			setChanged();
			notifyObservers();
		}

		public void redo() throws CannotRedoException {

			System.out.println("RemoveActiveSoundsEdit redo");

			doFjernLyder();

			// Gir beskjed om at redo har blitt kalt først
			mUndoSupport.mCanUndo = true;

			setChanged();
			notifyObservers();
		}

		public String getPresentationName(){
        return "RemoveActiveSounds";
    }
	}

	/**
	  * Fjerner alle lyder som er med <i>highlight</i>
	  */
	public void fjernLyder() {
		if (mLydListe == null || mAktivLydListe == null) {
			return;
		}

		RemoveActiveSoundsEdit myEdit = new RemoveActiveSoundsEdit(this);
		doFjernLyder();
		mUndoSupport.postEdit(myEdit);
	}

	/**
	  * Fjerner alle lyder som er med <i>highlight</i> fra sporet<br>
		* Likner <code>fjernLyder</code> bortsett fra at den ikke tar
		* hånd om ting som undo og redo
	  */
	public void doFjernLyder() {

		// Går bakfra siden lydene fjernes fra lista underveis
		for (int i = mAktivLydListe.size() - 1; i >= 0; i--) {
			Lyd myLyd = (Lyd)mAktivLydListe.get(i);

			myLyd.deleteObserver(this);

			if (mLydListe != null) {
				removeSoundFromList(myLyd);
			}
			mAktivLydListe.remove(myLyd);

			// Avslutter lyden
			myLyd.cleanup();
			myLyd = null;
		}

		// Fjerner referansene til alle aktive lyder
		mAktivLydListe.clear();
		mAktivLydListe = null;
		mAktivLydListe = new LinkedList();

		mIsDirty = true;

		setChanged();
		notifyObservers();
	}

	/**
	 * Undo entry for moving the active sounds. mDiff adds up every step of one drag, so undo moves
	 * the sounds back by the total.
	 */
	private class MoveSoundsEdit extends AbstractUndoableEdit {
		private double mDiff = 0.0;
		private LinkedList mFlyttedeLyder = new LinkedList();

		public MoveSoundsEdit(double pDiff) {
			mDiff = pDiff;
			for (int i = 0; i < mAktivLydListe.size(); i++) {
				Lyd myLyd = (Lyd)mAktivLydListe.get(i);
				mFlyttedeLyder.add(myLyd);
			}

			mUndoSupport.mCanUndo = true;
		}

		public void addDiff(double pDiff) {
			mDiff += pDiff;
		}

		public void undo() throws CannotUndoException {
			// Ruller tilbake alle endringene
			for (int i = 0; i < mFlyttedeLyder.size(); i++) {
				Lyd myLyd = (Lyd)mFlyttedeLyder.get(i);
				// Flytter lyden motsatt vei av 'doFlyttLyder'
				myLyd.setStartTime((int)Math.round((myLyd.getStartTime() - mDiff) * 100.0) / 100.0);
			}

			// The moved sounds become the active selection again, replacing whatever was active.
			mAktivLydListe.clear();
			mAktivLydListe = null;
			mAktivLydListe = new LinkedList();

			for (int i = 0; i < mFlyttedeLyder.size(); i++) {
				Lyd myLyd = (Lyd)mFlyttedeLyder.get(i);
				mAktivLydListe.add(myLyd);
			}

			// Gir beskjed om at undo har blitt kalt først
			mUndoSupport.mCanRedo = true;

			setChanged();
			notifyObservers();
		}

		public void redo() throws CannotRedoException {
			// Ruller fram alle endringene
			for (int i = 0; i < mAktivLydListe.size(); i++) {
				Lyd myLyd = (Lyd)mAktivLydListe.get(i);
				// Flytter lyden samme vei som 'doFlyttLyder'
				myLyd.setStartTime((int)Math.round((myLyd.getStartTime() + mDiff) * 100.0) / 100.0);
			}

			// Gir beskjed om at redo har blitt kalt først
			mUndoSupport.mCanUndo = true;

			setChanged();
			notifyObservers();
		}

		public String getPresentationName(){
        return "MoveSounds";
    }
	}

	/**
	 * An open move edit that gathers the steps of one drag. mMoveIsDone tells flyttLyder to post
	 * it on its next call.
	 */
	private MoveSoundsEdit mMoveSoundsEdit = null;
	private boolean mMoveIsDone = false;
	public void setMoveIsDone(boolean pMoveIsDone) {
		mMoveIsDone = pMoveIsDone;
	}

	/**
	  * Flytter alle lydene som er med <i>highlight</i>.
	  * Flyttingen samles i én undo-endring til flyttingen er ferdig
	  * @param pDiff forskjellen i starttidene
	  */
	public void flyttLyder(double pDiff) {
		// Fails with an exception if the active list is null.
		if (mAktivLydListe.size() == 0) {
			return;
		}

		if (mMoveSoundsEdit == null) {
			mMoveIsDone = false;
			// A new edit is created only at the start of a drag. It stores the sounds active at
			// that moment; each step, the first one too, is added to it below.
			mMoveSoundsEdit = new MoveSoundsEdit(0.0);
		}
		doFlyttLyder(pDiff);
		mMoveSoundsEdit.addDiff(pDiff);

		// Posting waits until setMoveIsDone(true) has been called. The step that posts is itself
		// included in the total.
		if (mMoveIsDone) {
			mUndoSupport.postEdit(mMoveSoundsEdit);
			mMoveSoundsEdit = null;
			mMoveIsDone = false;
		}
	}

	/**
	  * Flytter alle lydene som er med <i>highlight</i>. Likner <code>flyttLyder</code>
		* bortsett fra at den ikke tar hånd om ting som undo og redo
	  * @param pDiff forskjellen i starttidene
	  */
	public void doFlyttLyder(double pDiff) {
		for (int i = 0; i < mAktivLydListe.size(); i++) {
			Lyd myLyd = (Lyd)mAktivLydListe.get(i);
			// Flytter lyden
			myLyd.setStartTime((int)Math.round((myLyd.getStartTime() + pDiff) * 100.0) / 100.0);
		}

		setChanged();
		notifyObservers();
	}

	/**
	  * Returnerer listen over lyder
	  * @return <code>LinkedList</code> med lyder
	  */
	public LinkedList getLydListe() {
		return mLydListe;
	}

	/**
	  * Returnerer listen over aktive lyder
	  * @return <code>LinkedList</code> med aktive lyder
	  */
	public LinkedList getAktivLydListe() {
		return mAktivLydListe;
	}

	/**
	  * Returnerer sporets nummer
	  * @return sporets nummer
	  */
	public int getNr() {
		return mNr;
	}

	/**
	  * Returnerer om sporet er satt i <i>mute</i>
	  * @return om sporet er satt i mute
	  */
	public boolean isMuted() {
		return mMuted;
	}

	/**
	  * Gir beskjed om sporet eller noen av lydene har blitt forandret siden siste lagring
	  * @return sporets "dirty tilstand"
	  */
	public boolean isDirty() {
                // The track counts as dirty if any of its sounds is dirty, even when mIsDirty is
                // false.
                for (int i = 0; mLydListe != null && i < mLydListe.size(); i++) {
                        if (((Lyd)mLydListe.get(i)).isDirty()) {
                                return true;
                        }
                }
		return mIsDirty;
	}

	/**
	  * Setter sporet i <i>mute</i> eller ikke, og fjerner eller legger
	  * lydene til mixeren deretter
	  * @param pMuted om sporet skal settes i <i>mute</i>
	  */
	public void setMuted(boolean pMuted) {
		// Without this check, setting the same state again would add or remove every sound in the
		// mixer a second time.
		if (pMuted == mMuted) {
			return;
		}
		mMuted = pMuted;

		for (int i = 0; mLydListe != null&& i < mLydListe.size(); i++) {
			Lyd myLyd = (Lyd)mLydListe.get(i);


			if (mMuted) {
				myLyd.removeFromMixer();
			} else {
				myLyd.addToMixer();
			}
		}

		setChanged();
		notifyObservers();
	}

	/**
	  * Setter sporets nummer
	  * @param pNr sporets nummer
	  */
	public void setNr(int pNr) {
		mNr = pNr;
	}

	/**
	 * Marks both the track and all its sounds clean, so isDirty returns false until the next
	 * change.
	 */
	public void setClean() {
		mIsDirty = false;

		for (int i = 0; mLydListe != null && i < mLydListe.size(); i++) {
			((Lyd)mLydListe.get(i)).setClean();
		}
	}
}
