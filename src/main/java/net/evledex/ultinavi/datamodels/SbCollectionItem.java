package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.SBXmlBuilder;

/**
 * Base type for SbCollection items; subclasses override toXmlBuilder to write their fields.
 */
public class SbCollectionItem {
	
	public void toXmlBuilder(SBXmlBuilder xb) {
		// VIRTUAL METHOD
	}

	
}
