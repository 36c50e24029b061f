/*
 * Keeps a root directory with interfaces and downloads subfolders, creating all three on
 * construction, and moves files from downloads into interfaces, replacing any existing copy. Other
 * methods resolve names against the interfaces folder to check existence, read the modification
 * time or read the text. A static method copies any file to another through channels.
 */
package filemanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileManager {
    String root;
    File rootFolder;
    File interfacesRootFolder;
    File downloadsRootFolder;


    public static void main(String[] args) {
    }


    public FileManager(String root) {
        // The separator is appended once here and rootFolder adds a second one; both subfolder
        // paths are built from this already terminated root.
        this.root = root + File.separatorChar;
        rootFolder = new File(this.root + File.separatorChar);
        /**
         ********* Create root folder if not exist *********
         */
        if (!rootFolder.exists() || !rootFolder.isDirectory()) {
            rootFolder.mkdirs();
        }
        interfacesRootFolder = new File(this.root + ConstantFileManager.PATH_INTERFACES);
        /**
         ********* Create interfaces folder if not exist *********
         */
        if (!interfacesRootFolder.exists() || !interfacesRootFolder.isDirectory()) {
            interfacesRootFolder.mkdirs();
        }

        downloadsRootFolder = new File(this.root + ConstantFileManager.PATH_INTERFACES_DOWNLOADS);
        /**
         ********* Create downloads folder if not exist *********
         */
        if (!downloadsRootFolder.exists() || !downloadsRootFolder.isDirectory()) {
            downloadsRootFolder.mkdirs();
        }
    }

    public boolean isExistInInterfacesFolder(String fileName) {
        return (new File(interfacesRootFolder, fileName)).exists();
    }

    public boolean moveToInterfacesFolder(String fileName) {
        File file = new File(downloadsRootFolder, fileName);
        return moveFile(file, interfacesRootFolder);
    }

    public boolean moveFile(File file, File destinationFolder) {

        if (destinationFolder.exists() && destinationFolder.isDirectory()) {


            if (file.exists() == false) {
                return false;
            }
            // Removes any same-named file in the destination first, since renameTo can fail when
            // the target already exists; the result of this delete is ignored.
            new File(destinationFolder, file.getName()).delete();
            if (file.renameTo(new File(destinationFolder, file.getName()))) {
                file.delete();
            } else {
                return false;
            }


            return true;
        }
        return false;
    }

    /**
     * Milliseconds since the epoch as given by File.lastModified, which returns 0 when the file
     * does not exist.
     */
    public long getLastModified(String fileName) { // milisec
        return new File(interfacesRootFolder, fileName).lastModified();
    }


    public String getRoot() {
        return root;
    }

    /**
     * Only the string changes; the three File fields keep pointing at the folders resolved in the
     * constructor.
     */
    public void setRoot(String root) {
        this.root = root;
    }

    public static void copyFile(File source, File dest) throws IOException {
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;
        try {
            sourceChannel = new FileInputStream(source).getChannel();
            destChannel = new FileOutputStream(dest).getChannel();
            // A single transferFrom call from position 0 for the source's size; the finally block
            // closes whichever channels were opened, even if opening the destination or the
            // transfer throws.
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        } finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }
        }
    }

    public String readFile(String fileName) {
        final StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(this.interfacesRootFolder, fileName)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so a file holding "ab" and "cd" on two
                // lines reads back as "abcd".
                content.append(line);
            }
        } catch (IOException e) {
            // On a read error the trace is printed and whatever was read so far is returned, an
            // empty string if the file could not be opened.
            e.printStackTrace();
        }
        return content.toString();
    }

}
