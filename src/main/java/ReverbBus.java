/**
 * Each read runs freeVerb in place over the inherited buffer, set fully wet, then calls mix with
 * buf and vol and clear for the same len.
 */
class ReverbBus
	extends Bus
{
	public FreeVerb freeVerb;

	public void read(float buf[][], int len, float vol)
	{
		freeVerb.compute(len, buffer, buffer);
	    mix(buf, len, vol);
		clear(len);
	}

	public void reset()
	{
		freeVerb.reset();
	}

	public ReverbBus(int sz, AudioBuffers abufs, float srate)
	{
		super(sz, abufs);
		freeVerb = new FreeVerb((int)srate);
		freeVerb.setWet(1.0f);
	}
}
// END class ReverbBus
