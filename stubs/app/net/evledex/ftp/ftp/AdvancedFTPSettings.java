// Stand-in for the FTP client library that net.evledex.ftp.ftp named (outside code, not available here):
// a thin layer over Apache commons-net. The settings FileTransferClient.getAdvancedFTPSettings() returns.
package net.evledex.ftp.ftp;

public class AdvancedFTPSettings {
    private FTPConnectMode connectMode = FTPConnectMode.PASV;

    AdvancedFTPSettings() {
    }

    /** Takes effect at the next FileTransferClient.connect(). */
    public void setConnectMode(FTPConnectMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("connect mode is null");
        }
        connectMode = mode;
    }

    FTPConnectMode getConnectMode() {
        return connectMode;
    }
}
