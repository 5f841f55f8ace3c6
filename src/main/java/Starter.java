/**
 * Entry point that sets a macOS application-name system property, then passes its arguments
 * unchanged to DSP2.main.
 */
public class Starter
{
  public static void main(String[] args)
  {
    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "DSP2");
		DSP2.main(args);
	}

}
