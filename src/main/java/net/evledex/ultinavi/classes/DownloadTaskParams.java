/*
 * Says what to download and where, plus a tag that DownloadTask copies into its result.
 */
package net.evledex.ultinavi.classes;

import java.io.File;

public class DownloadTaskParams {
    public String url;
    public File targetFile;
    public int tag;
}
