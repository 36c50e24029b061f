/*
 * Message texts for file moves and two relative folder names, each ending in the platform
 * separator so FileManager can append them directly to its root path.
 */
package filemanager;

import java.io.File;

public class ConstantFileManager {

    public static final String SUCCESS = "File moved successfully";
    public static final String FAIL = "Failed to move the File";
    public static final String FILE_NOT_EXIST = "file doesn't exist (in the internal memory)";
    public static final String FILE_ALREADY_UPDATED = "The file is already updated!";
    public final static String PATH_INTERFACES_DOWNLOADS = "downloads" + File.separatorChar;
    public final static String PATH_INTERFACES = "interfaces" + File.separatorChar;
}
