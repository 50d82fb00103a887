// Stand-in for the FTP client library that net.evledex.ftp.ftp named (outside code, not available here):
// a thin layer over Apache commons-net. One entry of a remote directory listing.
package net.evledex.ftp.ftp;

import java.util.Date;

public class FTPFile {
    private final String name;
    private final boolean file;
    private final Date lastModified;

    FTPFile(String name, boolean file, Date lastModified) {
        this.name = name;
        this.file = file;
        this.lastModified = lastModified;
    }

    /** True for a regular file (not a directory or link). */
    public boolean isFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    /** The server's modification time of the entry. */
    public Date lastModified() {
        return lastModified == null ? null : new Date(lastModified.getTime());
    }
}
