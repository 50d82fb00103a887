/*
 * Holds one purchasable in-app item as a plain data record: a product type, display texts, an
 * image resource id, a store identifier, the edition it upgrades from and to, a price with its
 * locale, and a flag for whether store data has arrived. AppVersionType lists the editions Free,
 * Silver, Gold and Platinum and converts them to and from integer codes and display names. The
 * constructor fills the descriptive fields. Product type and long text stay null until their
 * setters run, and clearPrice wipes the price data.
 */
package net.evledex.ultinavi.inapp;

import net.evledex.ultinavi.datamodels.SbCollectionItem;

public class InAppProduct extends SbCollectionItem
{
	/* ---------------- AppVersionType ------------------ */

	public enum AppVersionType
	{
		Free,
		Silver,
		Gold,
		Platinum;		
		
		/**
		 * Maps the codes 0 to 3 onto the editions in declaration order. Any other value, negatives
		 * included, falls back to Free instead of failing, so 7 yields Free.
		 */
		public static AppVersionType FromInt(int value)
		{
			switch (value)
			{
			case 0:		return Free;
			case 1:		return Silver;
			case 2:		return Gold;
			case 3:		return Platinum;
			default:	return Free;
			}
		}


		 public String getVersionString()
		 {
			 // The switch covers all four constants, so the empty starting value is always
			 // replaced and each edition returns its own name.
			 String vt="";
			 switch (this)
			 {
			 case Free:
				 vt="Free";
				 break;
			 case Gold:
				 vt="Gold";
				 break;
			 case Platinum:
				 vt="Platinum";
				 break;
			 case Silver:
				 vt="Silver";
				 break;
			 }
			 return vt;
		 }
	}
	
	/* ---------------- InAppProductType ------------------ */
	
	public enum InAppProductType
	{
		Unknown,
		AppUpgrade;		
	}

	/* ---------------- Properties ------------------ */	
	
    private InAppProductType	mProductType;
    /**
     * The constructor does not take a product type, so this returns null until setProductType is
     * called.
     */
    public	InAppProductType	productType(){ return mProductType; }
    public	void                setProductType(InAppProductType aProductType){ mProductType = aProductType; }

    private String				mName;
    public	String              name(){ return mName; }
    public	void                setName(String aName){ mName = aName; }

    private String				mSummary;                  
    public	String              summary(){ return mSummary; }
    public	void                setSummary(String aSummary){ mSummary = aSummary; }

    private String				mText;                  
    public	String              text(){ return mText; }
    /**
     * The longer description is also left null by the constructor and must be set afterwards.
     */
    public	void                setText(String aText){ mText = aText; }
    
    private int					mImageResId;
    public	int                 imageResId(){ return mImageResId; }
    /**
     * Holds an Android drawable resource id for the product picture.
     */
    public	void                setImageResId(int aImageResId){ mImageResId = aImageResId; }
    
    private String				mAppStoreID;
    public	String              appStoreID(){ return mAppStoreID; }
    public	void                setAppStoreID(String aAppStoreID){ mAppStoreID = aAppStoreID; }

    private AppVersionType		mFromVersion;
    public	AppVersionType      fromVersion(){ return mFromVersion; }
    public	void                setFromVersion(AppVersionType aFromVersion){ mFromVersion = aFromVersion; }    
    
    private AppVersionType		mToVersion;
    public	AppVersionType      toVersion(){ return mToVersion; }
    public	void                setToVersion(AppVersionType aToVersion){ mToVersion = aToVersion; }    
    
    private String				mPriceLocale;
    public	String              priceLocale(){ return mPriceLocale; }
    /**
     * Holds the locale of the store-reported price, which clearPrice resets to null.
     */
    public	void                setPriceLocale(String aPriceLocale){ mPriceLocale = aPriceLocale; }    
   
    private double				mPrice;
    public	double          	price(){ return mPrice; }
    public	void                setPrice(double aPrice){ mPrice = aPrice; }
    
    private boolean					mRetrievedFromAppStore;
    public	boolean             	retrievedFromAppStore(){ return mRetrievedFromAppStore; }
    /**
     * Records whether price data came from the store, and clearPrice leaves it as it was.
     */
    public	void                	setRetrievedFromAppStore(boolean aRetrievedFromAppStore){ mRetrievedFromAppStore = aRetrievedFromAppStore; }    
    
    /* ---------------- Constructor ------------------ */	

	public InAppProduct(String aName, String aSummary, int aImageResId, String aAppStoreID, AppVersionType aFromVersion, AppVersionType aToVersion)
	{
		// Lets the SbCollectionItem base class set up its own state before any field is assigned.
		super();
		setName(aName);
		setSummary(aSummary);
		setImageResId(aImageResId);
		setAppStoreID(aAppStoreID);
		setFromVersion(aFromVersion);
		setToVersion(aToVersion);
	}
	
	/**
	 * Resets the price data to a null locale and a price of 0.0, without touching the other
	 * fields.
	 */
	public void clearPrice()
	{
		setPriceLocale(null);
		setPrice(0.0);
	}
}
