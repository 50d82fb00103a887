package net.evledex.lda;

import java.util.Comparator;
import java.util.Date;

/**
 * Represent a remote FTP file
 *
 */
public class LDAftpFile {
	
    /** Name of the file */
	public String name;

    /** Time and date of last modification of the file */
	public Date modificationTime;

    public enum LDAFtpMode {
        /** Undefined mode */
        LDAFtpModeUndefined,
        /** Listing mode */
        LDAFtpModeListing,
        /** File retrieval mode */
        LDAFtpModeFile
    };
    
	/**
	 * Orders files oldest first by modification time; a null time throws. Being an inner class, it
	 * needs an LDAftpFile instance to create.
	 */
	public class ModificationTimeComparer implements Comparator<LDAftpFile> {
		@Override
		public int compare(LDAftpFile ftpfile1, LDAftpFile ftpfile2) {
			return ftpfile1.modificationTime.compareTo(ftpfile2.modificationTime);
		}
	}
}
