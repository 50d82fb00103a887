/*
 * Holds the text, colour and optional icon of one popup list entry and builds the ListAdapter that
 * shows a list of them. getListAdapter wraps an ArrayAdapter on the platform select_dialog_item
 * layout, which fills text1 through toString; each row is then recoloured and its left icon set or
 * cleared.
 */
package net.evledex.ultinavi.classes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

// popup menu with heterogeneous items
public class PopUpMenuItem
{
    public String text = "";                       // title
    public int textcolor = 0xFF0000FF;             // ARGB color for text (default blue)
    /**
     * Drawable resource ID shown left of the text; 0 means no icon.
     */
    public int icon  = 0;

    public PopUpMenuItem(String aText)
    {
        text = aText;
        textcolor = 0xFF0000FF; // blue
        icon  = 0;
    }

    public PopUpMenuItem(String aText, int aTextcolor)
    {
        text = aText;
        textcolor = aTextcolor;
        icon  = 0;
    }

    public PopUpMenuItem(String aText, int aTextcolor, int aIcon)
    {
        text = aText;
        textcolor = aTextcolor;
        icon  = aIcon;
    }

    @Override
    public String toString()
    {
        return text;
    }

    /**
     * Colour and icon are read from items by position on each getView, so the list must match the
     * adapter's contents.
     */
    public static ListAdapter getListAdapter(final Context context, final List<PopUpMenuItem> items)
    {
        return new ArrayAdapter<PopUpMenuItem>(context, android.R.layout.select_dialog_item, android.R.id.text1, items)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTextColor(items.get(position).textcolor);

                int icon = items.get(position).icon;

                // Recycled row views may still carry another item's icon, hence the else branch
                // clears it.
                if (icon > 0)
                {
                    // The padding is 8 dp in pixels, rounded: at density 2, 8*2+0.5 = 16.5 becomes
                    // 16.
                    textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                    // Add padding between the icon and the text
                    textView.setCompoundDrawablePadding((int) (8 * context.getResources().getDisplayMetrics().density + 0.5f));
                }
                else
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                return view;
            }
        };
    }
}
