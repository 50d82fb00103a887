package net.evledex.ultinavi.classes;

public class CloudVersionCheckerResult {
    public boolean success;
    /** Why the check failed. */
    public String message;
    public CloudVersionInfo cloudVersionInfo;
}
