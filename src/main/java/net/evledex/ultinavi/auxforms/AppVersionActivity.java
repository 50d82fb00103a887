/*
 * Shows the app's current edition, lists upgrade products with their store prices, and lets the
 * user buy, restore purchases or redeem a promo code. onCreate builds the table sections and
 * starts InAppQueryTask, which fills in prices off the main thread. After that, every state change
 * goes through refreshSections, which rebuilds the upgrade and redeem rows from the usePromoCode,
 * redeemingInProccess and restoringInProccess flags. Confirmation dialogs carry IDs 100 and 200,
 * which alertDialogFinished routes to sendBuyRequest or requestPromoID. Promo requests go through
 * EvledexHttpProtocol, and its finished callback clears the redeeming flag.
 */
package net.evledex.ultinavi.auxforms;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;

import java.util.ArrayList;

import com.android.vending.billing.InAppBillingStandIn;

import org.json.JSONException;
import org.json.JSONObject;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.AppVersion;
import net.evledex.ultinavi.classes.FeaturesLimits;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct;

/**
 * Implements AlertDialogDelegate to receive the confirmation answers and
 * EvledexHttpProtocolDelegate to receive promo redemption responses.
 */
public class AppVersionActivity extends TableViewActivity implements AlertDialogDelegate, EvledexHttpProtocolDelegate {
	/**
	 * Lets the inner AsyncTask classes reach the activity's fields explicitly.
	 */
	AppVersionActivity self = this;
	
	/**
	 * The click handlers compare these section references by identity to decide what a tap means.
	 */
	GroupedTableDataSection infoSection;
	GroupedTableDataSection upgradeSection;
	GroupedTableDataSection redeemSection;
	GroupedTableDataSection restoreSection;
	GroupedTableDataSection debugSection;
	
	GroupedTableDataItem infoItem;
	
	/**
	 * refreshSections reassigns these on each rebuild; the ID and code fields are created only
	 * while usePromoCode is true, the only case in which the upgrade click reads them.
	 */
	GroupedTableDataItem redeemPromoIDItem = null;
	GroupedTableDataItem redeemPromoCodeItem = null;
	GroupedTableDataItem redeemPromoButtonItem = null;
	GroupedTableDataItem restoreItem = null;
	
    private InAppQueryTask queryTask;
	/**
	 * redeemingInProccess blocks promo-mode upgrade taps and the redeem toggle, and
	 * restoringInProccess blocks buy taps and a second restore, until each operation finishes.
	 */
	private boolean queryRunning = true;
	private boolean usePromoCode = false;
	private boolean redeemingInProccess = false;
	private boolean restoringInProccess = false;
	private InAppProduct selectedProduct = null;

	private String promoID = null;
	private String promoCode = null;
	/**
	 * Stays -1 until a promo upgrade is picked; the click handler then sets it from
	 * getByteMaskForUpgrade and treats 0 as an invalid pair.
	 */
	private int desiredUpgrade = -1;
	
	/**
	 * getInAppErrorMessage maps these codes to text, and onActivityResult reads them from the
	 * RESPONSE_CODE extra.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;        // success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;// user pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;// could not connect to Google Play
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE =3;// requested billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;// requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;// invalid arguments provided to the API
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;		// fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; 		// failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;      // failure to consume since item is not owned
	
	/**
	 * initCrypto fills this through sbNaviApplication.getCryptoAlgorithms before the protocol
	 * object is built from its encryption and signing algorithms.
	 */
	private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
	private EvledexHttpProtocol evledexProtocol = null;
	
	/**
	 * Returns null for OK so callers can skip the dialog. Unlisted codes fall to the default, so
	 * 12 yields "Purchase Error Code: 12" and a missing extra read as -1 yields "Purchase Error
	 * Code: -1".
	 */
	public static String getInAppErrorMessage(int code) {
		String value;
		switch (code) {
	        case BILLING_RESPONSE_RESULT_OK:
	            value = null;
	            break;
	        case BILLING_RESPONSE_RESULT_USER_CANCELED:
	            value = "Purchase cancelled";
	            break;
	        case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
	            value = "Developer Error";
	            break;
	        case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
	            value = "Error connecting to GooglePlay";
	            break;
	        case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
	            value = "Billing is unavailable";
	            break;
	        case BILLING_RESPONSE_RESULT_ERROR:
	            value = "General Error";
	            break;
	        case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
	            value = "This item has already been purchased before. Please press \'Restore my purchases\' to restore your purchased items.";
	            break;
	        case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
	            value = "Item not owned.";
	            break;
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				value = "This item is not available in the Store";
				break;
	        default:
	            value = String.format("Purchase Error Code: %d", code);
	            break;
	    }

	    return value;
	}

