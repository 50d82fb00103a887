// Stand-in for the FTP client library that net.evledex.ftp.ftp named (outside code, not available here):
// a thin layer over Apache commons-net. The server refused a command (login, cd, list, transfer).
package net.evledex.ftp.ftp;

/** Checked, and not an IOException: callers catch it before IOException. */
public class FTPException extends Exception {
    private static final long serialVersionUID = 1L;

    public FTPException(String message) {
        super(message);
    }
}
