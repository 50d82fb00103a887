package net.evledex.ultinavi.classes;

/** The newest published version of the app, as the web service tells it. */
public class CloudVersionInfo {
    public int version;
    public String versionName;
    public String downloadurl;
    public String filename;

    public boolean isValid() {
        return version > 0 && downloadurl != null && downloadurl.length() > 0;
    }
}
