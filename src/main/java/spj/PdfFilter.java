package spj;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class PdfFilter extends FileFilter  {
    final Main main;
    PdfFilter(Main main) {
        this.main = main;
    }
    //Accept all directories and all pdf files.
    public boolean accept(File f) {
        // Directories are accepted so the user can browse into them.
        if (f.isDirectory()) {
            return true;
        }

        // The comparison ignores case because getExtension lowercases.
        String extension = Main.getExtension(f);
        if (extension != null && extension.equals("pdf")) {
            return true;
        }
        return false;
    }

    //The description of this filter
    public String getDescription() {
        return "PDF only";
    }
}
