import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Tømmer filnavn-feltet i MixChooser når brukeren går til en annen mappe. Går til do_run
 * settes til false.
 */
public class InputFieldForceCleaner extends Thread
{
	public MixChooser mixChooser = null;
	public volatile boolean do_run = true;

	public InputFieldForceCleaner()
	{
		// As a daemon thread it does not keep the JVM alive.
		setDaemon(true);
	}

	public void run()
	{
		// mixChooser must be set before start(), since it is read right away.
		File forrige = mixChooser.getCurrentDirectory();
		while (do_run)
		{
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {
				return;
			}
			File mappe = mixChooser.getCurrentDirectory();
			// do_run is checked again so that a stop during the sleep does not clear the field.
			if (do_run && mappe != null && !mappe.equals(forrige))
			{
				forrige = mappe;
				// setFileName runs on the Swing event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						mixChooser.setFileName("");
					}
				});
			}
		}
	}
}
