/**
 * Én lyd plassert i komposisjonen for DasMixer: kanal 0 av bufferen fra starttiden, med volumet
 * ganger amplitudekurven og panorert etter pan-kurven (lik effekt, -1 venstre, 1 høyre), begge
 * lest ved tiden siden lydens start.
 */
public class SoundObject
{
	private MyAudioFileBuffer mBuffer;
	private float mSrate;
	private int mFrames;
	private float mPan;
	private float mVolume;
	private boolean mUseCurves;
	private BreakPoints mEnvelope = new BreakPoints();
	private BreakPoints mPanner = new BreakPoints();
	/**
	 * volatile, so a start set by requestTo_setPos on another thread is seen by mix.
	 */
	private volatile double mStart = 0.0; // sekunder

	/** useCurves: true gir amplitude- og pan-kurvene, false fast volum og pan. */
	public SoundObject(MyAudioFileBuffer buffer, float pan, float volume, DasMixer dasMixer, boolean useCurves)
	{
		mBuffer = buffer;
		mSrate = buffer.mSrate;
		// The length is taken once here. Later changes to the buffer's size do not reach mix.
		mFrames = buffer.getChannelData(0).length;
		mPan = pan;
		mVolume = volume;
		mUseCurves = useCurves;
	}

	public BreakPoints getEnvelope()
	{
		return mEnvelope;
	}

	public BreakPoints getPanner()
	{
		return mPanner;
	}

	/** Flytter lydens start til seconds i komposisjonen. */
	public void requestTo_setPos(float seconds)
	{
		mStart = seconds;
	}

	/** Start gitt i rammer i lydens egen samplerate (DasMixer.requestTo_add). */
	void setStartFrame(int startFrame)
	{
		mStart = startFrame / (double) mSrate;
	}

	/** Legger rammene frame0..frame0+n-1 av komposisjonen (44100 Hz) til i out. */
	void mix(float[][] out, long frame0, int n)
	{
		long startFrame = Math.round(mStart * DasMixer.SRATE);
		double step = mSrate / (double) DasMixer.SRATE;
		// j0 is the first output frame at or after the sound's start, and p0 is that frame's
		// position in the sound's own frames. At 22050 Hz, step is 0.5.
		int j0 = (int) Math.max(0, Math.min(n, startFrame - frame0));
		double p0 = (frame0 + j0 - startFrame) * step;
		if (j0 >= n || p0 >= mFrames) return;
		int a = (int) p0;
		// Reads one frame past b, because interpolation needs s[i - a + 1]. Frames past the
		// buffer's end read as 0.
		int b = (int) Math.min(mFrames, p0 + (n - j0) * step + 2);
		short[] s = mBuffer.getChannelData(0, a, b + 1);
		for (int j = j0; j < n; j++)
		{
			long k = frame0 + j - startFrame;
			double pos = k * step;
			int i = (int) pos;
			if (i >= b) break;
			double x = s[i - a] + (pos - i) * (s[i - a + 1] - s[i - a]);
			// The curves are read in seconds since the sound's start, not since the start of the
			// composition.
			double t = k / (double) DasMixer.SRATE;
			double gain = mVolume * (mUseCurves ? mEnvelope.getValue(t) : 1.0);
			double pan = mUseCurves ? mPanner.getValue(t) : mPan;
			// Equal power: pan -1 gives angle 0 (all left), 0 gives both gains about 0.707, and 1
			// gives all right.
			double angle = (Math.max(-1.0, Math.min(1.0, pan)) + 1.0) * Math.PI / 4;
			out[0][j] += (float) (x * gain * Math.cos(angle));
			out[1][j] += (float) (x * gain * Math.sin(angle));
		}
	}
}
// END class SoundObject
