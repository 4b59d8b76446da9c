/*
 * Shows a fingerprint login dialog in one of two modes, picked by the constructor: method 1 uses
 * an encryption callback that receives an encrypted password, and method 2 uses a decryption
 * callback with a stored IV and adds a password fallback button. init checks the API level and
 * enrolled fingerprints, loads the purchase whitelist, and builds the view and dialog.
 * fingerprintFeatureEnabledChecker then decides whether the dialog is shown, offered for purchase
 * or test, or reported as expired. Once the dialog shows, a FingerPrintAuthentication is created
 * whose adapter callbacks route to the shared handle methods, which update the status text and
 * icon. Only one of the two callback fields is set, and getActiveCallback returns it.
 */
package com.zentanex.krypticnotes.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.fingerprint_helper.FingerPrintAuthentication;
import com.zentanex.krypticnotes.fingerprint_helper.FingerprintDecryptionCallback;
import com.zentanex.krypticnotes.fingerprint_helper.FingerprintEncryptionCallback;
import com.zentanex.krypticnotes.fingerprint_helper.FingerprintHelper;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.in_app_billing.PurchasedItemWhitelist;

import java.io.IOException;

import org.json.JSONException;

public class LoginFingerPrintDialog{
    Activity activity;
    public AlertDialog dialog;
    private LoginFingerprintEncryptionCallback encryptionCallback;
    private LoginFingerprintDecryptionCallback decryptionCallback;
    TextView statusTV;
    ImageView iconIV;
    View view;
    Context context;
    /**
     * Decryption mode only, passed to FingerPrintAuthentication when the dialog shows; stays null
     * in encryption mode.
     */
    byte[] iv;
    public static int KEY_INVALID = 1, FEATURE_EXPIRED =2, PASSWORD_LOGIN_REQUESTED =3, CANCELLED =4, FEATURE_UNAVAILABLE =5;
    private TransitionDrawable fingerprintToSuccessTD;
    private ViewFlipper flipper;
    PurchasedItemWhitelist purchasedWhitelist;
    private FingerPrintAuthentication authentication;

    public LoginFingerPrintDialog(Activity activity, LoginFingerprintEncryptionCallback callback){
        // The callback is set before init because init can report failure through
        // getActiveCallback before it returns.
        this.encryptionCallback = callback;
        init(activity,1);
    }

    public LoginFingerPrintDialog(Activity activity, LoginFingerprintDecryptionCallback callback, byte[] iv){
        this.decryptionCallback = callback;
        this.iv = iv;
        init(activity,2);
    }

    /**
     * Builds the dialog with the layout's own title and description.
     */
    public void init(Activity activity, int method){
        init(activity,method,null,null);
    }

