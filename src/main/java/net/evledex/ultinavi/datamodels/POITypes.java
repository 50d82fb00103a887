/*
 * Maps POI type numbers to POIType entries and hands out one shared instance, created and filled
 * with a fixed list of 20 types on its first request.
 */
package net.evledex.ultinavi.datamodels;

import java.util.HashMap;

//===============================================================================================
public class POITypes extends HashMap<Integer, POIType> {

  static POITypes sharedInstance;

  /**
   * Builds the entry from POIType's label and hashed icon lookups; adding an existing type
   * replaces its entry.
   */
  public void addIcon ( int aType ) {
        this.put( aType, new POIType( aType, POIType.getLabelByType(aType), POIType.getIconByTypeHashed(aType) ) );
  }

  public static POITypes SharedInstance() {
    // Created lazily; later calls return the same map, including any entries added or removed
    // since.
    if ( POITypes.sharedInstance == null ) {
        POITypes.sharedInstance = new POITypes();
        sharedInstance.addIcon(17);
        sharedInstance.addIcon(20);
        sharedInstance.addIcon(23);
        sharedInstance.addIcon(27);
        sharedInstance.addIcon(54);
        sharedInstance.addIcon(60);
        sharedInstance.addIcon(75);
        sharedInstance.addIcon(87);
        sharedInstance.addIcon(95);
        sharedInstance.addIcon(107);
        sharedInstance.addIcon(108);
        sharedInstance.addIcon(109);
        sharedInstance.addIcon(116);
        sharedInstance.addIcon(122);
        sharedInstance.addIcon(139);
        sharedInstance.addIcon(159);
        sharedInstance.addIcon(163);
        sharedInstance.addIcon(168);
        sharedInstance.addIcon(176);
        sharedInstance.addIcon(226);
    }
    return POITypes.sharedInstance;
  }

}
