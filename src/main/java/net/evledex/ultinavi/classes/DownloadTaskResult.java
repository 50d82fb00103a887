/*
 * Outcome of one DownloadTask run, with the tag and file copied from its params.
 */
package net.evledex.ultinavi.classes;

import java.io.File;

public class DownloadTaskResult {
    public boolean success;
    public boolean cancelled;
    public int tag;
    public File targetFile;
    public String errorMessage;
}
