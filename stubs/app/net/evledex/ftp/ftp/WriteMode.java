// Stand-in for the FTP client library that net.evledex.ftp.ftp named (outside code, not available here):
// a thin layer over Apache commons-net. What a download does with an existing local file.
package net.evledex.ftp.ftp;

public enum WriteMode {
    /** Replace the local file. */
    OVERWRITE,
    /** Add the downloaded bytes to the end of the local file. */
    APPEND
}
