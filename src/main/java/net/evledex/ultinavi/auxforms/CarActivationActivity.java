/*
 * Lets the user activate this device's license by typing a code, or deactivate it after a
 * confirmation dialog, through an HTTP protocol object built in initCrypto with this activity as
 * its delegate. Both buttons end in submitActivate or submitDeactivate, which refill the
 * protocol's parameters and call prepareHttpSubmission. prepareHttpSubmission hides the keyboard,
 * opens the HUD dialog and sends the call. The outcome comes back in evledexHttpProtocolFinished,
 * which passes it to a result handler and then dismisses the HUD. On success the handler updates
 * the stored license and calls refreshView, which reloads the app version and license details and
 * picks the layout. The view fields must be found before refreshView or any submission runs,
 * because setViewMode and prepareHttpSubmission use them.
 */
package net.evledex.ultinavi.auxforms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.LicenseDetails;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.UserMacrosCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct;

/**
 * Screen for activating or deactivating the license on this device through the evledex HTTP
 * protocol. A Free app version shows the DEACTIVATED layout; any other version shows the ACTIVATED
 * layout.
 */
public class CarActivationActivity extends TableViewActivity implements AlertDialogDelegate, EvledexHttpProtocolDelegate {

	/**
	 * UNDEFINED is only the starting value, so the first setViewMode call always differs from it
	 * and fills the views.
	 */
	public enum ViewMode {UNDEFINED, DEACTIVATED, ACTIVATED};
	/**
	 * Request parameter names shared by both submissions; only the product code has a fixed value
	 * here, the others are filled per call.
	 */
	private static String paramNameProductCode = "productcode";
	private static String paramValueProductCode = "ulticarnavi";
	private static String paramNameDeviceID = "deviceid";
	private static String paramNameEditionID = "editionid";
	private static String paramNameLicenseCode = "licensecode";
	
	private ViewMode viewMode = ViewMode.UNDEFINED;
	private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
	private EvledexHttpProtocol evledexProtocol = null;
	CarActivationActivity self = this;
	/**
	 * Created in prepareHttpSubmission and dismissed in evledexHttpProtocolFinished, so a request
	 * must be sent before its result arrives.
	 */
	private ProgressDialog HUD = null;
	/**
	 * Cached by refreshView; setViewMode reads it to name the edition in the ACTIVATED text.
	 */
	private InAppProduct.AppVersionType appVersion;
	/**
	 * Reloaded by refreshView; the ACTIVATED layout shows its licenseCode, and submitDeactivate
	 * sends that same stored code.
	 */
	private LicenseDetails licenseDetails = new LicenseDetails();
	
