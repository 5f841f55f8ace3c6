/*
 * Holds one mono sound for an audio editor and notifies observers as it changes. The sound is a
 * sample buffer wrapped in a SoundObject for the mixer, with amplitude and pan curves bound to
 * that object's envelope and panner, plus lists of named curves and parameters. The constructor
 * runs opprettNy, which takes timing and samples from an optional input sound and then either
 * copies its curves and parameters or asks the subclass to create them. lagLyd renders new samples
 * block by block through the subclass's DSPCompute. Playback goes through the mixer's single-file
 * player, and a Swing timer polls its position to move the play marker.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Observable;

import javax.swing.Timer;

/**
 * Representerer en lyd med samples, amplitude- og pan-kurver, egne kurver og parametre,
 * og styrer avspilling av lyden.
 */
abstract class Lyd extends Observable {

	/**
	 * Each colour channel is drawn independently from the range 0.7 up to but not including 0.9,
	 * so the background is always a light, slightly tinted grey.
	 */
	public Color backgroundColor=new Color(
		0.7F+(float)Math.random()*0.2F,
		0.7F+(float)Math.random()*0.2F,
		0.7F+(float)Math.random()*0.2F);

	protected Lyd mInnLyd = null;
	protected String mID = null;
	protected String mNavn = null;
	protected double mOrigStartTime = 0.0;
	protected double mStartTime = 0.0;
	protected double mVarighet = 4.0;		 // in seconds
	protected double mSampleRate = 44100.0; // in Hz
	/**
	 * Number of frames in the buffer; set only by allokerSamples and setSample.
	 */
	protected int mNSamples = 0;

	/**
	 * Raw lists: mKurveListe holds Kurve objects and mParameterListe holds Parameter objects.
	 * opprettNy and resetLister replace both with new empty lists.
	 */
	protected LinkedList mKurveListe = null;
	protected LinkedList mParameterListe = null;
	private boolean mParamEndret = false; // Settes når parametre endres


	// Variabler som har med tilstanden til lyden å gjøre
	private boolean mIsDirty = false;
	private Kurve mAmpKurve = null;
	private Kurve mPanKurve = null;
	/**
	 * Exposed through getMaxVal.
	 */
	private short mMaxVal = 32200;
	private short mMinVal = 0;
	private boolean mIsStopped = true;
	private boolean mIsPaused = false;
	private Markor mSpilleMarkor = null;
	protected Prefs mPrefs = null;
	protected UndoSupport mUndoSupport = new UndoSupport();
	private Timer mPlayTimer = null;
	private TimerHit mTimerHit = null;
	/**
	 * Poll period of the playback timer, in milliseconds.
	 */
	private int mTimerUpdate = 20;
	/**
	 * At pause this is the player time; resume turns it into the player time that passed since the
	 * pause and adds it to mPauseDiff.
	 */
	private double mPauseTime = 0.0;
	private double mPauseDiff = 0.0;
	/**
	 * All sample reads and writes go to channel 0 of this buffer; allokerSamples and setSample
	 * replace it together with soundObject.
	 */
	MyAudioFileBuffer myAudioFileBuffer = null;
	public SoundObject soundObject = null;
	public DasMixer dasMixer = null;

	/**
	 * The algorithm name forms the default ID and decides whether opprettNy copies the input's
	 * curves and parameters.
	 */
	abstract String getAlg();
	abstract int getType();

	/**
	 * opprettNy calls these when there is no input sound or the input uses a different algorithm;
	 * they are expected to fill mKurveListe and mParameterListe.
	 */
	abstract void setKurver();
	abstract void setParametre();


