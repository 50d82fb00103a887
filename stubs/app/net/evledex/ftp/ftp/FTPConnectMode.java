// Stand-in for the FTP client library that net.evledex.ftp.ftp named (outside code, not available here):
// a thin layer over Apache commons-net. How the data connection is opened.
package net.evledex.ftp.ftp;

public enum FTPConnectMode {
    /** The client opens the data connection to an address the server gives (PASV). */
    PASV,
    /** The server opens the data connection back to the client (PORT). */
    ACTIVE
}
