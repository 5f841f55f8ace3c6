/**
 * Base type for sample-processing stages with two compute variants, one with input only and one
 * with input and output.
 */
public class DSPCompute
{
    public boolean needsInput = false;
    /**
     * Both default bodies print an error and exit the JVM, so a subclass must override each
     * variant it uses.
     */
    public boolean compute(short[] inBuf, int nF, double tStart, double tEnd) {
        System.out.println("Error. compute(1) is supposed to be overridden " + needsInput);
        System.exit(0);
        return false; }
    public boolean compute(short[] inBuf, short[] outBuf, int nF, double tStart, double tEnd) {
        System.out.println("Error. compute(2) is supposed to be overridden " + needsInput);
        System.exit(0);
        return false; }
    public void init() { }
}