    Lyd(Lyd innLyd,String id, Prefs prefs) {
        mPrefs = prefs;
        dasMixer=DasMixer.uberThis;

        // A null or empty id inherits the input's ID, or else becomes algorithm + "-" +
        // toString().
        if (id==null ||id.equals(""))
        {
	        if (innLyd != null) mID = innLyd.mID;
	        else                mID = getAlg() + "-" + this.toString();
        }
        else mID=id;

        if (innLyd != null) mNavn = innLyd.getNavn();
        else
        {
	        // Without an input, the name is the ID text before the first '-'. For example, ID
	        // "Sinus-x" gives name "Sinus", and an ID with no '-' is used whole.
	        if (mID.indexOf("-")!=-1)
	        	mNavn = mID.substring(0,mID.indexOf("-"));
	        else mNavn=mID;
	    }

		// An IOException from opprettNy is only reported, so construction still finishes.
		try {
			opprettNy(innLyd);
		} catch (IOException ioe) {
			Warning.print("IOException", ioe);
		}
	}

	public void cleanup()
	{
		mInnLyd=null;
		this.deleteObservers();
	}

	/**
	 * Guards against adding the same SoundObject twice. removeFromMixer always clears it, and
	 * addToMixer sets it even when it only printed a warning.
	 */
	boolean isInMixer=false;
	/* MIXER functionality */
	public void removeFromMixer()
	{
		if (isInMixer)
		{
			dasMixer.requestTo_remove(soundObject);
		}
		else System.out.println("Warning. Trying to remove Sound not in mixer");
		isInMixer=false;
	}
	public void addToMixer()
	{
		if (soundObject==null)
		{
			Warning.print("soundObject==null",null);
			return;
		}
		if (isInMixer) System.out.println("Warning. Trying to add Sound already in mixer");
		else	dasMixer.requestTo_add(soundObject, (int)(mSampleRate*mStartTime));
		isInMixer=true;
	}


	final int blockSize=16384;
	public boolean canCompute() {
		return true;
	}
	/**
	 * Subclasses must override this. The default prints an error and terminates the JVM.
	 */
	public DSPCompute makeCompute() {
		System.out.println("Error. makeCompute must be overriden by subclass.");
		System.exit(0);
		return null;
	}
	/**
	 * Renders the whole sound in blocks of blockSize frames, passing each block's start and end
	 * time in seconds to the DSP. For example, with 40000 frames the blocks are 0–16384 and
	 * 16384–32768. The third block would end at 49152, past 40000, so it shrinks to 7232 frames
	 * and the loop ends. An interrupt, which report preserves, stops rendering early.
	 */
	public void lagLyd()
	{
		DSPCompute dsp=makeCompute();
		int pos = 0;
		int end = blockSize;
		short []toSamples=new short[blockSize];
		short []fromSamples=new short[blockSize];
		double	startT=0;
		double  endT=0;

		int T=blockSize;
		boolean stepping;
		// Peak updates are switched off while blocks are written and regenerated once at the end.
		myAudioFileBuffer.updatePeaks=false;
		while (!Thread.currentThread().isInterrupted())
		{
			report((double) pos / mNSamples);
			stepping=end<=mNSamples;
			if (!stepping) T=mNSamples-pos;
			else T=blockSize;
			endT=startT+T/mSampleRate;
			// get samples from indata if needed
			if (dsp.needsInput==true) {
				mInnLyd.getSamples(fromSamples,pos,pos + T);
				dsp.compute(fromSamples,toSamples,T,startT,endT);
			} else
				dsp.compute(toSamples,T,startT,endT);
			setSamples(toSamples, pos, pos + T);
			if (!stepping) break;
			end+=blockSize;
			pos+=blockSize;
			startT+=blockSize/mSampleRate;
		}

		myAudioFileBuffer.updatePeaks=true;
		myAudioFileBuffer.generateNewPeaks();

		// The rendered samples now match the parameters, so the changed flag is cleared before
		// observers are told.
		setParamEndret(false);
		setChanged();
		notifyObservers();
	}

