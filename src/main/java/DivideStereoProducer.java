/**
 * Lets a producer fill a buffer larger than it can handle in one call. Small requests go straight
 * to the source. Larger ones are produced into a pooled scratch buffer, one chunk at a time, and
 * each chunk is copied into place.
 */
public class DivideStereoProducer
{
    public SoundProducer sourceProducer;
    public int maxNFrames;

    public boolean produceSound(float[][] fbuf1, int nFrames1, AudioBuffers audioBuffers) {
        if (nFrames1 <= maxNFrames)
            return sourceProducer.produceSound(fbuf1, nFrames1, audioBuffers);
        // Produce the sound in chunks of at most maxNFrames frames
        float[][] fbuf = audioBuffers.getBuffer();
        int nFramesRemaining = nFrames1;
        int curFrame = 0;
        while (nFramesRemaining > 0) {
            // For example, with nFrames1 = 1000 and maxNFrames = 256, the chunks are 256, 256, 256
            // and 232 frames.
            int nFrames = Math.min(nFramesRemaining, maxNFrames);
            nFramesRemaining -= nFrames;
            boolean success = sourceProducer.produceSound(fbuf, nFrames, audioBuffers);
            // The chunk is copied even when it failed, so what the source wrote is kept.
            audioBuffers.copyBuffer(fbuf, 0, fbuf1, curFrame, nFrames);
            curFrame += nFrames;
            if (!success) {
                if (nFramesRemaining > 0)
                    audioBuffers.clearBuffer(fbuf1, curFrame, nFramesRemaining);
                // The scratch buffer goes back to the pool on both exit paths.
                audioBuffers.returnBuffer(fbuf);
                return false;
            }
        }
        audioBuffers.returnBuffer(fbuf);
        return true;
    }
    
    public DivideStereoProducer(SoundProducer sourceProducer, int maxNFrames)
    {
        this.sourceProducer = sourceProducer;
        this.maxNFrames = maxNFrames;
    }
}
