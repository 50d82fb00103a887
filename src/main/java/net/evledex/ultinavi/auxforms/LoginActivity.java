/*
 * Lets the user log in to, sign up with, or log out of a web-service account, switching one form
 * between the three modes through setMode. onCreate wires the radio group and action button, then
 * initCrypto builds the HTTP protocol object with the app's encryption and signing algorithms and
 * loads stored credentials, which decide whether the form starts in logout mode. Requests normally
 * go through prepareHttpSubmission, which shows a progress dialog, and the protocol reports back
 * through evledexHttpProtocolFinished, which routes successes to processLoginResult or
 * processRegistrationResult. A login reply can chain another request: resending with the device
 * public key, or asking for a device nickname through alert 100 and logging in again to associate
 * the device.
 */
package net.evledex.ultinavi.auxforms;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Serves as delegate both for request completion from the protocol and for the answer to the
 * device-nickname prompt.
 */
public class LoginActivity extends TableViewActivity implements
        EvledexHttpProtocolDelegate, AlertDialogDelegate {

    EditText mEditEmail;
    EditText mEditPassword;
    EditText mEditNickname;
    TextView mTextInfo;

    RadioGroup mModeRadioGroup;
    Button mButLogin;

    /**
     * Set from stored credentials in initCrypto and on a successful login, cleared on logout; a
     * non-null value makes onCreate start in logout mode and fills mode 2's info text.
     */
    private String evledexUserEmailAddress = null;
    private final String evledexServerURL = "https://www.navservice.example/webservice/";

    // Http request param names

    static final String paramNameEmail = "email";
    static final String paramNamePassword = "password";
    static final String paramNameNickname = "nickname";
    static final String paramNameAppVersion = "appver";
    static final String paramNameDevicePublicKey = "devicePublicKey";
    static final String paramNameDeviceNickName = "deviceNickName";
    static final String paramNameAssociateDeviceFlag = "associateDeviceFlag";

    /**
     * Filled in initCrypto; its signing algorithm's hasBeenSubmittedToServer flag decides whether
     * a login must carry the device public key.
     */
    private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();

    /**
     * Runs at the end of onCreate; login and signup use evledexProtocol, which stays null until
     * this assigns it.
     */
    private void initCrypto() {

        sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);

        evledexProtocol = new EvledexHttpProtocol(
                evledexServerURL,
                cryptoAlgos.encryptionAlgorithm,
                cryptoAlgos.signingAlgorithm);

        // Routes request completion back to evledexHttpProtocolFinished.
        evledexProtocol.delegate = this;

        LoginCredentials loginCredentials = new LoginCredentials();
        sbNaviApplication.loadEvledexCredentials(loginCredentials);
        evledexUserEmailAddress = loginCredentials.email;

    }

    private EvledexHttpProtocol evledexProtocol = null;

    /**
     * Lets the anonymous click listener and ProgressDialog.show refer to the activity.
     */
    private LoginActivity self = this;

    /**
     * Created in prepareHttpSubmission and dismissed in evledexHttpProtocolFinished unless a result
     * handler asks to keep it.
     */
    private ProgressDialog HUD = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        outAnimation = R.anim.push_out_to_right;

        setBackgroundColor(Color.WHITE);
        setMainContent(R.layout.activity_login);

        setButtonLeftText("<Settings");
        setButtonRightVisible(false);
        setMainTitle("User Account");

        mModeRadioGroup = (RadioGroup) findViewById(R.id.radio_mode);
        mTextInfo = (TextView) findViewById(R.id.text_info);

        mEditEmail = (EditText) findViewById(R.id.edit_email);
        mEditPassword = (EditText) findViewById(R.id.edit_password);
        mEditNickname = (EditText) findViewById(R.id.edit_nickname);
        mButLogin = (Button) findViewById(R.id.button_login);

        mModeRadioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(RadioGroup group, int checkedId) {

                                                    switch (checkedId) {

                                                        case R.id.radio_login:
                                                            setMode(0);
                                                            break;

                                                        case R.id.radio_signup:
                                                            setMode(1);
                                                            break;

                                                    }

                                                }
                                            }

                );

        mButLogin.setOnClickListener(new View.OnClickListener() {
                                          public void onClick(View v) {

                                              ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                                      .hideSoftInputFromWindow(
                                                              mEditEmail.getWindowToken(),
                                                              0);

                                              // mMode picks the action: 0 validates and logs in, 1
                                              // validates and signs up, 2 clears stored
                                              // credentials and returns to login mode without
                                              // contacting the server.
                                              switch (mMode) {
                                                  case 0:

                                                      if (checkUserEntry()) {

                                                          // A plain login: the request goes through
                                                          // prepareHttpSubmission and does not ask to
                                                          // associate this device.
                                                          login(false, null);
                                                      }
                                                      break;

                                                  case 1:

                                                      if (checkUserEntry()) {

                                                          signup();
                                                      }
                                                      break;

                                                  case 2:
                                                      // logout
                                                      sbNaviApplication.saveEvledexCredentials(null, null);
                                                      evledexUserEmailAddress = null;
                                                      setMode(0);

                                                      sbNaviApplication.showAlertBox(self,
                                                              "You have logged out successfully", "Information",
                                                              "OK", null, null, false, null, null, 0);

                                                      break;

                                              }

                                          }
                                      }

        );

        initCrypto();

        // Credentials found on disk mean the user is treated as logged in without contacting the
        // server.
        if (evledexUserEmailAddress != null) {

            setMode(2);

        } else {

            setMode(0);

        }

    }

    // 0 for login
    // 1 for signup
    // 2 for logout

    private int mMode = -1;

    public int getMode() {

        return mMode;

    }

    /**
     * Shows or hides the fields and relabels the button for the mode. Asking for the current mode
     * returns at once, so the initial mMode of -1 makes sure the first call applies. The value is
     * reduced modulo 3: setMode(4) gives 1 (signup). Negative values keep their sign under Java's
     * %, match no case and leave the views as they were, while still being stored in mMode.
     */
    @SuppressWarnings("deprecation")
    public void setMode(int mode) {

        if (mode == mMode)
            return;

        mMode = mode % 3;

        switch (mMode) {

            case 0:

                mModeRadioGroup.setVisibility(View.VISIBLE);
                mEditEmail.setVisibility(View.VISIBLE);
                mEditPassword.setVisibility(View.VISIBLE);

                mTextInfo
                        .setText("If you have already signed-up with navservice.example use your credentials to login");

                mEditNickname.setVisibility(View.GONE);

                mButLogin.setText("Login");

                break;

            case 1:

                mModeRadioGroup.setVisibility(View.VISIBLE);
                mEditEmail.setVisibility(View.VISIBLE);
                mEditPassword.setVisibility(View.VISIBLE);

                mTextInfo.setText("Sign-up with navservice.example for a new user account");

                mEditNickname.setVisibility(View.VISIBLE);

                mButLogin.setText("Sign-up");

                break;

            case 2:

                // INVISIBLE keeps the radio group's space in the layout, while GONE removes the
                // input fields entirely.
                mModeRadioGroup.setVisibility(View.INVISIBLE);
                mEditEmail.setVisibility(View.GONE);
                mEditPassword.setVisibility(View.GONE);
                mEditNickname.setVisibility(View.GONE);

                mTextInfo.setText(String.format(Locale.US,
                        "You are logged in as %s",
                        (evledexUserEmailAddress != null) ? evledexUserEmailAddress : "(undefined)"));

                mButLogin.setText("Logout");

                break;

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Warns and returns false at the first failing rule: the email must pass SbUtils.isValidEmail,
     * then the password must be at least 6 characters, so 'abcde' (length 5) is rejected. The
     * nickname is not checked, even for signup.
     */
    private Boolean checkUserEntry() {

        if (!SbUtils.isValidEmail(mEditEmail.getText().toString())) {

            sbNaviApplication.showAlertBox(
                    this,
                    "This does not seem like a valid email address.",
                    "Warning!", "OK", null, null, false, null, null, 0);

            return false;

        }

        if (mEditPassword.getText().toString().length() < 6) {

            sbNaviApplication.showAlertBox(this,
                    "The password must be at least 6 characters long",
                    "Warning!", "OK", null, null, false, null, null, 0);

            return false;

        }

        return true;

    }

    private void signup() {

        // Clearing first keeps parameters from an earlier login, such as the device-association
        // flag, out of the registration request.
        evledexProtocol.clearParameters();
        evledexProtocol.addParameter(paramNameEmail, mEditEmail.getText()
                .toString());
        evledexProtocol.addParameter(paramNamePassword, mEditPassword.getText()
                .toString());
        evledexProtocol.addParameter(paramNameNickname, mEditNickname.getText()
                .toString());

        // Registration never carries the device public key.
        prepareHttpSubmission(EvledexHttpProtocol.EvledexHttpProtocolVerb.Registration,
                sbNaviApplication.getDeviceID(), false);

    }

    // deviceNick is non-null only when this device is to be registered
    // with the user's account

    private void login(Boolean includePublicKey, String deviceNick) {

        // Sends a Login with the typed email and password. A non-null deviceNick adds the
        // association flag 1 and the nickname, so the server registers this device with the
        // account.
        evledexProtocol.clearParameters();
        evledexProtocol.addParameter(paramNameEmail, mEditEmail.getText()
                .toString());
        evledexProtocol.addParameter(paramNamePassword, mEditPassword.getText()
                .toString());

        if (deviceNick != null) {

            evledexProtocol.addParameter(paramNameAssociateDeviceFlag, 1);
            evledexProtocol.addParameter(paramNameDeviceNickName, deviceNick);

        }

        // The key goes along when asked for, or when it has never been accepted yet: on a fresh
        // key pair a plain login gives false || !false = true.
        Boolean includeDevicePublicKey = includePublicKey
                || !cryptoAlgos.signingAlgorithm.hasBeenSubmittedToServer;

        // A true includePublicKey marks a follow-up call, from ordinal 5 or from the nickname
        // prompt, which sends directly without creating a new progress dialog in HUD; a plain
        // login creates one through prepareHttpSubmission.
        if (includePublicKey) {

            evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.Login,
                    sbNaviApplication.getDeviceID(), includeDevicePublicKey);

        } else {

            prepareHttpSubmission(EvledexHttpProtocol.EvledexHttpProtocolVerb.Login,
                    sbNaviApplication.getDeviceID(), includeDevicePublicKey);

        }

    }

    /**
     * Hides the keyboard, shows an indeterminate, non-cancelable progress dialog titled with the
     * verb name, then sends. HUD is assigned before the send, so the completion callback has a
     * dialog to dismiss.
     */
    @SuppressWarnings("deprecation")
    private void prepareHttpSubmission(EvledexHttpProtocol.EvledexHttpProtocolVerb verb,
                                       String deviceID, Boolean includeDevicePublicKey) {

        // hide the keyboard
        //
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(mEditEmail.getWindowToken(), 0);

        // show the user a wait dialog
        //
        HUD = ProgressDialog.show(self, verb.name(), "connecting ...", true,
                false);

        evledexProtocol.sendCallWithVerb(verb, deviceID, includeDevicePublicKey);

    }

    /**
     * Failure shows the protocol's errorMessage; Success dispatches by verb. The dialog is
     * dismissed unless processLoginResult returned false; the value returned by
     * processRegistrationResult is not used.
     */
    @Override
    public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol,
                                           EvledexHttpProtocol.EvledexHttpProtocolVerb theVerb,
                                           EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) {

        Boolean hideProgressBar = true;

        switch (status) {

            case Failure:

                sbNaviApplication.showAlertBox(this, protocol.errorMessage,
                        "Error", "OK", null, null, false, null, null, 0);

                break;

            case Success:

                switch (theVerb) {

                    case Registration:

                        processRegistrationResult(protocol);

                        break;

                    case Login:

                        hideProgressBar = processLoginResult(protocol);

                        break;

                    default:

                        break;

                }

                break;

            default:

                break;

        }

        if (hideProgressBar) {

            HUD.dismiss();

        }

    }

    /**
     * Maps the server response to an alert or a follow-up request, and returns whether the
     * progress dialog may close. It returns false only for ordinal 5, where another request is
     * already under way.
     */
    private Boolean processLoginResult(EvledexHttpProtocol protocol) {

        Boolean dismissProgressBar = true;

        // The cases match on enum ordinals, so reordering the status enum changes the behaviour: 0
        // accepted, 1 credentials rejected, 2 account not activated, 3 device not associated, 4
        // device limit reached, 5 public key needed, 8 network error, anything else unspecified.
        switch (protocol.responseStatus.ordinal()) {

            case 3:

                // prompt for device registration
                //

                int numOfExistingDevice = (Integer) protocol.payload
                        .get("numOfAssociatedDevices");

                // The true flag gives the alert a text field, prefilled with manufacturer-model;
                // the answer comes back to alertDialogFinished under ID 100.
                sbNaviApplication
                        .showAlertBox(
                                this,
                                String.format(
                                        Locale.US,
                                        "You have %d registered devices at the moment. If you want to register this device, please enter a device nick-name:",
                                        numOfExistingDevice),
                                "Register your device", "OK", null, "Cancel",
                                true,
                                String.format(Locale.US, "%s-%s",
                                        Build.MANUFACTURER,
                                        Build.MODEL), this, 100);

                break;

            case 0:

                // Login ok - credentials OK and device is OK as well
                //

                String userEmail = protocol.getStringParameter(paramNameEmail);
                String userPassword = protocol
                        .getStringParameter(paramNamePassword);

                // Once a login that carried the public key succeeds, the key pair is marked as
                // submitted and persisted, so later logins leave the key out.
                if (protocol.devicePublicKeyWasSent
                        && !cryptoAlgos.signingAlgorithm.hasBeenSubmittedToServer) {

                    cryptoAlgos.signingAlgorithm.hasBeenSubmittedToServer = true;
                    sbNaviApplication
                            .saveDevicePrivatePublicKeyPair(cryptoAlgos.signingAlgorithm);

                }

                // Storing the credentials and switching to mode 2 makes the next launch of this
                // screen open in logout mode.
                sbNaviApplication.saveEvledexCredentials(userEmail, userPassword);
                evledexUserEmailAddress = userEmail;
                setMode(2);
                // The password is cleared from the field; it stays only in the saved credentials.
                mEditPassword.setText("");

                sbNaviApplication.showAlertBox(this, String.format(Locale.US,
                        "you have been successfully logged-in as '%s' with navservice.example.", userEmail),
                        "Login successful", "OK", null, null, false, null, null, 0);

                break;

            case 1:

                // credentials not OK
                //

                mEditPassword.setText("");

                // The server's protocolErrorMessage is shown as is.
                sbNaviApplication
                        .showAlertBox(
                                this,
                                String.format(Locale.US, "%s",
                                        protocol.protocolErrorMessage),
                                "Login Failed", "OK", null, null, false, null,
                                null, 0);

                break;

            case 2:

                sbNaviApplication
                        .showAlertBox(
                                this,
                                "Your account has not been activated yet. You should check your email inbox for an email from navservice.example with activation instructions.",
                                "Activation Pending", "OK", null, null, false,
                                null, null, 0);

                break;

            case 4:

                // Reads the same payload key as ordinal 3, here used as the device limit in the
                // message.
                int numOfOldDevice = (Integer) protocol.payload
                        .get("numOfAssociatedDevices");

                sbNaviApplication
                        .showAlertBox(
                                this,
                                String.format(
                                        Locale.US,
                                        "You cannot login with this device becuase you have reached the maximum number (%d) of registered devices. Please upgrade to a higher edition in order to get more space for registered devices.",
                                        numOfOldDevice), "Error", "OK", null,
                                null, false, null, null, 0);

                break;

            case 5:

                // the server needs the device public key
                login(true, null);

                // Keeps the dialog for the resent request: login(true, null) skips
                // prepareHttpSubmission, so this same HUD is dismissed when that reply arrives.
                dismissProgressBar = false;

                break;

            case 8:

                sbNaviApplication
                        .showAlertBox(
                                this,
                                String.format(Locale.US,
                                        "error message:\n%s",
                                        protocol.protocolErrorMessage),
                                "NETWORK ERROR", "OK", null, null, false, null,
                                null, 0);

                break;

            default:

                sbNaviApplication
                        .showAlertBox(
                                this,
                                String.format(Locale.US,
                                        "error message:\n%s",
                                        protocol.protocolErrorMessage),
                                "UNSPECIFIED ERROR", "OK", null, null, false,
                                null, null, 0);

                break;

        }

        return dismissProgressBar;

    }

    /**
     * On success (ordinal 0) it returns to login mode and clears password and nickname, but keeps
     * the email so the user can log in once the account is activated. Any other status shows
     * protocolErrorMessage.
     */
    private Boolean processRegistrationResult(EvledexHttpProtocol protocol) {

        switch (protocol.responseStatus.ordinal()) {

            case 0:

                setMode(0);
                // Checking the radio button fires the listener, which calls setMode(0) again; that
                // call returns early because the mode is already 0.
                mModeRadioGroup.check(R.id.radio_login);

                mEditPassword.setText("");
                mEditNickname.setText("");

                String userEmail = protocol.getStringParameter(paramNameEmail);

                sbNaviApplication
                        .showAlertBox(
                                this,
                                String.format(Locale.US,
                                        "you have been successfully registered as '%s' with navservice.example. Please check your email inbox for account activation information.",
                                        userEmail),
                                "Sign-up successful", "OK", null, null, false,
                                null, null, 0);

                break;

            default:

                sbNaviApplication
                        .showAlertBox(
                                this,
                                String.format(Locale.US,
                                        "%s",
                                        protocol.protocolErrorMessage),
                                "Registration Failed", "OK", null, null, false,
                                null, null, 0);

        }

        // Always true, so the progress dialog closes after any registration reply.
        return true;

    }

    @Override
    public void alertDialogFinished(DialogInterface alert, int alertID,
                                    Boolean PositiveButtonPressed, Boolean NeutralButtonPressed,
                                    String userText) {

        // ID 100 is used only by the device-nickname prompt from processLoginResult.
        if (alertID == 100) {

            if (PositiveButtonPressed) {

                // The nickname must be longer than 4 characters: 'ab123' (5) passes, 'ab12' (4) is
                // refused, and the user must log in again to get the prompt back.
                if (userText.length() > 4) {

                    // Login again, this time registering the device
                    //

                    login(true, userText);

                } else {

                    sbNaviApplication.showAlertBox(this,
                            "Device name is too short!", "Error", "OK", null,
                            null, false, null, null, 0);

                }

            }

        }

    }

    /**
     * Returns -1, so no table radio section is selected; this screen uses its own RadioGroup from
     * the layout instead.
     */
    @Override
    public int OnGetValueForRadioSelection(GroupedTableDataSection section) {
        return -1;
    }

    /**
     * Left empty because onCreate hides the right button.
     */
    @Override
    public void rightButtonPressed() {
    }

}