	/**
	 * Copies timing, name and the changed flag from the input before allocating, so the buffer
	 * size follows the input's duration and sample rate.
	 */
	public void opprettNy(Lyd innLyd) throws IOException {
		System.out.println("Lyd.opprettNy");
		mInnLyd = innLyd;
		if (innLyd != null) {
			System.out.println("Lyd.opprettNy,innLyd alg:"+innLyd.getAlg());
			mID = innLyd.mID;
			mNavn = innLyd.mNavn;
			mStartTime = innLyd.mStartTime;
			mVarighet = innLyd.mVarighet;
			mSampleRate = innLyd.mSampleRate;
			mParamEndret = innLyd.mParamEndret;
		}

		// The play marker is created fresh for each new sound.
		mSpilleMarkor = new Markor();

		// allokerSamples also creates soundObject, which the curve setup below needs.
		allokerSamples();

		// Fyll samples med verdier
		if (innLyd != null) {
			// Copies the input's samples in chunks of 4096 frames. For example, 10000 frames are
			// copied as 0–4096, 4096–8192 and 8192–10000.
			int offset=0;
			int total=innLyd.getNSamples();
			short []otherSamples=new short[4096];
			this.myAudioFileBuffer.updatePeaks=false;
			do
			{
				int nPt = offset+4096;
				if (nPt > total) nPt = total;
				System.out.println("Lyd.opprettNy, copy from "+offset+" to "+nPt+". Len: "+total);

				innLyd.getSamples(otherSamples,offset, nPt);
				setSamples(otherSamples,offset, nPt);
				offset=nPt;
			}
			while (offset<total);
			this.myAudioFileBuffer.updatePeaks=true;
			this.myAudioFileBuffer.generateNewPeaks();
		}

		// Ampkurve
		Kurve ampKurve=allocAmpKurve();
		ampKurve.leggTil(0.0, 1.0);
		ampKurve.leggTil(mVarighet, 1.0);
		ampKurve.setColor(mPrefs.ampKurveColor);
		ampKurve.breakpoints=soundObject.getEnvelope();

		// Pan kurve
		Kurve panKurve=allocPanKurve();
		panKurve.leggTil(0.0, 0.0);
		panKurve.leggTil(mVarighet, 0.0);
		panKurve.setColor(mPrefs.panKurveColor);
		panKurve.breakpoints=soundObject.getPanner();

		// Kurver og parametre
		mKurveListe = null;
		mKurveListe = new LinkedList();

		mParameterListe = null;
		mParameterListe = new LinkedList();

		// Curves and parameters are copied only from an input with the same algorithm; otherwise
		// the subclass builds its own defaults.
		if (innLyd != null && innLyd.getAlg().equals(getAlg())) {
			kopierKurver(innLyd);
			kopierParametre(innLyd);
		} else {
			setKurver();
			setParametre();
		}
		System.out.println("Lyd.opprettNy,mStartTime :"+mStartTime);
		System.out.println("Lyd.opprettNy,mVarighet  :"+mVarighet);
		System.out.println("Lyd.opprettNy,mSampleRate:"+mSampleRate);
		System.out.println("Lyd.opprettNy,mNSamples  :"+mNSamples);

		// A newly created sound starts clean and stopped.
		mIsDirty = false;

		// Tilstanden
		mIsStopped = true;
		mIsPaused = false;

		setChanged();
		notifyObservers();
	}

	/**
	 * mKurveListe must already exist, so call this only after opprettNy.
	 */
	public void setUndoSupport(UndoSupport undoSupport) {
		mUndoSupport = undoSupport;
		if (mAmpKurve != null)	 mAmpKurve.setUndoSupport(mUndoSupport);
		if (mPanKurve != null)	 mPanKurve.setUndoSupport(mUndoSupport);
		for (int i = 0; i < mKurveListe.size(); i++)
			(	(Kurve) mKurveListe.get(i)).setUndoSupport(mUndoSupport);
	}

	/**
	 * Needs soundObject, so it must run after allokerSamples. The curve spans 0..1 and its
	 * breakpoints are this sound's envelope.
	 */
	public Kurve allocAmpKurve() {
		 mAmpKurve=new Kurve(mPrefs.tr("DSP2_amp"), 0.0, 1.0,mUndoSupport);
		 mAmpKurve.breakpoints=soundObject.getEnvelope();
		 return mAmpKurve;
	}

	/**
	 * Spans -1..1 and binds to the SoundObject's panner.
	 */
	public Kurve allocPanKurve() {
		mPanKurve = new Kurve(mPrefs.tr("DSP2_pan"), -1.0, 1.0,mUndoSupport);
		mPanKurve.breakpoints=soundObject.getPanner();
		return mPanKurve;
	}
	public void resetLister()
	{
		mKurveListe = null;
		mKurveListe = new LinkedList();

		mParameterListe = null;
		mParameterListe = new LinkedList();
	}

