package com.solmevia.net;

import com.solmevia.envelopes.server.Main;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.Pathname;

import java.io.File;

/**
 * The <CODE>MessageDirectories</CODE> class names the directories
 * under the data directory where messages are kept, creating them
 * when needed.
 *
 **/
public class MessageDirectories {
    private static final String ArchivesSubdirectory = "archives";
    private static final String NoticesSubdirectory = "notices";

    private static Log log = new LogFile();

    private MessageDirectories() { }

    public static String getArchivesDirectory() {
	return getDirectory(Main.getDataDirectory(), ArchivesSubdirectory);
    }

    public static String getArchivesDirectory(String subdirectory) {
	return getDirectory(getArchivesDirectory(), subdirectory);
    }

    public static String getNoticesDirectory() {
	return getDirectory(Main.getDataDirectory(), NoticesSubdirectory);
    }

    /**
     * @return the pathname of the subdirectory, created if it does not exist
     **/
    public static String getDirectory(String parent, String subdirectory) {
	File dir = new File(parent, subdirectory);
	if (!dir.isDirectory()) {
	    if (dir.mkdirs()) {
		log.println("created " + dir.getPath());
	    } else {
		log.println("unable to create " + dir.getPath());
	    }
	}
	return Pathname.getPathname(dir);
    }
}
