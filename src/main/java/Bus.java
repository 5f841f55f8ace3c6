/**
 * Wraps one buffer taken from an AudioBuffers pool at construction. write and mix both call
 * mixBuffers with the bus buffer and the caller's buffer, in swapped argument order. clear resets
 * the first nFrames frames.
 */
class Bus
{
    int channels;
    AudioBuffers audioBuffers;
    float buffer[][];

    public void write(float[][] ibuf, int nFrames, float volume)
    {
        audioBuffers.mixBuffers(buffer, ibuf, nFrames, volume);
    }
    
    public float[][] getBuffer()
    {
        return buffer;
    }
    
    public void mix(float[][] ibuf, int nFrames, float volume)
    {
        audioBuffers.mixBuffers(ibuf, buffer, nFrames, volume);
    }
    
    public void clear(int nFrames)
    {
        audioBuffers.clearBuffer(buffer, nFrames);
    }
    
    public Bus(int channels, AudioBuffers audioBuffers)
    {
        this.channels = channels;
        this.audioBuffers = audioBuffers;
        buffer = audioBuffers.getBuffer();
    }
}