	/**
	 * Linear search that returns the first curve whose name matches, or null if none does.
	 */
	Kurve finnKurve(String navn) {
		for (int nr = 0; nr < mKurveListe.size(); nr++) {
			Kurve kurve = (Kurve) mKurveListe.get(nr);
			if (navn.equals(kurve.getNavn()))
				return kurve;
		}
		return null;
	}

	Parameter finnParameter(String navn) {
		for (int nr = 0; nr < mParameterListe.size(); nr++) {
			Parameter param = (Parameter) mParameterListe.get(nr);
			if (navn.equals(param.getName()))
				return param;
		}
		return null;
	}

	/**
	 * Builds new Kurve objects and adds points one by one, so the copies do not share point lists
	 * with the input. Only the amplitude and pan copies are bound to this sound's envelope and
	 * panner before modifyBreakpoints is called.
	 */
	private void kopierKurver(Lyd innLyd) {
		// Kopier amplitude kurven
		Kurve tmpKurve = innLyd.getAmpKurve();
		Kurve nyKurve = new Kurve(tmpKurve.getNavn(), tmpKurve.getMinY(),
								  tmpKurve.getMaxY(), mUndoSupport);
		nyKurve.setColor(tmpKurve.getColor());
		for (int i = 0; i < tmpKurve.getSize(); i++)
			nyKurve.leggTil(tmpKurve.get(i).x, tmpKurve.get(i).y);
		mAmpKurve = nyKurve;
		mAmpKurve.breakpoints=soundObject.getEnvelope();
		mAmpKurve.modifyBreakpoints();

		// Kopier pan-kurven
		tmpKurve = innLyd.getPanKurve();
		nyKurve = new Kurve(tmpKurve.getNavn(), tmpKurve.getMinY(),
								  tmpKurve.getMaxY(), mUndoSupport);
		nyKurve.setColor(tmpKurve.getColor());
		for (int i = 0; i < tmpKurve.getSize(); i++)
			nyKurve.leggTil(tmpKurve.get(i).x, tmpKurve.get(i).y);
		mPanKurve = nyKurve;
		mPanKurve.breakpoints=soundObject.getPanner();
		mPanKurve.modifyBreakpoints();

		// Kopier kurvene i kurvelisten
		for (int nr = 0; nr < innLyd.mKurveListe.size(); nr++) {
			Kurve kurve = (Kurve) innLyd.mKurveListe.get(nr);
			nyKurve = new Kurve(kurve.getNavn(), kurve.getMinY(),
								kurve.getMaxY(), mUndoSupport);
			nyKurve.setColor(kurve.getColor());
			for (int i = 0; i < kurve.getSize(); i++)
				nyKurve.leggTil(kurve.get(i).x, kurve.get(i).y);
			mKurveListe.add(nyKurve);
		}
	}

	/**
	 * Each parameter is recreated from its name, value, minimum and maximum.
	 */
	private void kopierParametre(Lyd innLyd) {
		for (int nr = 0; nr < innLyd.mParameterListe.size(); nr++) {
			Parameter param = (Parameter) innLyd.mParameterListe.get(nr);
			Parameter nyParam = new Parameter(param.getName(),
											  param.getVal(),
											  param.getMin(),
											  param.getMax());
			mParameterListe.add(nyParam);
		}
	}

	/**
	 * Only a real change marks parameters as changed and notifies observers. The loop stops at the
	 * first matching name whose value changed, but skips past matches that already hold val.
	 */
	public void setParameter(String key, double val) {
		for (int nr = 0; nr < mParameterListe.size(); nr++) {
			Parameter param = (Parameter) mParameterListe.get(nr);
			if (param.getName().equals(key)) {
				if (param.getVal()!=val)
				{
					param.setVal(val);
					System.out.println("Lyd.setParameter "+key+"="+val);
					mParamEndret = true;
					setChanged();
					notifyObservers();
					break;
				}
			}
		}
	}

