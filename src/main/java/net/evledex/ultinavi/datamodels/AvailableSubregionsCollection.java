package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

/** The subregion maps of a country, as the maps list offers them. */
public class AvailableSubregionsCollection extends ArrayList<AvailableMapInfo> {
	private static final long serialVersionUID = 1L;
}