    /**
     * Method 1 is encryption and method 2 is decryption; any other value builds the dialog with no
     * mode-specific title or button and uses the encryption adapter.
     */
    public void init(Activity activity, int method, String title, String desc){

        // FingerprintManager needs API 23, so older devices report failure at once and dialog
        // stays null.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            getActiveCallback().onFeatureNotAvailable(new Exception("Android version too old"));
        }else{
            if(!FingerprintHelper.hasEnrolledFingerprints(activity)){
                // Failure is reported only when the button listener of the no-fingerprints dialog
                // fires, not while that dialog is still open.
                FingerprintHelper.showNoFingerprintsregisteredDialog(activity, (dialog, which) -> getActiveCallback().onFeatureNotAvailable(new Exception(activity.getString(R.string.cant_use_fingerprint_title))));
            }else{

                // These fields are set only on this branch, so they stay null on both early exits
                // above.
                this.activity = activity;
                this.context = activity;

                try {
                    purchasedWhitelist = new PurchasedItemWhitelist(activity);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    DataOptions.Dialog(context.getString(R.string.failed_loading_purchased_items),e.getLocalizedMessage(),context);
                    // Returns before the dialog is built, and no active callback is called on this
                    // path.
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                view = activity.getLayoutInflater().inflate(R.layout.login_fingerprint_dialog, null);

                statusTV = view.findViewById(R.id.FingerprintDialogauthenticationTV);
                iconIV = view.findViewById(R.id.fingerprintIV);


                if(desc != null){
                    TextView descTV = view.findViewById(R.id.login_fingerprint_description);
                    descTV.setText(desc);
                    descTV.setVisibility(View.VISIBLE);
                }
                if(title != null){
                    TextView mTitle = view.findViewById(R.id.titleTV);
                    mTitle.setText(title);
                }
                // Encryption mode always shows the description and overwrites any title passed in
                // with the fixed authenticate string.
                if(method == 1){
                    view.findViewById(R.id.login_fingerprint_description).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.titleTV)).setText(R.string.authenticate_fingerprint);
                }

                //Animation
                flipper = view.findViewById(R.id.dialog_fingerprint_viewSwitcher);
                // Both fades run for 500 ms whenever the flipper changes its child.
                loadAnim(flipper);
                Drawable[] drawables = new Drawable[]{
                        activity.getResources().getDrawable(R.drawable.fingerprint_symbol),
                        activity.getResources().getDrawable(R.drawable.success_symbol)
                };
                // Runs from the fingerprint symbol to the success symbol when authentication
                // succeeds.
                fingerprintToSuccessTD = new TransitionDrawable(drawables);
                // This is the same view as iconIV, so the icon starts as the transition drawable;
                // the error handlers swap it out and the success handler puts it back.
                ImageView checkedIV = view.findViewById(R.id.fingerprintIV);
                checkedIV.setImageDrawable(fingerprintToSuccessTD);

                builder.setView(view);

                // Only the decryption flow offers a way back to password login.
                if(method == 2){
                    builder.setNeutralButton(R.string.use_pw, (dialog, which) -> getActiveCallback().onPasswordLoginRequested());
                }
                // The Cancel button reports as back or an outside touch do.
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> getActiveCallback().onCancel());
                dialog = builder.create();
                dialog.setOnCancelListener(dialog12 -> getActiveCallback().onCancel());
                // Authentication is created here, not in init, so a fresh object is made each time
                // the dialog is shown, after the feature check has passed.
                dialog.setOnShowListener(dialog1 -> {
                    if(method == 2){
                        authentication = new FingerPrintAuthentication(activity,initDecryptionCallback(),iv);
                    }else {
                        authentication = new FingerPrintAuthentication(activity,initEncryptionCallback());
                    }
                });
                // However the dialog goes, its scan stops with it.
                dialog.setOnDismissListener(dialog13 -> {
                    if(authentication != null)
                        authentication.cancel();
                });
                // The dialog is shown only from inside this check.
                fingerprintFeatureEnabledChecker();
            }
        }
    }

    /**
     * Decryption takes priority, but each constructor sets only one field, so this returns the
     * callback that was passed in.
     */
    private LoginFingerprintCallback getActiveCallback(){
        if(decryptionCallback == null){
            return encryptionCallback;
        }
        return decryptionCallback;
    }

    /**
     * Gates display on the purchase state of the fingerprint feature; a result matching none of
     * the three cases shows nothing.
     */
    public void fingerprintFeatureEnabledChecker(){
        switch (purchasedWhitelist.isFeatureUnlocked("fingerprintfeature")){
            case FEATURE_UNLOCKED:
                dialog.show();
                break;
            case FEATURE_NOT_TRIED:
                // Offers three paths: buy the feature, fall back to password login, or try the
                // feature for a test period.
                DataOptions.Dialog(context.getString(R.string.unlock_fingerprint_feature),context.getString(R.string.fingerprint_feature_explanation),context.getString(R.string.purchase),() -> FingerprintHelper.initPurchaseProcedure(context),context.getString(R.string.use_pw), (di, which) -> getActiveCallback().onPasswordLoginRequested(),context.getString(R.string.test_feature), (di, which) -> {
                    // Shown only when the test unlock was granted and recorded, so the next check
                    // sees the feature as unlocked.
                    if(purchasedWhitelist.unlockFeatureForTest("fingerprintfeature"))
                        dialog.show();
                },context);
                break;
            case FEATURE_TEST_EXPIRED:
                // Once the test period has expired, the locked dialog's button reports
                // onFeatureExpired.
                FingerprintHelper.showFeatureLockedDialog(context,(dialog, which) -> getActiveCallback().onFeatureExpired());
                break;
        }
    }

    /**
     * Forwards scanner events to the shared handlers; a successful decryption carries no encrypted
     * password, so null is passed.
     */
    private FingerprintDecryptionCallback initDecryptionCallback(){
        return new FingerprintDecryptionCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                handleAuthenticationSucceeded(result,null);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                handleAuthenticationHelp(helpMsgId,helpString);
            }

            @Override
            public void onAuthenticationFailed() {
                handleAuthenticationFailed();
            }

            @Override
            public void onKeyPermanentlyInvalidated() {
                handleKeyPermanentlyInvalidated();
            }

            @Override
            public void onError(CharSequence errString) {
                handleError(errString);
            }
        };
    }

    /**
     * Same forwarding as the decryption adapter, except that success also passes on the encrypted
     * password bytes.
     */
    private FingerprintEncryptionCallback initEncryptionCallback(){
        return new FingerprintEncryptionCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result, byte[] encryptedPassword) {
                handleAuthenticationSucceeded(result,encryptedPassword);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                handleAuthenticationHelp(helpMsgId,helpString);
            }

            @Override
            public void onAuthenticationFailed() {
                handleAuthenticationFailed();
            }

            @Override
            public void onKeyPermanentlyInvalidated() {
                handleKeyPermanentlyInvalidated();
            }

            @Override
            public void onError(CharSequence errString) {
                handleError(errString);
            }
        };
    }

    public void loadAnim(ViewFlipper flipper){
        Animation slide_in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        Animation slide_out =  AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        slide_out.setDuration(500);
        slide_in.setDuration(500);
        flipper.setInAnimation(slide_in);
        flipper.setOutAnimation(slide_out);
    }

    /**
     * Dismissing first also cancels the scan through the dismiss listener; onKeyInvalid fires only
     * after the user closes the notice.
     */
    void handleKeyPermanentlyInvalidated(){
        dialog.dismiss();
        DataOptions.Dialog(context.getString(R.string.fingerprint_ireversible_invalidated_title),context.getString(R.string.fingerprint_ireversible_invalidated_text),context)
                .setOnDismissListener(dialog12 -> getActiveCallback().onKeyInvalid());

    }
    /**
     * Shows the helper text in orange under a generic error prefix and leaves the dialog open.
     */
    void handleAuthenticationHelp(int helpMsgId, CharSequence helpString){
        statusTV.setText(context.getString(R.string.authentication_error)+": \n"+helpString);
        statusTV.setTextColor(Color.parseColor("#F4511E"));
        iconIV.setImageDrawable(context.getResources().getDrawable(R.drawable.error_symbol));
    }

    /**
     * Uses the same display as help messages, but the dialog still stays open for the caller to
     * close.
     */
    void handleError(CharSequence errorString){
        statusTV.setText(context.getString(R.string.authentication_error)+": \n"+errorString);
        statusTV.setTextColor(Color.parseColor("#F4511E"));
        iconIV.setImageDrawable(context.getResources().getDrawable(R.drawable.error_symbol));
    }

    /**
     * A non-matching finger gets a fixed message rather than text from the system.
     */
    void handleAuthenticationFailed(){
        statusTV.setText(R.string.fingerprint_not_recognized);
        statusTV.setTextColor(Color.parseColor("#F4511E"));
        iconIV.setImageDrawable(context.getResources().getDrawable(R.drawable.error_symbol));
    }

    /**
     * The icon fades over 500 ms, and the 750 ms delay below leaves about 250 ms on the success
     * symbol before the dialog closes.
     */
    void handleAuthenticationSucceeded(FingerprintManager.AuthenticationResult result, byte[] encryptedPassword){
        statusTV.setText(R.string.fingerprint_authenticated);
        statusTV.setTextColor(Color.parseColor("black"));
        iconIV.setImageDrawable(fingerprintToSuccessTD);
        fingerprintToSuccessTD.startTransition(500);
        // Posted to the main thread, where the success callbacks update views and start screens.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            // Dismissing before onSuccess cancels the scan before the caller acts on the result.
            dialog.dismiss();
            if(decryptionCallback != null){
                decryptionCallback.onSuccess(result);
            }else {
                // In encryption mode encryptedPassword is the bytes handed over by the encryption
                // adapter.
                encryptionCallback.onSuccess(result, encryptedPassword);
            }
        },750);
    }

    /**
     * Exit and failure events shared by both modes; the two sub-interfaces differ only in their
     * onSuccess signature.
     */
    public interface LoginFingerprintCallback {
        void onPasswordLoginRequested();
        void onFeatureExpired();
        void onCancel();
        void onKeyInvalid();
        void onFeatureNotAvailable(Exception e);
    }
    public interface LoginFingerprintEncryptionCallback extends LoginFingerprintCallback{
        void onSuccess(FingerprintManager.AuthenticationResult result, byte[] encryptedPassword);
    }
    public interface LoginFingerprintDecryptionCallback extends LoginFingerprintCallback{
        void onSuccess(FingerprintManager.AuthenticationResult result);
    }

}
