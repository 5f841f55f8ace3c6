/**
 * Formen på en lydbuffer: kanaler, antall rammer og samplerate. Kommer den fra SoundHolder,
 * bærer den også de innleste samplene.
 */
public class AudioFileInfo
{
	public short channels;
	public int nFrames;
	public float srate;
	/** Samplene per kanal når filen er lest inn av SoundHolder, ellers null. */
	short[][] mSamples = null;

	/**
	 * Only the shape is set here; mSamples stays null.
	 */
	public AudioFileInfo(short channels, int nFrames, float srate)
	{
		this.channels = channels;
		this.nFrames = nFrames;
		this.srate = srate;
	}
}
