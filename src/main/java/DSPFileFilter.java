/*
 * Swing file filter for choosing a mix directory holding a mixer.xml file. Files named mixer.xml
 * always pass. Other files never pass. Directories always pass when saving, but only pass when
 * loading if they contain a subdirectory or a mixer.xml.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class DSPFileFilter extends FileFilter{
    boolean isLoading;
    long starttime = System.currentTimeMillis();

    @Override
    public boolean accept(File f) {
        if ((f.isFile()) && ((f.getName().equals("mixer.xml"))))
            return true;
        if (!f.isDirectory()) return false;
        // With isLoading false (saving), every directory is shown so any target folder can be
        // chosen.
        if (!isLoading) return true;
        // When loading, only show directories that contain subdirectories or a mixer.xml
        File flist[] = f.listFiles();
        // listFiles returns null when the directory can't be read, so it is hidden rather than
        // failing.
        if (flist == null) return false;
        for (int i = 0; i < flist.length; i++) {
                File ftmp = flist[i];
                if (ftmp.isDirectory()) return true;
                if ((ftmp.isFile()) && ((ftmp.getName().equals("mixer.xml"))))
                    return true;
            }
        return false;
    }
    
    @Override
    public String getDescription() { 
        return("DSP mixes only");
    }
    
    public DSPFileFilter(boolean isLoading) {
        this.isLoading = isLoading;
    }
}
