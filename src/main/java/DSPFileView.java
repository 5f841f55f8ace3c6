import java.io.File;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileView;

/**
 * Viser en mappe som inneholder mixer.xml med fil-ikonet, som ett dokument.
 */
public class DSPFileView extends FileView
{
	public Icon getIcon(File f)
	{
		// Every other entry returns null, so the look and feel's default icon is used.
		if (f.isDirectory() && new File(f, "mixer.xml").isFile())
			return UIManager.getIcon("FileView.fileIcon");
		return null;
	}
}