	/**
	 * Must run before requestPromoID, which uses evledexProtocol directly; onCreate calls it
	 * before any row exists to click. Setting delegate sends responses back to
	 * evledexHttpProtocolFinished.
	 */
	private void initCrypto() {
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		evledexProtocol = new EvledexHttpProtocol("https://www.navi-vendor.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
		evledexProtocol.delegate = this;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
    	// outAnimation is an inherited field that stores the exit animation matching the slide-in
    	// above.
    	outAnimation = R.anim.push_out_to_right;
    	
    	setButtonLeftText("<Settings");
    	setButtonRightText("Done");
    	setMainTitle("App Edition");
    	    	
    	// Loaded before refreshSections, which reads sbNaviApplication.appVersion().
    	sbNaviApplication.loadAppVersionInfo();
        this.initCrypto();
        
    	infoSection = tableData.addSection("APP INFORMATION", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
    	// The title starts empty; refreshSections fills it with the current edition and stores
    	// that edition in userData for the info button.
    	infoItem = infoSection.addSimpeItem("", "the current edition of your application", 0, true);
    	infoItem.rightImageRes = R.drawable.icon_info;
    	infoItem.setRightButtonCanBeClicked(true);

    	// This footer text stays until the query task finishes and onInAppQueryFinished replaces
    	// it.
    	upgradeSection = tableData.addSection("UPGRADE OPTIONS", "retrieving data from GooglePlay ...", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
    	redeemSection = tableData.addSection("REDEEM A PROMO CODE", "press the 'Redeem a Promo Code' above to enter your Promo Code", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
    	restoreSection = tableData.addSection("RESTORE PURCHASES", "restore your purchases after re-install or on another device, without extra charge", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
    	// Created once here, unlike the rebuilt upgrade and redeem rows, so the click handler can
    	// compare against the same object across refreshes.
    	restoreItem = restoreSection.addSimpeItem("Restore my purchases", null, 0, false);
    	
        // Builds the first rows from the cached products; prices arrive later, when queryTask
        // finishes and calls refreshSections again.
        this.refreshSections();
        queryTask = new InAppQueryTask();
        queryTask.execute();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
    
    private String getVersionInfo() {
        // Prefix plus the package versionName; on NameNotFoundException the whole string becomes
        // the error text.
        String _versionInfo;
        try {
        	_versionInfo = "sbNavi version ";
			_versionInfo = _versionInfo + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			_versionInfo = "error retrieving version info";
		}
    	return _versionInfo;
    }
    
    /**
     * Rebuilds the upgrade and redeem sections from scratch and refreshes the info row. Rows keep
     * no state beyond userData, so this must run after every flag change for the screen to match.
     */
    private void refreshSections() {
    	InAppProduct.AppVersionType currentVersion = sbNaviApplication.appVersion();
    	
    	infoItem.mTitle = String.format("Current Edition: %s", currentVersion.getVersionString());
    	infoItem.mSubtitle = "the current edition of your application";
    	infoItem.userData = currentVersion;
    	
    	this.upgradeSection.empty();
    	// Counts every product that starts from the current edition, even before its price
    	// arrives. With two such products and no store data yet, iAdded is 2 and no rows are
    	// added, yet the "no more upgrade options" placeholder stays hidden.
    	int iAdded = 0;

    	for (InAppProduct p : sbNaviApplication.inAppProducts) {
    		if (p.fromVersion() == currentVersion) {
    			iAdded++;
    		}
    		
    		// Only products the store query confirmed and that upgrade from the current edition
    		// become rows.
    		if (!p.retrievedFromAppStore() || (p.fromVersion() != currentVersion))
    			continue;

            String subtitle;
            if (usePromoCode) {
            	// selectedProduct is set by the upgrade tap before redeeming starts, so only the
            	// product being redeemed shows "redeeming ...".
            	if (redeemingInProccess && selectedProduct.appStoreID() == p.appStoreID()) {
            		subtitle = "redeeming ...";
                } else {
                	subtitle = "use your promo code";
                }
            } else if (p.priceLocale() != null) {
                subtitle = String.format("Price: %s", p.priceLocale());
            } else {
                subtitle = "Price: ...";
            }
            
            GroupedTableDataItem item0 = this.upgradeSection.addSimpeItem(p.name(), subtitle, p.imageResId(), true);
            item0.rightImageRes = R.drawable.info_button;
            item0.setRightButtonCanBeClicked(true);
            // userData carries the product so both click handlers can recover it after a class
            // check.
            item0.userData = p;
    	}
    	if (iAdded == 0) {
	        this.upgradeSection.addSimpeItem("", "no more upgrade options", 0, false);    		
    	}
    	
    	this.redeemSection.empty();
    	// Redeeming takes precedence over promo mode, so the text fields are gone while a request
    	// is out.
    	if (redeemingInProccess) {
    		this.redeemPromoButtonItem = this.redeemSection.addSimpeItem("Redeeming Promo Code ...", "please wait until your promo code is processed", 0, false);
    	} else if (usePromoCode) {
    		this.redeemSection.mSubtitle = "enter the promo ID and Code in the fields above and then select your desired upgrade option";
    		this.redeemPromoButtonItem = this.redeemSection.addSimpeItem("Do not use a Promo Code", "press to hide the promo code", 0, false);
    		this.redeemPromoIDItem = this.redeemSection.addTextField("Promo ID", null, 0);
    		this.redeemPromoCodeItem = this.redeemSection.addTextField("Promo Code", null, 0);
    	} else {
    		this.redeemSection.mSubtitle = "press the 'Redeem a Promo Code' above to enter your Promo Code";
    		this.redeemPromoButtonItem = this.redeemSection.addSimpeItem("Redeem a Promo Code", "press to use your promo code", 0, false);
    	}
    	
    	this.reloadData();
    }
    
	@Override
    public void OnGroupedTableDataSectionItemRightButtonClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemRightButtonClick(section, item);
		if (section == this.infoSection) {
			// getClass().equals matches only the exact class, so userData of any other class,
			// subclasses included, is ignored.
			if (item == this.infoItem && (item.userData != null) && (item.userData.getClass().equals(InAppProduct.AppVersionType.class))) {
				InAppProduct.AppVersionType version = (InAppProduct.AppVersionType)item.userData;
				sbNaviApplication.showInfoBox(this, String.format("%s",FeaturesLimits.featuresTextForVersion(version)), String.format("%s Edition",version.getVersionString()), "OK");
			}
		} else if (section == this.upgradeSection) {
			if ((item.userData != null) && (item.userData.getClass().equals(InAppProduct.class))) {
				InAppProduct p = (InAppProduct)item.userData;
				// Shows the features of the edition the product upgrades to, not the current one.
				sbNaviApplication.showAlertBox(this, String.format("%s",FeaturesLimits.featuresTextForVersion(p.toVersion())), p.name(), "OK");
			}
		}
	}
	
    @Override
    public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
    	super.OnGroupedTableDataSectionItemClick(section, item);
    	if (section == this.upgradeSection) {
			if ((item.userData != null) && (item.userData.getClass().equals(InAppProduct.class))) {
				InAppProduct p = (InAppProduct)item.userData;
				// Stored before any dialog opens, so the confirmation callbacks and
				// refreshSections know which product is in play.
				this.selectedProduct = p;
				if (this.usePromoCode) {
					if (!this.redeemingInProccess) {
						updateUserValues();
						this.redeemPromoIDItem.textEdit.clearFocus();
						this.redeemPromoCodeItem.textEdit.clearFocus();
						this.promoID = this.redeemPromoIDItem.getTextValue();
						this.promoCode = this.redeemPromoCodeItem.getTextValue();
						// The mask depends on the product's from and to editions; 0 means that
						// pair gives nothing to redeem.
						this.desiredUpgrade = AppVersion.getByteMaskForUpgrade(this.selectedProduct.fromVersion(),this.selectedProduct.toVersion());
						
						// An empty ID or code, or a zero mask, shows a warning instead of the
						// confirmation. A Yes on the confirmation, ID 200, sends the redeem
						// request.
						if (!SbUtils.stringIsNotEmpty(this.promoID) || !SbUtils.stringIsNotEmpty(this.promoCode) || this.desiredUpgrade == 0) {
							sbNaviApplication.showAlertBox(this, "Please fill a PromoID and a PromoCode first", "Warning", "OK");
						} else {
							sbNaviApplication.showAlertBox(this, String.format("Are you sure you want to redeem the Promo Code '%s' with ID '%s'?", this.promoCode, this.promoID), "Confirmation", "Yes", "Cancel", null, false, null, this, 200);
						}
					}
				} else {
					if (!this.restoringInProccess) {
						// A Yes on dialog ID 100 leads to sendBuyRequest.
						sbNaviApplication.showAlertBox(this, String.format("Are you sure you want to buy '%s' for %s?", p.name(), selectedProduct.priceLocale()), "Confirmation", "Yes", "Cancel", null, false, null, this, 100);
					}
				}
			}
        } else if (section == this.restoreSection) {
        	if (item == this.restoreItem) {
        		// The flag is set before the task starts, so a second tap while restoring does
        		// nothing; onInAppRestoreFinished clears it.
        		if ((this.restoringInProccess == false)) {
	    			this.restoringInProccess = true;
	    			this.restoreItem.mTitle = "Restoring my purchases ...";
	    			this.upgradeSection.mSubtitle = "restoring earlier purchases ...";
	    			this.refreshSections();
	    			this.restoreCompletedTransactions();
	        	}
        	}
        } else if (section == this.debugSection) {
        	
        } else if (section == redeemSection) {
        	if ((item == this.redeemPromoButtonItem) && (this.redeemingInProccess == false)) {
        		// XOR with true flips promo mode. It is ignored while a redemption is running so
        		// the fields can't vanish mid-request.
        		this.usePromoCode ^= true;
        		this.refreshSections();
        	}
        }
	}
		
	public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {
		// Negative and neutral answers do nothing. The redeem case reuses the promoID, promoCode
		// and desiredUpgrade stored by the click, not fresh field values.
		switch (alertID) {
			case 100: if (PositiveButtonPressed) this.sendBuyRequest(); break;
			case 200: if (PositiveButtonPressed) this.requestPromoID(this.promoID, this.promoCode, this.desiredUpgrade); break;
		}
    }
    
    
	private void sendBuyRequest() {
		// The footer is set before refreshSections so the rebuilt screen shows it.
		this.upgradeSection.mSubtitle = String.format("buying '%s' ...", this.selectedProduct.name());
    	this.refreshSections();

		// Kept in a field because onActivityResult and onInAppBuyFinished later read the product
		// from it.
		buyParams = new InAppBuyParams(this.selectedProduct);
		// A new task each time, since an AsyncTask instance can execute only once.
		buyTask = new InAppBuyTask();
		buyTask.execute(new InAppBuyParams[] {buyParams});
	}
    
    InAppBuyParams buyParams;
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1001 is handled here, and within it only RESULT_OK and
		// RESULT_CANCELED.
		if (requestCode == 1001) {
			switch (resultCode) {
				case RESULT_OK:
					sbNaviApplication.productWasPurchased(this.buyParams.product, true);
					this.upgradeSection.mSubtitle = "purchase was successful";
					refreshSections();
					break; 
				case RESULT_CANCELED:
					if (data != null) {
						Bundle bundle = data.getExtras();
						// A missing extra gives -1, which yields a generic error text; code 0 maps
						// to null, so no dialog appears.
						int code = bundle.getInt("RESPONSE_CODE", -1);
					    String message = getInAppErrorMessage(code);
						if (message != null)
							sbNaviApplication.showAlertBox(this, message, "Purchase Error", "OK");
					}
					this.upgradeSection.mSubtitle = "purchase was cancelled";
					// Only notifies the adapter rather than calling refreshSections, so just the
					// footer text changes.
					notifyDataSetChanged();
					break; 
			} 
		 }
	}
    
    public class InAppBuyParams {
		public InAppProduct product = null;
		public InAppBuyParams(InAppProduct p) { product = p; };
	}
	public class InAppBuyResult {
		public boolean success = false;
		public String errorMessage = null;
	}
	InAppBuyTask buyTask;
	/**
	 * On success only the footer changes; onActivityResult records a purchase when the result
	 * comes back OK.
	 */
	private void onInAppBuyFinished(InAppBuyResult result) {
		if (result.success) {
			this.upgradeSection.mSubtitle = String.format("purchasing '%s' ...", this.buyParams.product.name());
		} else {
			this.upgradeSection.mSubtitle = "purchase failed";	
			if (result.errorMessage != null)
				sbNaviApplication.showAlertBox(this, result.errorMessage, "Purchase Error", "OK");
			
		}
	  	refreshSections();
	}
	public class InAppBuyTask extends AsyncTask<InAppBuyParams, String, InAppBuyResult>
	{
	    @SuppressWarnings("unchecked")
	    @Override
	    protected InAppBuyResult doInBackground(InAppBuyParams... params) {
	    	
			InAppBuyResult result = new InAppBuyResult();
			try {
				InAppBuyParams p = params[0];
			} catch (Exception e) {
				// Any exception becomes a failed result carrying its message, which
				// onInAppBuyFinished shows in an alert.
				result.errorMessage =  e.getMessage();
				result.success = false;
			}
	        return result;
	    }

	    @Override
	    protected void onPostExecute(final InAppBuyResult result) {
	    	super.onPostExecute(result);
	    	// Runs on the main thread, so the handler may touch the table sections.
	    	onInAppBuyFinished(result);
	    }
	}
	public class InAppRestoreTask extends AsyncTask<String, String, InAppRestoreResult>
	{
	    @SuppressWarnings("unchecked")
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    }

	    @Override
	    protected InAppRestoreResult doInBackground(String... params) {
	    	
			InAppRestoreResult result = new InAppRestoreResult();

	        return result;
	    }

	    @Override
	    protected void onPostExecute(final InAppRestoreResult result) {
	    	super.onPostExecute(result);
	    	// Hands the result to onInAppRestoreFinished on the main thread.
	    	onInAppRestoreFinished(result);
	    }
	}
	private void onInAppRestoreFinished(InAppRestoreResult result) {
		
		// Title and flag are reset first, so the restore row works again whatever the outcome.
		this.restoreItem.mTitle = "Restore my purchases";
		this.restoringInProccess = false;
		
		if (result.success) {
			// Example: one owned SKU gives "One purchase was restored successfully", and three
			// give "3 purchases were restored successfully". An empty list changes only the footer
			// and shows no dialog.
			if (result.ownedSkus.size() > 0) {
				String message;
				if (result.ownedSkus.size() == 1) {
					message = String.format("One purchase was restored successfully");
				} else {
					message = String.format("%d purchases were restored successfully", result.ownedSkus.size());
				}
		    	this.upgradeSection.mSubtitle = message;
		    	sbNaviApplication.showAlertBox(this, message, "Restore Success", "OK");
			} else {
				this.upgradeSection.mSubtitle = "no purchases found to restore";
			}
		} else {
			this.upgradeSection.mSubtitle = "purchases restore failed";	
			if (result.errorMessage != null)
				sbNaviApplication.showAlertBox(this, result.errorMessage, "Restore Error", "OK");
		}
	  	refreshSections();

	}
	public class InAppRestoreResult {
		public boolean success = false;
		public String errorMessage = null;
		public ArrayList<String> ownedSkus = new ArrayList<String>();
	}

	private void restoreCompletedTransactions() {
    	// A fresh task per restore, since an AsyncTask instance can execute only once.
    	restoreTask = new InAppRestoreTask();
		restoreTask.execute(new String[] {""});
	}

	private InAppRestoreTask restoreTask;

    public class InAppQueryTask extends AsyncTask<String, String, String>
    {
        /* The task is starting */
        @Override
        protected void onPreExecute()
        {
        	super.onPreExecute();
            // Set again at start even though the field already starts true, so a rerun reports its
            // state correctly.
            self.queryRunning = true;
        }        
        /* The task is running */
        @Override
        protected String doInBackground(String... texts) {

    	    // Runs off the main thread. It asks the billing service for details on all product
    	    // identifiers and copies each returned price into the matching product.
    	    ArrayList<String> skuList = sbNaviApplication.inAppProducts.getProductIdentifiers();
    	    Bundle querySkus = new Bundle();
    	    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
    	    Bundle skuDetails = InAppBillingStandIn.getSkuDetails(getPackageName(), querySkus);
    	    // Each DETAILS_LIST entry is a JSON string. If productId or price is missing,
    	    // getString throws JSONException and the empty catch skips the entry, so that product
    	    // is never marked as retrieved and refreshSections hides it.
    	    for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
    	    	try {
    	    		JSONObject o = new JSONObject(details);
    	    		InAppProduct p = sbNaviApplication.inAppProducts.itemWithIdentifier(o.getString("productId"));
    	    		p.setPriceLocale(o.getString("price"));
    	    		p.setRetrievedFromAppStore(true);
    	    	} catch (JSONException e) {
    	    	}
    	    }

            return null;
            
        }
        /* The task finished */
        @Override
        protected void onPostExecute(String result)
        {
        	super.onPostExecute(result);
            // Cleared before the UI refresh; the result passed on is always null.
            self.queryRunning = false;
            
        	self.onInAppQueryFinished(result);
            
        }
    }
    private void onInAppQueryFinished(String result)
    {
    	this.upgradeSection.mSubtitle = "data retrieved from GooglePlay";
    	refreshSections();
    }
    
	private void requestPromoID(String promoID, String promoCode, int desiredUpgrade) {
		// The flag is set and the screen refreshed first, so the redeem row shows its waiting text
		// while the request is out.
		this.redeemingInProccess = true;
		this.refreshSections();
		// Removes parameters left on the shared protocol object by an earlier call.
		this.evledexProtocol.clearParameters();

		// A fixed platform value is sent with the three named promo parameters; the call also
		// carries the device ID.
		this.evledexProtocol.addParameter("platform", 2);
		this.evledexProtocol.addParameter(this.paramNamePromoID, promoID);
		this.evledexProtocol.addParameter(this.paramNamePromoCode, promoCode);
		this.evledexProtocol.addParameter(this.paramNameDesiredUpgrade, desiredUpgrade);
		this.evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.RedeemPromoCode, sbNaviApplication.getDeviceID(), false);
	}

