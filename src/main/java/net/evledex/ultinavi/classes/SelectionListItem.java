package net.evledex.ultinavi.classes;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row of a selection dialog or spinner. ArrayAdapter fills text1 from each item's toString, so
 * the text field is what the row shows.
 */
public class SelectionListItem {
	public String text;             
	/**
	 * Drawable resource drawn left of the text. A value of 0 shows no image.
	 */
	public int icon;
	/**
	 * Every adapter below applies this colour to the row text. It stays black unless changed.
	 */
	public int textColor = Color.BLACK;
	public Object tag;
	public Object userData;
	public Boolean checked = false;
	
	/**
	 * aIcon is unboxed on assignment, so passing null throws NullPointerException. The same holds
	 * for the other constructors.
	 */
	public SelectionListItem(String aText, Integer aIcon) {
        this.text = aText;
        this.icon = aIcon;
    }
	public SelectionListItem(String aText, Integer aIcon, Object aTag) {
        this.text = aText;
        this.icon = aIcon;
        this.tag = aTag;
    }
	public SelectionListItem(String aText, Integer aIcon, Object aTag, Object aUserData) {
        this.text = aText;
        this.icon = aIcon;
        this.tag = aTag;
        this.userData = aUserData;
    }
	
	@Override
    public String toString() {
        return text;
    }
	
	/**
	 * Single-choice rows with a radio button. The three list adapters differ only in the row
	 * layout they inflate.
	 */
	public static ListAdapter getListAdapter(final Context context, final List<SelectionListItem> items) {
        return new ArrayAdapter<SelectionListItem>(context,
                android.R.layout.select_dialog_singlechoice,
                android.R.id.text1,
                items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                // Looks up the caller's list directly by position rather than going through
                // getItem, so that list must stay in step with the adapter.
                SelectionListItem si = items.get(position);

                // Apply the text color
                tv.setTextColor(si.textColor);

                // Put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(si.icon, 0, 0, 0);

                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
                // This is 5dp rounded to whole pixels. Density 1.5 gives 8 (8.0), density 2.0
                // gives 10 (10.5 truncated), and density 3.0 gives 15.
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };
    }
	
	/**
	 * Plain rows, with no radio button or check box.
	 */
	public static ListAdapter getListAdapterWithoutRadios(final Context context, final List<SelectionListItem> items) {
        return new ArrayAdapter<SelectionListItem>(context,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                SelectionListItem si = items.get(position);

                // Apply the text color
                tv.setTextColor(si.textColor);

                // Put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(si.icon, 0, 0, 0);

                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };
    }
	
	/**
	 * Rows with check boxes. This adapter neither reads nor sets the checked field.
	 */
	public static ListAdapter getListAdapterForMultipleChoices(final Context context, final List<SelectionListItem> items) {
        return new ArrayAdapter<SelectionListItem>(context,
                android.R.layout.select_dialog_multichoice,
                android.R.id.text1,
                items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                SelectionListItem si = items.get(position);

                // Apply the text color
                tv.setTextColor(si.textColor);

                // Put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(si.icon, 0, 0, 0);

                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };
    }
	
	/**
	 * Both the closed spinner and its drop-down rows use select_dialog_item. Only the closed view
	 * gets the fixed text size.
	 */
	public static SpinnerAdapter getSpinnerAdapter(final Context context, final List<SelectionListItem> items) {
	    return new ArrayAdapter<SelectionListItem>(context,
                android.R.layout.select_dialog_item, 
                android.R.id.text1,
                items) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Use super class to create the drop down View
                View v = super.getDropDownView(position, convertView, parent);
                // Casts the whole row to TextView, so the row layout's root must be the TextView
                // itself or this throws ClassCastException.
                TextView tv = (TextView)v;
                SelectionListItem si = items.get(position);

                // Apply the text color
                tv.setTextColor(si.textColor);

                // Put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(si.icon, 0, 0, 0);

                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                SelectionListItem si = items.get(position);

                // Apply the text color
                tv.setTextColor(si.textColor);
                // 14 is in sp, the default unit of setTextSize. It applies to the closed spinner
                // only.
                tv.setTextSize(14);

                // Put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(si.icon, 0, 0, 0);

                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };
	}
}