	public void setParamEndret(boolean res) {
		mParamEndret = res;
	}
	/**
	 * Collapses the marker to a single point at t. An unchanged t returns early, so timer ticks at
	 * the same position send no notifications.
	 */
	public void setSpilleMarkor(double t) {
		if (t == mSpilleMarkor.getFraVerdi())	return;

		mSpilleMarkor.setFraVerdi(t);
		mSpilleMarkor.setTilVerdi(t);
		setChanged();
		notifyObservers();
	}
	public void setNavn(String navn) {
		mNavn = navn;
	}
	public void setStartTime(double startTime) {
		setStartTime(startTime,false);
	}
	/**
	 * A negative time is clamped to 0. The SoundObject position and the mixer's end time (start +
	 * duration) always update, but observers are notified only when force is true.
	 */
	public void setStartTime(double startTime, boolean force) {
		if (startTime == mStartTime) return;
		if (startTime<0.0) startTime=0.0;
		mStartTime=startTime;
		soundObject.requestTo_setPos((float)mStartTime);

		// update mixer
		Mikser.uberThis.incEndTime((float)mStartTime+(float)mVarighet);
		mIsDirty = true;
		if (!force) return;
		setChanged();
		notifyObservers();
	}

	/**
	 * Propagates the new duration to every list curve and to the amplitude and pan curves. The
	 * sample buffer keeps its size.
	 */
	public void setVarighet(double varighet) {
		if (varighet == mVarighet)	return;
		System.out.println("Lyd.setVarighet:"+varighet+",var:"+mVarighet);
		mVarighet = varighet;

		for (int i = 0; i < mKurveListe.size(); i++)
			((Kurve) mKurveListe.get(i)).setVarighet(varighet);
		mAmpKurve.setVarighet(varighet);
		mPanKurve.setVarighet(varighet);

		mIsDirty = true;
		setChanged();
		notifyObservers();
	}

	/**
	 * The new rate is recorded and marked as a parameter change, but the buffer keeps its size.
	 */
	public void setSampleRate(double sampleRate) {
		if ( sampleRate == mSampleRate)
			return;
		mSampleRate = sampleRate;
		mParamEndret = true;

		mIsDirty = true;
		setChanged();
		notifyObservers();
	}

	public void setRemainingSamplesEmpty() {
		this.myAudioFileBuffer.setRemainingDataEmpty();
	}

	public void setSamples(short[] otherSamples, int start, int end) {
		this.myAudioFileBuffer.setChannelData(0,otherSamples,start,end);
	}


	public void setSamples(short[] otherSamples, int offset) {
		this.myAudioFileBuffer.setChannelData(0,otherSamples,offset);
	}


	/**
	 * A length mismatch resets the duration from the array length and reallocates. For example,
	 * 88201 samples at 44100 Hz gives 2.0 s, which allokerSamples() maps back to 88201 samples.
	 */
	public void setSamples(short[] otherSamples) {
		if (otherSamples.length != mNSamples) {
			try {
				mVarighet = (otherSamples.length - 1) / mSampleRate;
				allokerSamples(otherSamples.length);
			} catch (IOException ioe) {
				Warning.print("IOexception", ioe);
			}
		}
		this.myAudioFileBuffer.setChannelData(0,otherSamples);
	}

	// Laster lyden fra gitt sti inn i bufferen
	public boolean setSample(String path) {
		  SoundHolder soundHolder = SoundHolder.uberthis;
		  soundHolder.addSound(path, (float) mSampleRate,null,null);

		  if (!soundHolder.waitForSound(path))     return false;
		  AudioFileInfo afi=soundHolder.getAudioFileInfo(path, (float) mSampleRate);
		  myAudioFileBuffer = new MyAudioFileBuffer(afi);
		  soundObject = new SoundObject(myAudioFileBuffer, 0.0F, 0.7F, DasMixer.uberThis, true);
		  if (mAmpKurve!=null)
		  {
			  mAmpKurve.breakpoints=soundObject.getEnvelope();
			  mAmpKurve.modifyBreakpoints();
		  }
		  if (mPanKurve!=null)
		  {
			mPanKurve.breakpoints=soundObject.getPanner();
			mPanKurve.modifyBreakpoints();
			}
		  mNSamples = afi.nFrames;
		  setVarighet((float) (afi.nFrames - 1) / (float) mSampleRate);
		  mIsDirty = true;
		  return true;
	}

