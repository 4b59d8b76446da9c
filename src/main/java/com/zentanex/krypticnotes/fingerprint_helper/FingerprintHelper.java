/*
 * Static helpers for the fingerprint feature. They check whether the device runs at least Android
 * M and has a sensor or enrolled fingerprints. They build two dialogs through DataOptions.Dialog,
 * one for when fingerprints can't be used and one for when the feature is locked. They also start
 * PurchaseActivity to buy the feature. No state is kept between calls.
 */
package com.zentanex.krypticnotes.fingerprint_helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.in_app_billing.PurchaseActivity;

public class FingerprintHelper {
    public static final String USE_FINGERPRINT_SETTING_KEY = "USE_FINGERPRINT";

    /**
     * Below Android M the fingerprint service does not exist, so false is returned early.
     * Otherwise the result needs three things at once: the service is present, sensor hardware is
     * detected and at least one fingerprint is enrolled.
     */
    public static boolean hasEnrolledFingerprints(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * The same API level and service check as hasEnrolledFingerprints, but enrollment is not
     * required.
     */
    public static boolean hasFingerprintSensor(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    /**
     * Overload that passes a null button listener.
     */
    public static AlertDialog showNoFingerprintsregisteredDialog(Context context) {
        return showNoFingerprintsregisteredDialog(context, null);
    }

    public static AlertDialog showNoFingerprintsregisteredDialog(Context context, DialogInterface.OnClickListener btn) {
        return DataOptions.Dialog(context.getString(R.string.cant_use_fingerprint_title), context.getString(R.string.cant_use_fingerprint_text), context, btn);
    }

    /**
     * The dialog gets three labelled buttons: buy opens the purchase screen, use password runs the
     * caller's listener, and cancel has no listener.
     */
    public static void showFeatureLockedDialog(final Context c, DialogInterface.OnClickListener btn) {
        DataOptions.Dialog(c.getString(R.string.feature_locked), c.getString(R.string.fingerprint_feature_expired_explanation),
                c.getString(R.string.buy_feature),
                new DataOptions.DialogCustomButtonClickedCallback() {
                    @Override
                    public void onBtnClicked() {
                        initPurchaseProcedure(c);
                    }
                },
                c.getString(R.string.use_pw),
                btn,
                c.getString(R.string.cancel),
                null,
                c);
    }

    public static void initPurchaseProcedure(Context c) {
        Intent intent = new Intent(c, PurchaseActivity.class);
        c.startActivity(intent);
    }
}
