/*
 * Holds a mood's numeric code, display name and icon value, set at construction.
 */
package net.evledex.ultinavi.social.models;

public class Mood {
    public int Code;
    public String Name;
    public int Icon;

    public Mood(int code, String name, int icon) {
        Code = code;
        Name = name;
        Icon = icon;
    }
}
