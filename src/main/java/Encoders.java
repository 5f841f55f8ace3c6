/**
 * Hva slags system programmet kjører på.
 */
public class Encoders
{
	/**
	 * This is read once when the class loads; a missing property counts as not Windows.
	 */
	public static boolean isRunningWindows =
		System.getProperty("os.name", "").toLowerCase().startsWith("windows");
}