	/**
	 * Must run before either submit method, since both use evledexProtocol without a null check.
	 */
	private void initCrypto() {
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		evledexProtocol = new EvledexHttpProtocol("https://www.navi-service.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
        // This activity receives the outcome of every call in evledexHttpProtocolFinished.
        evledexProtocol.delegate = this;
	}

	
	
    /**
     * View references are null until findViews runs in onCreate.
     */
    TextView mTextInfo;
    TextView mTextLicensecode;
	EditText mEditLicenseCode;
	Button mButActivate;
	Button mButDeactivate;

	/**
	 * Works only after setMainContent has set the layout; before that each lookup would find no
	 * view.
	 */
	private void findViews() {
		
		 this.mTextInfo = (TextView)findViewById(R.id.text_info);
		 this.mTextLicensecode = (TextView)findViewById(R.id.text_licensecode);
	     this.mEditLicenseCode = (EditText)findViewById(R.id.edit_licensecode);
	     this.mButActivate = (Button)findViewById(R.id.button_activate);
	     this.mButDeactivate = (Button)findViewById(R.id.button_deactivate);

	}

	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
		// super
        super.onCreate(savedInstanceState);

		// settings
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        outAnimation = R.anim.push_out_to_right;
		
        // params
        setBackgroundColor(Color.WHITE);
        setMainContent(R.layout.activity_caractivation);
        setButtonLeftText("<Settings");
        setButtonRightVisible(false);
        setMainTitle("Activation");
        
        // Views are looked up before refreshView because setViewMode writes to every one of them.
        findViews();
        
        // create crypto
        initCrypto();
        
        // Button's click listeners
        this.mButActivate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation and the request are left to buttonActivateClicked; the listener only
				// forwards the click.
				buttonActivateClicked();
			}
		});
        
        this.mButDeactivate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonDeactivateClicked();
			}
		});
        
        // refresh view
        refreshView();
        
    }

    
	/**
	 * Reads the app version and license details again on each call, so running it after a server
	 * result shows the state the app just saved.
	 */
	private void refreshView() {

	    this.appVersion = sbNaviApplication.appVersion();
		sbNaviApplication.loadLicenseDetails(licenseDetails);
    	
        if(this.appVersion == InAppProduct.AppVersionType.Free)
    		setViewMode(ViewMode.DEACTIVATED);
    	else
    		setViewMode(ViewMode.ACTIVATED);
	}
	
	
	
	
	private ViewMode getViewMode() {
		return viewMode;
	}
	
	private void setViewMode(ViewMode theMode) {
		// Asking for the current mode again changes nothing, so the shown license code is only
		// updated when the mode actually switches.
		if(viewMode == theMode) return;
		
		viewMode = theMode;
		switch (viewMode) {
		
			case ACTIVATED:
				
				// The edition name comes from appVersion, which refreshView sets before it calls
				// this method.
				this.mTextInfo.setText(String.format("This app is activated in the %s edition.\nLicense code:", this.appVersion.getVersionString()));
				this.mTextLicensecode.setVisibility(View.VISIBLE);
				this.mTextLicensecode.setText(licenseDetails.licenseCode);
				this.mEditLicenseCode.setVisibility(View.GONE);
				this.mButActivate.setVisibility(View.GONE);
				this.mButDeactivate.setVisibility(View.VISIBLE);
				break;
		
			case DEACTIVATED:
				
				this.mTextInfo.setText(String.format("This app is not activated yet.\nEnter a valid license code below and press [Activate]", this.appVersion.getVersionString()));
				this.mTextLicensecode.setVisibility(View.GONE);
				this.mEditLicenseCode.setVisibility(View.VISIBLE);
				this.mButActivate.setVisibility(View.VISIBLE);
				this.mButDeactivate.setVisibility(View.GONE);
				// Only the DEACTIVATED layout asks for the soft keyboard on the license field, as
				// an implicit request the system may decline.
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.showSoftInput(this.mEditLicenseCode, InputMethodManager.SHOW_IMPLICIT);
				break;
		}
	}
	
	
	/**
	 * Passes the start reason as its enum ordinal, so the receiving screen must read it back as an
	 * int; finish() closes this screen so Back does not return to it.
	 */
	private void startMapsActivity() {

		Intent i = new Intent(this, MapsListActivity.class);
		i.putExtra("start_reason", MapsListActivity.StartReason.LicenseActivation.ordinal());
		startActivity(i);
    	finish();
	}
	

	/**
	 * The only check is a length of at least one, so an empty field shows a warning and returns
	 * false, while any non-empty text, spaces included, passes.
	 */
	private Boolean checkUserEntry() {
		
		String licenseCode = this.mEditLicenseCode.getText().toString();
		if(licenseCode.length() < 1) {
			sbNaviApplication.showAlertBox(this, "Please type-in a valid license code", "Warning!", "OK", null, null, false, null, null, 0);
			return false;
		}
		
		return true;
	}
	
	
	// -------- [Activate] & [Deactivate] buttons

	private void buttonActivateClicked() {
		// Nothing is sent when the check fails; checkUserEntry has already shown the warning.
		if(checkUserEntry())
			submitActivate(this.mEditLicenseCode.getText().toString());
	}
	

	private void buttonDeactivateClicked() {
		
		// Alert ID 100 with this activity as delegate sends the answer to alertDialogFinished; no
		// request is made until the user confirms.
		sbNaviApplication.showAlertBox(this, "Are you sure you want to deactivate the license for this device?", "Confirmation", 
										"Deactivate", "Cancel", null, false, null, this, 100);
	}

	
	
	
	

	// ======================== AFTER ACTIVATION ========================
	
	private void onSuccessfulActivation() {
		
        // create internal favorite macros
    	if(sbNaviApplication.userMacros.size() == 0) {
    		// Standard macros are added only when the collection is empty, so existing macros are
    		// never mixed with or duplicated by the defaults.
    		Iterator<UserMacro> itMacro = UserMacrosCollection.getStandardStartupCollection().iterator();
    		while(itMacro.hasNext()) {
    			sbNaviApplication.userMacros.add(itMacro.next());
    		}
    		// Saved once, after the last macro has been added.
    		sbNaviApplication.userMacros.saveToDefaultFile();
    	}

        // extract voices
        VoiceConfig.extractVoiceFromAssets("voices/kate_us.snd", false);
        VoiceConfig.extractVoiceFromAssets("voices/katerina_gr.snd", false);
        
        // setup voice
        if(sbNaviApplication.voiceConfigs.size() > 0) {
        	// The voice with ID "katerina_gr" is selected, and the settings saved, only when at
        	// least one voice config is loaded.
        	UserSettings.setSelectedVoiceID(sbNaviApplication.voiceConfigs.itemWithID("katerina_gr").configID);
        	UserSettings.saveSettings();
        }
	}
	
	
	
	// ======================== EVLEDEX HTTP SUBMISSION ========================

	/// PRIVATE METHOD for submitting to and retrieving data from evledex
	private void prepareHttpSubmission(EvledexHttpProtocolVerb verb, String HudTitle) {
		
		// hide soft keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The edit field's window token is used even when the field is GONE in ACTIVATED mode, so
		// the keyboard is hidden for deactivation too.
		imm.hideSoftInputFromWindow(this.mEditLicenseCode.getWindowToken(),0);

		// show progress dialog
		HUD = ProgressDialog.show(this, HudTitle, "connecting ...", true, false);
			
		// connect with evledex via their HTTP protocol
		evledexProtocol.sendCallWithVerb(verb, null, false);
	}
	
	
	private void submitActivate(String licenseCode) {
		
		// Parameters are cleared first so values from an earlier call are not sent again.
		evledexProtocol.clearParameters();
		evledexProtocol.addParameter(paramNameDeviceID, sbNaviApplication.getSystemDeviceHRSID());
		evledexProtocol.addParameter(paramNameProductCode, paramValueProductCode);
		// The edition is sent as the ordinal of Platinum, so reordering that enum would change the
		// number the server receives.
		evledexProtocol.addParameter(paramNameEditionID, InAppProduct.AppVersionType.Platinum.ordinal());
		evledexProtocol.addParameter(paramNameLicenseCode, licenseCode);
		
		prepareHttpSubmission(EvledexHttpProtocolVerb.ActivateLicense, "Activate License");
	}
	
	private void submitDeactivate() {
		
		evledexProtocol.clearParameters();
		evledexProtocol.addParameter(paramNameDeviceID, sbNaviApplication.getSystemDeviceHRSID());
		evledexProtocol.addParameter(paramNameProductCode, paramValueProductCode);
		evledexProtocol.addParameter(paramNameEditionID, InAppProduct.AppVersionType.Platinum.ordinal());
		// Deactivation sends the stored license code, not the edit field, which is hidden in
		// ACTIVATED mode.
		evledexProtocol.addParameter(paramNameLicenseCode, licenseDetails.licenseCode);
		
		prepareHttpSubmission(EvledexHttpProtocolVerb.DeactivateLicense, "Deactivate License");
	}
	

	
	
	// ======================== AlertDialogDelegate methods ========================
	@Override
	public void alertDialogFinished(DialogInterface alert, int alertID,
			Boolean PositiveButtonPressed, Boolean NeutralButtonPressed,
			String userText) {

		// Only the deactivation confirmation (ID 100) is handled, and only its positive button
		// sends a request; Cancel does nothing.
		if(alertID == 100) {
			if(PositiveButtonPressed) {
				submitDeactivate();
			}
		}
		
	}

	
	// ======================== CALLBACK METHOD FROM EVLEDEX PROTOCOL OBJECT ========================
	
	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol,
			EvledexHttpProtocolVerb theVerb,
			EvledexHttpProtocolFinishStatus finishStatus) {

		Boolean dismissHud = true;
		switch (finishStatus) {
		// Two levels of status: this switch checks the transport result, and the process methods
		// then check the server's responseStatus.
		case Success:
			switch (theVerb) {
			case ActivateLicense:
				processActivateLicenseResult(protocol);
				break;
			case DeactivateLicense:
				processDeactivateLicenseResult(protocol);
				break;
			default:
				break;
			}
			break;
		case Failure:
			// A transport failure reports errorMessage, while the process methods report
			// protocolErrorMessage from the server response.
			String sMsg = protocol.errorMessage;
			
			sbNaviApplication.showAlertBox(this, sMsg, "Error", "OK", null, null, false, null, null, 0);
			break;
		default:
			break;
		}
		
		// The flag is never set to false, so the HUD is dismissed after every outcome, after any
		// alert has been shown.
		if(dismissHud)
			HUD.dismiss();
	}

	
	
	

	private void processActivateLicenseResult(EvledexHttpProtocol protocol) {

		switch (protocol.responseStatus) {
		case Failure:
			// The typed code is cleared on a server rejection, so the user has to enter it again.
			this.mEditLicenseCode.setText("");
			sbNaviApplication.showAlertBox(self,
					String.format(Locale.US, "%s", protocol.protocolErrorMessage), "Activation Failed",
					"OK", null, null, false, null, null, 0);
			break;
		case Success:
			// The app is marked activated as Platinum, and the license code that the server's
			// response returns is saved. This comes before refreshView, so its reload sees the new
			// version and code.
			sbNaviApplication.licenseWasActivated(InAppProduct.AppVersionType.Platinum);
			sbNaviApplication.saveLicenseDetails(protocol.getStringParameter(paramNameLicenseCode));
			onSuccessfulActivation();
			refreshView();
			this.mEditLicenseCode.setText("");
			sbNaviApplication.showAlertBox(self,
					String.format(Locale.US, "you have successfully activated your app."), "Activation successful",
					"OK", null, null, false, null, new AlertDialogDelegate() {
							
						@Override
						public void alertDialogFinished(DialogInterface alert, int alertID,
								Boolean PositiveButtonPressed, Boolean NeutralButtonPressed,
								String userText) {
						}
					}, 0);
			break;
		case NetworkError:
			sbNaviApplication.showAlertBox(self,
					String.format(Locale.US, "error message:\n%s", protocol.protocolErrorMessage), "NETWORK ERROR",
					"OK", null, null, false, null, null, 0);
			break;
		default:
			sbNaviApplication.showAlertBox(self,
					String.format(Locale.US, "error message:\n%s", protocol.protocolErrorMessage), "UNSPECIFIED ERROR",
					"OK", null, null, false, null, null, 0);
			break;
		}

	}
	
	
	
	private void processDeactivateLicenseResult(EvledexHttpProtocol protocol) {

		switch (protocol.responseStatus) {
		case Failure:
			this.mEditLicenseCode.setText("");
			sbNaviApplication.showAlertBox(self,
					String.format(Locale.US, "%s", protocol.protocolErrorMessage), "Deactivation Failed",
					"OK", null, null, false, null, null, 0);
			break;
		case Success:
			sbNaviApplication.licenseWasDeactivated();
			// Saving null clears the stored license details; refreshView then reloads them
			// together with the version that licenseWasDeactivated set.
			sbNaviApplication.saveLicenseDetails(null);
			refreshView();
			this.mEditLicenseCode.setText("");
			sbNaviApplication.showAlertBox(self,
					String.format(Locale.US, "you have successfully deactivated your app."), "Deactivation successful",
					"OK", null, null, false, null, null, 0);
			break;
		case NetworkError:
			sbNaviApplication.showAlertBox(self,
					String.format(Locale.US, "error message:\n%s", protocol.protocolErrorMessage), "NETWORK ERROR",
					"OK", null, null, false, null, null, 0);
			break;
		default:
			sbNaviApplication.showAlertBox(self,
					String.format(Locale.US, "error message:\n%s", protocol.protocolErrorMessage), "UNSPECIFIED ERROR",
					"OK", null, null, false, null, null, 0);
			break;
		}

	}





	
}
