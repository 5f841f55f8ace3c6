/*
 * Shows a Swing file chooser for picking mixer files or directories, with its own Ok and Cancel
 * buttons as the accessory instead of the built-in control buttons. A directory holding mixer.xml
 * and no subdirectories is not opened when browsing. The file name field is reached through
 * BasicFileChooserUI: selecting a file writes its name there, and outside Windows getName clears
 * it when the parent directory's name changes. myShowDialog starts an InputFieldForceCleaner bound
 * to this chooser, then sets its do_run flag to false once the dialog returns.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
* File chooser for mixer files and directories.
*/
class MixChooser extends JFileChooser {

String mNavn;
InputFieldForceCleaner inputFieldForceCleaner=null;

/**
 * The Cancel label comes translated from prefs, while the Ok label is fixed; the two buttons close
 * the dialog with APPROVE_OPTION or CANCEL_OPTION.
 */
MixChooser(String navn, boolean filter, Prefs prefs) {
	System.out.println("MixChooser:" + navn);
	this.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	this.addChoosableFileFilter(new DSPFileFilter(filter));
	this.setFileView(new DSPFileView());
	mNavn = navn;
	this.setControlButtonsAreShown(false);
	JButton okb = new JButton("Ok");
	JButton cancelb = new JButton(prefs.tr("DSP2_filechooser_cancel"));
	JPanel okcancel = new JPanel(new GridLayout(2, 1));
	okcancel.add(okb);
	okcancel.add(cancelb);
	this.setAccessory(okcancel);
	okb.addActionListener(
		new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				MixChooser.this.approveSelection();
			}
		}
	);
	cancelb.addActionListener(
		new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				MixChooser.this.cancelSelection();
			}
		}
	);
}

public int myShowDialog(String title) {

	inputFieldForceCleaner = new InputFieldForceCleaner();
	inputFieldForceCleaner.mixChooser = this;
	inputFieldForceCleaner.start();
	// showDialog blocks until the dialog closes, so do_run is cleared only after the user is done.
	int ret = this.showDialog(null, title);
	inputFieldForceCleaner.do_run = false;
	return ret;

}

/**
* Returns true if directory does not contain mixer.xml file, or it 
* contains directories.
*/
public boolean isTraversable(File f) {
	// The first subdirectory found returns true at once, so a folder with both mixer.xml and a
	// subfolder is still entered, while one with mixer.xml alone is not. A directory that cannot
	// be listed is traversable, and plain files never are.
	if (f.isDirectory()) {
		File[] cont = f.listFiles();
		if(cont!=null) {
			boolean traversable = true;
			for (int i = 0;i<cont.length;i++) {
				File x = cont[i];
				if (x.isDirectory()) return true;
				else 
				if (x.isFile()) {
					if (x.getName().equals("mixer.xml")) traversable=false;	
				}
			}
			return traversable;
		}
		else return true;
		
		
	} else return false;
}

// Outside Windows, clears the file name field whenever browsing moves
// to a different directory.

File lastdir = null;

public String getName(File f) {

	if(Encoders.isRunningWindows) return super.getName(f);
	File parent = f.getParentFile();
	// Only the names of the directories are compared, not their full paths, and the very first
	// call also clears the field.
	if(lastdir==null || (parent!=null && !parent.getName().equals(lastdir.getName()))) {
		if(lastdir!=null && parent!=null) System.out.println("ai4erfwef: "+parent.getName()+", "+lastdir.getName());
		setFileName("");
		lastdir = parent;
	}
	return f.getName();
	
}

public void setFileName(String fn) {

	// If the UI is not a BasicFileChooserUI, the field is left as it is.
	if( !(getUI() instanceof BasicFileChooserUI) ) {
		System.out.println("gakk");
		return;
	}
	BasicFileChooserUI chooserUI = (BasicFileChooserUI) getUI();
	System.out.println("Setting name: -" + fn + "-");
	chooserUI.setFileName(fn);
}

public String getFileName() {

	BasicFileChooserUI chooserUI = (BasicFileChooserUI) getUI();
	return chooserUI.getFileName();

}

public void setSelectedFile(File f) {
	super.setSelectedFile(f);
	if (f==null) {
		System.out.println("ai1");
		setFileName("");
		return;
	}
	if (f.isDirectory()) {
		System.out.println("ai2 "+f.getName());
		setFileName(f.getName());
	}	else	{
		     System.out.println("ai3");
			setFileName(f.getName());
		}		
} 

public void setCurrentDirectory(File f) {
	super.setCurrentDirectory(f);
}


/**
 * Sets up the language prefs, opens the chooser on its own and prints the option code it returns.
 */
public static void main(String[] args) {

	Prefs prefs = new Prefs();
	DSP2.settSpraak(prefs);
	MixChooser f = new MixChooser("",true,prefs);
	System.out.println(f.myShowDialog(prefs.tr("DSP2_aapne_komp_title")));


}

}
