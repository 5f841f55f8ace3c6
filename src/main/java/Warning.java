import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Advarsler til brukeren: skrives alltid ut, og vises i en (ikke-modal) dialog når det finnes en
 * skjerm, så den som kaller aldri blir stående og vente.
 */
public class Warning
{
	public static void print(final String msg)
	{
		System.out.println("Warning: " + msg);
		// With no display there is no dialog, so the printed line is the only trace.
		if (GraphicsEnvironment.isHeadless()) return;
		// The dialog is built on the event thread, so print may be called from any thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				JOptionPane pane = new JOptionPane(msg, JOptionPane.WARNING_MESSAGE);
				// Eid av det aktive vinduet, så den vises over en modal editor og kan lukkes der
				JDialog dialog = pane.createDialog(
					KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), "DSP2");
				// On a modal dialog, setVisible would block this event until the dialog closed.
				dialog.setModal(false);
				dialog.setVisible(true);
			}
		});
	}

	/** Skriver ut meldingen og unntaket (e kan være null). */
	public static void print(String msg, Exception e)
	{
		System.out.println("Warning: " + msg);
		if (e != null) e.printStackTrace(System.out);
	}
}
