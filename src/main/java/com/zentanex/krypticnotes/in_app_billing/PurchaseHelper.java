/*
 * Shows a one-time dialog that offers to open the purchase screen, so that purchases made on an
 * earlier install can be restored. A marker file records that the dialog has already been shown.
 */
package com.zentanex.krypticnotes.in_app_billing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.helper.DataOptions;

public class PurchaseHelper {

    // Shows once per install a dialog pointing the user to the upgrade page to restore earlier purchases.
    public static void adviceUserToRestorePurchasesIfNewInstall(final Context context) {
      final String startFilePath = "advicedUserToRestorePurchases.log";
      // If the marker file exists, the advice was already given and nothing happens. The file is
      // written after the Dialog call regardless of which button the user picks, so the dialog
      // appears only once.
      if (!DataOptions.isFile(startFilePath, context)) {
        DataOptions.Dialog(context.getString(R.string.items_purchased_question),
            context.getString(R.string.already_bought_in_app_items_explanation),
            context.getString(R.string.open_upgrade_page),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface di, int id) {
                // Opens the purchase screen, which queries existing purchases and records them in
                // its whitelist.
                context.startActivity(new Intent(context, PurchaseActivity.class));
              }
            },
            context.getString(R.string.dismiss),
            null,
            context);

        DataOptions.writeFile(startFilePath, "", context);
      }
    }
}
