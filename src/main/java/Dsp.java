/**
 * Holds an integer sampling frequency and has no methods.
 */
class Dsp
{
    int fSamplingFreq;
}
