package net.evledex.ultinavi.classes;

import net.evledex.ultinavi.inapp.InAppProduct;
import net.evledex.ultinavi.inapp.InAppProductsCollection;

/** The upgrade paths between editions, as the web service numbers them. */
public class AppVersion {

    /**
     * One bit per upgrade of the standard products, in their order (Free to Silver is bit 0);
     * 0 when there is no such upgrade.
     */
    public static int getByteMaskForUpgrade(InAppProduct.AppVersionType from, InAppProduct.AppVersionType to) {
        int bit = 0;
        for (InAppProduct p : InAppProductsCollection.standardCollection()) {
            if (p.fromVersion() == from && p.toVersion() == to && from.ordinal() < to.ordinal())
                return 1 << bit;
            bit++;
        }
        return 0;
    }
}