	/**
	 * A zero-filled array sized to the current frame count.
	 */
	public short[] getEmptySamples() {
	   return new short[mNSamples];
	}

	public short[] getSamples()
	{
		return this.myAudioFileBuffer.getChannelData(0);
	}

	public short[] getSamples(int start,int end)
	{
		return myAudioFileBuffer.getChannelData(0,start,end);
	}

	public void getSamples(short[] samples, int start, int end)
	{
		myAudioFileBuffer.getChannelData(samples,0,start, end);
	}

	/**
	 * Writes the frames start..end into samples beginning at index offset.
	 */
	public void getSamples(short[] samples,int offset, int start, int end)
	{
		myAudioFileBuffer.getChannelData(samples,offset,0,start,end);
	}

	/**
	 * Creates a one-channel buffer of N frames and a new SoundObject for it. Any existing
	 * amplitude and pan curves are rebound to the new envelope and panner.
	 */
	public void allokerSamples(int N) throws IOException {
		mNSamples = N;
		AudioFileInfo info=new AudioFileInfo((short)1, N, (float)this.mSampleRate);
		myAudioFileBuffer = new MyAudioFileBuffer(info);
		 soundObject = new SoundObject(myAudioFileBuffer, 0.0F, 0.7F,
									   DasMixer.uberThis, true);
		if (mAmpKurve!=null)
		{
			mAmpKurve.breakpoints=soundObject.getEnvelope();
			mAmpKurve.modifyBreakpoints();
		}
		if (mPanKurve!=null)
		{
			mPanKurve.breakpoints=soundObject.getPanner();
			mPanKurve.modifyBreakpoints();
		}
	}

	/**
	 * Adds one frame to the truncated product. For example, 4 s × 44100 Hz gives 176400 + 1 =
	 * 176401 frames.
	 */
	public void allokerSamples() throws IOException {
		allokerSamples((int) (mSampleRate * mVarighet) + 1);
	}

	public void setClean() {
		mIsDirty = false;
	}

	/**
	 * Sends progress to observers as a Double percentage, so 0.25 becomes 25.0. The 1 ms sleep
	 * yields, and an interrupt is restored on the thread so lagLyd's loop sees it and stops.
	 */
	protected void report(double percent) {
	  try {
		  setChanged();
		  notifyObservers(new Double(percent * 100));
		  Thread.sleep(1);
	  } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
	}

	/** Starter avspilling av denne lyden */
	public void play() {
		System.out.println("Lyd.play");
		System.out.println("mStartTime :"+mStartTime);
		System.out.println("mVarighet  :"+mVarighet);
		System.out.println("mSampleRate:"+mSampleRate);
		System.out.println("mNSamples  :"+mNSamples);

		// Any current playback is stopped first, which also resets the marker and pause
		// bookkeeping.
		stopp();

		mIsStopped = false;
		mIsPaused = false;
		mOrigStartTime = 0;
		mPauseTime = 0;
		mPauseDiff = 0;
		mTimerHit = new TimerHit();
		mPlayTimer = new Timer(mTimerUpdate, mTimerHit);
		// A zero initial delay makes the first position poll happen at once, followed by one every
		// mTimerUpdate ms.
		mPlayTimer.setInitialDelay(0);
		dasMixer.addSingleFilePlayer(myAudioFileBuffer, 0);
		mPlayTimer.start();
		setChanged();
		notifyObservers();
	} // play

	/**
	 * Stops the timer and records the player time, which resume uses to measure the pause.
	 */
	public synchronized void pause() {
		System.out.println("pause?");
			mIsStopped = false;
			mIsPaused = true;
			dasMixer.pauseSingleFilePlayer();
			if (mPlayTimer != null) mPlayTimer.stop();
			mPlayTimer = null;
			mPauseTime = dasMixer.getSingleFilePlayerTime();
			setChanged();
			notifyObservers();
	} // pause

