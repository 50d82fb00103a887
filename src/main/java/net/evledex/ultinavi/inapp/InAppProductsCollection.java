/*
 * Keeps an ordered catalog of upgrade products and looks them up by store identifier.
 * standardCollection builds the six upgrade paths between editions. getProductIdentifiers gathers
 * their store ids in iteration order, itemWithIdentifier finds a product again from such an id,
 * and clearPrices wipes the price on every item.
 */
package net.evledex.ultinavi.inapp;

import java.util.ArrayList;

import net.evledex.ultinavi.datamodels.SbCollection;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

public class InAppProductsCollection extends SbCollection<InAppProduct>
{
	private static final long serialVersionUID = 5261288847488206294L;

	/**
	 * Scans linearly and returns the first product whose store id equals the argument, or null
	 * when none matches. If two products share an id, the one added earlier wins.
	 */
	public InAppProduct itemWithIdentifier(String identifier)
	{
		for (InAppProduct p : this)
			if (p.appStoreID().equals(identifier))
				return p;
        return null;
	}
	    
    /**
     * Builds the product and appends it through the inherited add, then returns it so the caller
     * can set extra fields such as the long text.
     */
    public InAppProduct add(String aName, String aSummary, int aImageResId, String aAppStoreID, AppVersionType aFromVersion, AppVersionType aToVersion)
    {
		InAppProduct p = new InAppProduct(aName, aSummary, aImageResId, aAppStoreID, aFromVersion, aToVersion);
		add(p);
		return p;
    }
    
    /**
     * Clears price and locale on every item but leaves each retrieved flag unchanged.
     */
    public void clearPrices()
    {
        for (InAppProduct p : this)
        	p.clearPrice();
    }
    
    /**
     * Returns a new list with one entry per product in iteration order, duplicates included.
     */
    public ArrayList<String> getProductIdentifiers()
    {
        ArrayList<String> allProducts = new ArrayList<String>();
        
        for (InAppProduct p : this)
        	allProducts.add(p.appStoreID());

        return allProducts;
    }
    
    /**
     * Creates six products, one for each pair where the target edition ranks above the source:
     * Free to Silver, Gold or Platinum, then Silver to Gold or Platinum, then Gold to Platinum.
     * Display names repeat, but every store id differs, so itemWithIdentifier can tell them apart.
     */
    public static InAppProductsCollection standardCollection()
	{
		InAppProductsCollection c = new InAppProductsCollection();
		InAppProduct p;
		
		p = c.add("Upgrade to Silver", "upgrade to silver edition", 0, "ver.free.to.silver", AppVersionType.Free, AppVersionType.Silver);
		p.setText("sample detailed text here ....");
		p = c.add("Upgrade to Gold", "upgrade to gold edition", 0, "ver.free.to.gold", AppVersionType.Free, AppVersionType.Gold);
		p.setText("sample detailed text here ....");
		p = c.add("Upgrade to Platinum", "upgrade to platinum edition", 0, "ver.free.to.platinum", AppVersionType.Free, AppVersionType.Platinum);
		p.setText("sample detailed text here ....");
		p = c.add("Upgrade to Gold", "upgrade to gold edition", 0, "ver.silver.to.gold", AppVersionType.Silver, AppVersionType.Gold);
		p.setText("sample detailed text here ....");
		p = c.add("Upgrade to Platinum", "upgrade to platinum edition", 0, "ver.silver.to.platinum", AppVersionType.Silver, AppVersionType.Platinum);
		p.setText("sample detailed text here ....");
		p = c.add("Upgrade to Platinum", "upgrade to platinum edition", 0, "ver.gold.to.platinum", AppVersionType.Gold, AppVersionType.Platinum);
		p.setText("sample detailed text here ....");
		
		return c;
	}
}
