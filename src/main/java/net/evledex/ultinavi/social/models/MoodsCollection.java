/*
 * Holds a fixed list of five moods that is built once on first request and then shared. Callers
 * can look a mood up by its code, or turn the list into selection-list items that carry each mood
 * as their payload.
 */
package net.evledex.ultinavi.social.models;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SelectionListItem;

/** The built-in moods a user can show to the contacts. */
public class MoodsCollection extends ArrayList<Mood> {
    private static MoodsCollection standardMoods = null;

    /**
     * Builds the list on the first call only; every later call returns the same instance, so any
     * change a caller makes to it is seen by all callers.
     */
    public static MoodsCollection getStandardMoods() {
        if (standardMoods == null) {
            standardMoods = new MoodsCollection();
            standardMoods.add(new Mood(1, "Cool", R.drawable.mood_cool));
            standardMoods.add(new Mood(2, "Happy", R.drawable.mood_happy));
            standardMoods.add(new Mood(3, "Busy", R.drawable.mood_busy));
            standardMoods.add(new Mood(4, "Tired", R.drawable.mood_tired));
            standardMoods.add(new Mood(5, "Stuck in traffic", R.drawable.mood_traffic));
        }
        return standardMoods;
    }

    /**
     * Scans in list order and returns the first mood whose code matches, or null when none does;
     * for example, code 6 against the standard list gives null.
     */
    public Mood getByCode(int code) {
        for (Mood mood : this) {
            if (mood.Code == code) return mood;
        }
        return null;
    }

    public ArrayList<SelectionListItem> toSelectionListItems() {
        ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
        for (Mood mood : this)
            items.add(new SelectionListItem(mood.Name, mood.Icon, null, mood));
        return items;
    }
}
