package net.evledex.ultinavi.classes;

public class DownloadTaskProgress {
    public long sofar;
    /** 0 or less when the size is unknown. */
    public long total;
}
