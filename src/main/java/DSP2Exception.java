/**
 * Checked exception whose message constructor prints its stack trace on creation.
 */
class DSP2Exception extends Exception
{
    public DSP2Exception() { }
    public DSP2Exception(String msg) { super(msg); printStackTrace(); }
}
