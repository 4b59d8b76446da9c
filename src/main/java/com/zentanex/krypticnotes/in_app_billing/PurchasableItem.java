/*
 * Holds the views of one inflated product row together with the billing product details it
 * displays. Clicks on the row's buy button and test label are routed to a listener that the owning
 * screen supplies.
 */
package com.zentanex.krypticnotes.in_app_billing;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.billingclient.api.SkuDetails;
import com.zentanex.krypticnotes.R;

class PurchasableItem {
  /**
   * Child 1 of this switcher is the view the purchase screen shows once the product is owned.
   */
  ViewSwitcher switcher;
  Button buy_button;
  TextView titleTV;
  TextView summaryTV;
  ProgressBar progressBar;
  TextView testTV;
  ImageView iv;
  SkuDetails skuDetails;
  View itemView;
  private PurchasableItemInterface purchasableItemInterface;
  interface PurchasableItemInterface {
    void onTestButtonClicked();
    void onBuyButtonClicked();
  }

  /**
   * Each call replaces both click handlers, so only the most recent listener receives clicks.
   */
  public void setPurchasableItemInterface(PurchasableItemInterface purchasableItemInterface) {
    this.purchasableItemInterface = purchasableItemInterface;
    buy_button.setOnClickListener(view -> purchasableItemInterface.onBuyButtonClicked());
    testTV.setOnClickListener(view -> purchasableItemInterface.onTestButtonClicked());
  }

  /**
   * Each child view is looked up by id in the row layout; an id that the layout lacks leaves the
   * matching field null.
   */
  public PurchasableItem(View itemView, SkuDetails skuDetails) {
    switcher = itemView.findViewById(R.id.purchaseItem_viewSwitcher);
    buy_button = itemView.findViewById(R.id.purchaseItem_buyBtn);
    titleTV = itemView.findViewById(R.id.purchasaItemTitleTV);
    summaryTV = itemView.findViewById(R.id.purchasaItemSummaryTV);
    progressBar = itemView.findViewById(R.id.purchaseItemProgressBar);
    testTV = itemView.findViewById(R.id.purchaseItem_testBtn);
    iv = itemView.findViewById(R.id.purchaseItemIV);

    this.skuDetails = skuDetails;
    this.itemView = itemView;
  }
}
