package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.R;

/** A point-of-interest type of the map: its code, label and icon. */
public class POIType {
	public int Code;
	public String Name;
	public int Icon;

	public POIType(int code, String name, int iconResId) {
		Code = code;
		Name = name;
		Icon = iconResId;
	}

	/** The map files carry only the type code, so the label names the code. */
	public static String getLabelByType(int type) {
		return String.format("P.O.I. type %d", type);
	}

	public static int getIconByTypeHashed(int type) {
		return R.drawable.icon_info;
	}
}
