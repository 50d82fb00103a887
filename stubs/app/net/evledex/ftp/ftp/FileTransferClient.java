// Stand-in for the FTP client library that net.evledex.ftp.ftp named (outside code, not available here):
// a thin layer over Apache commons-net with only the members the project calls (LDAsource).
package net.evledex.ftp.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * An FTP session: set host and credentials, connect (port 21, login, binary type), then
 * list, change directory and download, and disconnect. A refused command throws FTPException;
 * a broken connection throws IOException.
 */
public class FileTransferClient {
    private static final int PORT = 21;
    private static final int TIMEOUT_MS = 30_000;

    private final FTPClient ftp = new FTPClient();
    private final AdvancedFTPSettings advancedSettings = new AdvancedFTPSettings();
    private String remoteHost;
    private String userName;
    private String password;

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public AdvancedFTPSettings getAdvancedFTPSettings() {
        return advancedSettings;
    }

    /** Connects to port 21 of the remote host, logs in and sets binary transfers. */
    public void connect() throws IOException, FTPException {
        if (remoteHost == null) {
            throw new FTPException("No remote host set");
        }
        ftp.setConnectTimeout(TIMEOUT_MS);
        ftp.setDefaultTimeout(TIMEOUT_MS);
        ftp.connect(remoteHost, PORT);
        try {
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw refused("Connection refused");
            }
            if (!ftp.login(userName == null ? "anonymous" : userName, password == null ? "" : password)) {
                throw refused("Login refused");
            }
            if (advancedSettings.getConnectMode() == FTPConnectMode.PASV) {
                ftp.enterLocalPassiveMode();
            } else {
                ftp.enterLocalActiveMode();
            }
            if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                throw refused("Binary type refused");
            }
        } catch (IOException | FTPException | RuntimeException e) {
            closeQuietly();
            throw e;
        }
    }

    /** The current remote directory. */
    public String getRemoteDirectory() throws IOException, FTPException {
        requireConnected();
        String dir = ftp.printWorkingDirectory();
        if (dir == null) {
            throw refused("PWD refused");
        }
        return dir;
    }

    public void changeDirectory(String dir) throws IOException, FTPException {
        requireConnected();
        if (!ftp.changeWorkingDirectory(dir)) {
            throw refused("CWD " + dir + " refused");
        }
    }

    /**
     * Lists the current remote directory, with MLSD (exact times) and, if the server refuses
     * that, with LIST. Throws ParseException when a regular file comes without a time.
     */
    public FTPFile[] directoryList() throws IOException, FTPException, ParseException {
        requireConnected();
        org.apache.commons.net.ftp.FTPFile[] entries = ftp.mlistDir();
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            entries = ftp.listFiles();
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw refused("Directory listing refused");
            }
        }
        List<FTPFile> files = new ArrayList<>();
        for (org.apache.commons.net.ftp.FTPFile e : entries) {
            if (e == null || e.getName() == null) {
                continue; // a line that is no entry, such as "total 8"
            }
            if (e.isFile() && e.getTimestamp() == null) {
                throw new ParseException("No modification time for " + e.getName(), 0);
            }
            files.add(new FTPFile(e.getName(), e.isFile(),
                    e.getTimestamp() == null ? null : e.getTimestamp().getTime()));
        }
        return files.toArray(new FTPFile[0]);
    }

    /** Downloads remoteName of the current remote directory to localPath. */
    public void downloadFile(String localPath, String remoteName, WriteMode mode)
            throws IOException, FTPException {
        requireConnected();
        boolean append = mode == WriteMode.APPEND;
        File local = new File(localPath);
        boolean done = false;
        try (OutputStream out = new FileOutputStream(local, append)) {
            done = ftp.retrieveFile(remoteName, out);
        } finally {
            if (!done && !append) {
                local.delete();
            }
        }
        if (!done) {
            throw refused("RETR " + remoteName + " refused");
        }
    }

    /** Logs out and closes the connection; does nothing when not connected. */
    public void disconnect() throws IOException {
        if (!ftp.isConnected()) {
            return;
        }
        try {
            ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }

    private void requireConnected() throws FTPException {
        if (!ftp.isConnected()) {
            throw new FTPException("Not connected");
        }
    }

    private FTPException refused(String what) {
        String reply = ftp.getReplyString();
        return new FTPException(reply == null ? what : what + ": " + reply.trim());
    }

    private void closeQuietly() {
        try {
            ftp.disconnect();
        } catch (IOException ignored) {
            // closing after a failure
        }
    }
}