	/**
	 * Measures the pause from the recorded player time, adds it to mPauseDiff, resumes the player,
	 * and starts a new timer.
	 */
	public synchronized void resume() {
		System.out.println("resume?");
			mIsStopped = false;
			mIsPaused = false;

			mPauseTime = dasMixer.getSingleFilePlayerTime() - mPauseTime;
			mPauseDiff += mPauseTime;
			dasMixer.resumeSingleFilePlayer();
			mTimerHit = new TimerHit();
			mPlayTimer = new Timer(mTimerUpdate, mTimerHit);
			mPlayTimer.setInitialDelay(0);
			mPlayTimer.start();
			setChanged();
			notifyObservers();
	} // resume

	/** Stopp avspilling av denne lyden */
	public void stopp() {
		System.out.println("stopp?");
		dasMixer.stopSingleFilePlayer();
		if (mPlayTimer != null) mPlayTimer.stop();
		mPlayTimer = null;
		mIsStopped = true;
		mIsPaused = false;
		mPauseTime = 0;
		mPauseDiff = 0;
		// The marker returns to 0, and setSpilleMarkor notifies only if it was elsewhere.
		setSpilleMarkor(0);
		setChanged();
		notifyObservers();
	} // stopp

	/** Simple class used for timing */
	private class TimerHit implements ActionListener {
		private double mPlayTime = 0;

		public double getTime() {
			return mPlayTime;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			if (dasMixer.isSingleFilePlayerPlaying())	{
				mPlayTime = dasMixer.getSingleFilePlayerTime();

				setSpilleMarkor(mPlayTime);
			} else stopp();
		}
	} // class TimerHit

	// GET-metoder
	public Lyd getInnLyd() {
		return mInnLyd;
	}
	public String getNavn() {
		return mNavn;
	}
	public String getID() {
		return mID;
	}
	public double getStartTime() {
		return mStartTime;
	}
	public double getVarighet() {
		return mVarighet;
	}
	public double getSampleRate() {
		return mSampleRate;
	}
	public int getNSamples() {
		return mNSamples;
	}
	public int getSampleMemoryUsage() {
		return mNSamples * 2; // To bytes per sample
	}
	public Kurve getAmpKurve() {
		return mAmpKurve;
	}
	public Kurve getPanKurve() {
		return mPanKurve;
	}
	public short getMaxVal() {
		return mMaxVal;
	}
	public LinkedList getKurveListe() {
		return mKurveListe;
	}
	public LinkedList getParameterListe() {
		return mParameterListe;
	}
	public boolean isParamEndret() {
		return mParamEndret;
	}
	public boolean isDirty() {
		return mIsDirty;
	}
	/**
	 * Playing means neither paused nor stopped.
	 */
	public boolean isPlaying() {
		return (mIsPaused || mIsStopped ? false: true);
	}
	public boolean isPaused() {
		return mIsPaused;
	}
	public boolean isStopped() {
		return mIsStopped;
	}
	public Markor getSpilleMarkor() {
		return mSpilleMarkor;
	}

	// "Hjelpemetoder"

	/** Gir kurven med gitt navn.
	*/
	public Kurve getKurve(String navn) {
		for (int i = 0; i < mKurveListe.size(); i++) {
			Kurve kurve = (Kurve) mKurveListe.get(i);
			if ((kurve.getNavn()).equals(navn)) return kurve;
		}
		return null;
	}

	/** Gir verdien til kurven med gitt navn ved tid t, eller 0 om kurven ikke finnes. */
	public double getValue(String navn, double t) {
		Kurve kurve = getKurve(navn);
		if (kurve != null)
			return kurve.getValue(t);
		return 0;
	}

	/** Gir parameteren med gitt navn.
	*/
	public Parameter getParameter(String navn) {
		for (int i = 0; i < mParameterListe.size(); i++) {
			Parameter param = (Parameter) mParameterListe.get(i);
			if ((param.getName()).equals(navn)) return param;
		}
		return null;
	}
} // class Lyd