	private void processRedeemPromoResult(EvledexHttpProtocol evledexProtocol) {
		switch (evledexProtocol.responseStatus) {
		case Success:
			// Payload values are cast to Integer; only upgradeFlag decides the outcome, and 1
			// means the upgrade was granted.
			Integer upgradeFlag = (Integer)evledexProtocol.payload.get("upgradeFlag");
			Integer allowedUpgrades = (Integer)evledexProtocol.payload.get("allowedUpgrades");
			Integer maskTest = (Integer)evledexProtocol.payload.get("maskTest");
			if (upgradeFlag == 1) {
				sbNaviApplication.productWasPurchased(this.selectedProduct, false);
				// The promo state is reset so the next refresh returns the redeem section to its
				// plain button.
				this.promoCode = "";
				this.promoID = "";
				this.usePromoCode = false;
				sbNaviApplication.showAlertBox(this, String.format("Your promo code was redeemed successfully and your app has been upgraded to '%s' Edition", sbNaviApplication.appVersion().getVersionString()), "Success", "OK");
			}
			break;
		// A Failure inside the response shows protocolErrorMessage, then falls through to default,
		// which only breaks.
		case Failure:
			sbNaviApplication.showAlertBox(this,evledexProtocol.protocolErrorMessage,"Error","OK");
		default:
			break;
		}
		
		
	}
	
	/**
	 * Parameter names for the promo request; requestPromoID reads them through this, which Java
	 * resolves to these static fields.
	 */
	private static String paramNamePromoID = "promoid";
	private static String paramNamePromoCode = "promocode";
	private static String paramNameDesiredUpgrade = "desiredupgrade";
	
	/**
	 * Every branch clears redeemingInProccess and rebuilds the sections, so the redeem row always
	 * leaves its waiting state. An outer Failure shows errorMessage, while a failure reported
	 * inside a successful call is handled by processRedeemPromoResult.
	 */
	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol evledexProtocol,
			final EvledexHttpProtocol.EvledexHttpProtocolVerb theVerb,
			EvledexHttpProtocol.EvledexHttpProtocolFinishStatus theStatus) {
		switch (theStatus) {
		case Success:
			switch (theVerb) {
			case RedeemPromoCode:
				this.processRedeemPromoResult(evledexProtocol);
				break;
			default:
				break;
			}
			this.redeemingInProccess = false;
			this.refreshSections();
			break;
		case Failure:
			// After the alert, the case falls through to default to reset the flag and refresh.
			sbNaviApplication.showAlertBox(this,evledexProtocol.errorMessage,"Error","OK");
		default:
			this.redeemingInProccess = false;
			this.refreshSections();
			break;
		}
	}

}
