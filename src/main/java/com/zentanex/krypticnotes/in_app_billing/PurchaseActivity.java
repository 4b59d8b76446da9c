/*
 * Screen that lists in-app products and lets the user buy them or try them for a limited time. It
 * connects a billing client on create, and once setup succeeds it fetches details for the
 * supported SKUs and inflates one row per product. It then queries existing purchases, which are
 * recorded in a local whitelist, acknowledged if needed and shown as owned. A disconnect or a
 * failed billing result switches to an error page whose retry button restarts the connection. The
 * row list and the whitelist are shared by the row callbacks, the purchase handlers and the
 * test-label refresh on resume.
 */
package com.zentanex.krypticnotes.in_app_billing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.snackbar.Snackbar;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.fingerprint_helper.FingerprintHelper;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.util.Tuple2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * The activity is itself the listener for every billing callback, so all responses come back into
 * this instance.
 */
public class PurchaseActivity extends AppCompatActivity
    implements PurchasesUpdatedListener,
    BillingClientStateListener,
    SkuDetailsResponseListener,
    AcknowledgePurchaseResponseListener,
    PurchasesResponseListener {

  /**
   * Rows in the order they were added; findPurchasableItem searches this list linearly by SKU.
   */
  private final ArrayList<PurchasableItem> items = new ArrayList<>();
  private BillingClient billingClient;
  private ProgressBar progressBar;
  private ViewGroup listLayout;
  private TextView noItemAvailableTV;
  private Button retryBtn;
  private ProgressBar reloadProgressBar;
  private ViewSwitcher switcher;
  private PurchasedItemWhitelist purchasedWhiteList;
  /**
   * Set in onCreate to the fingerprint product when the device has a fingerprint sensor, and to an
   * empty array otherwise, so no product is offered on such devices.
   */
  private String[] SUPPORTED_SKUs;


  /**
   * Maps product ids to icon drawables. getDrawableForProduct searches this list and falls back to
   * a generic icon for any id not listed.
   */
  private List<Tuple2<String, Integer>> getProductIcons() {
    ArrayList<Tuple2<String, Integer>> resources = new ArrayList<>();
    resources.add(new Tuple2<>("fingerprintfeature", R.drawable.fingerprint_symbol));
    return resources;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be set before the billing connection starts, because queryForAvailableProducts reads it
    // once setup finishes.
    SUPPORTED_SKUs = FingerprintHelper.hasFingerprintSensor(this) ? new String[]{"fingerprintfeature"} : new String[]{};
    setContentView(R.layout.activity_purchase);
    switcher = findViewById(R.id.purchaseActivity_viewSwitcher);
    progressBar = findViewById(R.id.purchaseActivity_progressBar);
    listLayout = findViewById(R.id.purchaseActivity_linearListLeayout);
    noItemAvailableTV = findViewById(R.id.purchaseActivity_no_items_available_tV);
    reloadProgressBar = findViewById(R.id.purchaseActivityReloadProgressBar);

    // If the whitelist cannot be read, a dialog is shown whose listener finishes the activity; the
    // setup below still runs in the meantime.
    try {
      purchasedWhiteList = new PurchasedItemWhitelist(this);
    } catch (IOException | JSONException e) {
      e.printStackTrace();
      DataOptions.Dialog("Failed loading purchased items", e.getMessage(), this, (di, i) -> finish());
    }

    setupHomeAsUpButton();
    retryBtn = findViewById(R.id.retryBtn);
    // Retry hides itself and shows a spinner before reconnecting; the outcome arrives again in
    // onBillingSetupFinished or in onBillingServiceDisconnected.
    retryBtn.setOnClickListener(view -> {
      retryBtn.setVisibility(View.GONE);
      reloadProgressBar.setVisibility(View.VISIBLE);
      billingClient.startConnection(this);
    });

    // enablePendingPurchases lets the library report purchases that are not yet completed;
    // handlePurchased acts only on those in the PURCHASED state.
    billingClient = BillingClient.newBuilder(this)
        .setListener(this)
        .enablePendingPurchases()
        .build();
    billingClient.startConnection(this);
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    Log.d("PurchaseActivity", "onPurchaseUpdated responseCode:" + billingResult.getResponseCode());
    // An OK code with a null list is handled like an error, and so is a user cancellation, which
    // also brings up the retry page.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      handlePurchased(purchases);
    } else {
      handleBillingError(billingResult);
    }
  }

  @SuppressWarnings("SameParameterValue")
  public void handlePurchased(List<Purchase> purchases) {
    if (purchases == null) return;
    for (Purchase purchase : purchases) {
      for (String sku : purchase.getSkus()) {
        Log.d("BILLING", "Processing purchased item from billing API: " + sku + " isPurchased: " + (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED));
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          // Checking first keeps an already recorded SKU from being written again.
          if (!purchasedWhiteList.isItemPurchased(sku)) {
            purchasedWhiteList.setItemPurchased(sku);
          }
          if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            // The result arrives in onAcknowledgePurchaseResponse. By then the whitelist already
            // marks the item as purchased, whatever that result is.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
          }

          // There may be no row for the SKU, for example when this screen does not list that
          // product; in that case only the whitelist changes.
          final PurchasableItem purchasableItem = findPurchasableItem(sku);
          if (purchasableItem != null) {
            purchasableItem.switcher.setDisplayedChild(1);
          }
        }
      }
    }
  }

  @Override
  public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
    // Rows are added before purchases are queried, so that handlePurchased can find their rows. An
    // empty details list shows the no-items label instead.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
      for (SkuDetails skuDetails: skuDetailsList) {
        addItem(skuDetails);
      }
      progressBar.setVisibility(View.INVISIBLE);
      noItemAvailableTV.setVisibility(skuDetailsList.size() == 0 ? View.VISIBLE : View.INVISIBLE);

      billingClient.queryPurchasesAsync(
          BillingClient.SkuType.INAPP,
          this
      );
      Log.d("BILLING", "Querying purchases async");
    }
    else {
      handleBillingError(billingResult);
    }
  }



  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    Log.d("BILLING", "onBillingSetupFinished called");
    // On success, this leaves the error page if it is showing and loads the product details; the
    // same path completes a retry.
    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
      Log.d("BILLING", "BillingResponseCode.OK");
      if (switcher.getDisplayedChild() == 1) {
        switcher.showPrevious();
      }

      queryForAvailableProducts();
    } else {
      handleBillingError(billingResult);
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    Log.d("BILLING", "onBillingServiceDisconnected called");
    // Switches to the error page (child 1) if it is not already showing, and puts the retry button
    // in place of the spinner.
    if (switcher.getDisplayedChild() == 0) {
      switcher.showNext();
    }
    retryBtn.setVisibility(View.VISIBLE);
    reloadProgressBar.setVisibility(View.GONE);
  }

  @Override
  public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
    // Only completed purchases change any state here; an error result leads to the retry page.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      handlePurchased(list);
    } else {
      handleBillingError(billingResult);
    }
  }

  /**
   * Shared failure path: it shows child 1 of the screen switcher, a snackbar with the translated
   * response code, and the retry button in place of its spinner. Calling it while the error page
   * is already showing does not flip the switcher back.
   */
  void handleBillingError(BillingResult billingResult) {
    if (switcher.getDisplayedChild() == 0) {
      switcher.showNext();
    }
    snack(translateBillingResponseCode(billingResult.getResponseCode(), false, false));
    retryBtn.setVisibility(View.VISIBLE);
    reloadProgressBar.setVisibility(View.GONE);
  }

  @Override
  public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    // Only failures are reported, in a dialog; the local whitelist entry stays in place in either
    // case.
    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      DataOptions.Dialog("Acknowledging purchase failed", translateBillingResponseCode(billingResult.getResponseCode(), false, false), this);
    }
  }


  public void snack(String message) {
    Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
        .setAction("Action", null)
        .show();
  }


  /**
   * The list spinner stays visible until onSkuDetailsResponse hides it, and only in-app product
   * types are requested.
   */
  void queryForAvailableProducts() {
    progressBar.setVisibility(View.VISIBLE);
    List<String> skuList = Arrays.asList(SUPPORTED_SKUs);

    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
    builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
    billingClient.querySkuDetailsAsync(builder.build(), this);
  }

  /**
   * Builds one row on the UI thread. It wires the buy and test clicks, shows either the owned view
   * or an enabled buy button according to the whitelist, fills in the title and summary, and sets
   * the test label. It then appends the row to both the items list and the layout.
   */
  public synchronized void addItem(SkuDetails sku) {
    runOnUiThread(() -> {
          View itemView = getLayoutInflater().inflate(R.layout.purchaseable_item, listLayout, false);
          String productId = sku.getSku();
          final PurchasableItem item = new PurchasableItem(itemView, sku);

          item.setPurchasableItemInterface(new PurchasableItem.PurchasableItemInterface() {
            @Override
            public void onTestButtonClicked() {
              // There are three outcomes: a running test reports its remaining time, a test that
              // has already run cannot be restarted, and an untried feature is unlocked for
              // testing with its label updated at once.
              if (purchasedWhiteList.isFeatureUnlockedForTesting(productId)) {
                String maxAccessExpirationTime = purchasedWhiteList.getRemainingTimeFeatureIsUnlockedForTestingAsString(productId);
                Toast.makeText(PurchaseActivity.this, getString(R.string.remaining_test_time) + " " + maxAccessExpirationTime, Toast.LENGTH_LONG).show();
              } else {
                if (purchasedWhiteList.wasFeatureUnlockedForTesting(productId)) {
                  Toast.makeText(PurchaseActivity.this, R.string.feature_already_tried, Toast.LENGTH_LONG).show();
                } else {
                  Toast.makeText(PurchaseActivity.this, R.string.feature_unlocked_for24, Toast.LENGTH_LONG).show();
                  purchasedWhiteList.unlockFeatureForTest(productId);
                  item.testTV.setText(R.string.test_running);
                  item.testTV.setTextColor(getResources().getColor(R.color.banana));
                }
              }
            }

            @Override
            public void onBuyButtonClicked() {
              BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                  .setSkuDetails(sku)
                  .build();
              // The purchase itself is reported later in onPurchasesUpdated. Here OK returns
              // before any toast because retrying is false, so only a failure to launch the flow
              // is shown.
              BillingResult result = billingClient.launchBillingFlow(PurchaseActivity.this, billingFlowParams);
              translateBillingResponseCode(result.getResponseCode(), true, false);
            }
          });

          // The product icon is set, and the row's spinner hidden, after a 500 ms delay.
          new Handler(Looper.getMainLooper()).postDelayed(() -> {
            item.iv.setImageDrawable(getDrawableForProduct(productId));
            item.progressBar.setVisibility(View.INVISIBLE);
          }, 500);

          Log.d("PurchaseActivity", productId + " purchased according to whitelist: " + purchasedWhiteList.isItemPurchased(productId));
          // An owned product shows switcher child 1, and its buy button is not enabled.
          if (purchasedWhiteList.isItemPurchased(productId)) item.switcher.setDisplayedChild(1);
          else {
            item.buy_button.setText(R.string.buy_feature);
            item.buy_button.setEnabled(true);
          }

        item.titleTV.setText(sku.getTitle());
        item.summaryTV.setText(sku.getDescription());
        updateTestPhaseDisplay(item);

        // Adding the row to items makes it visible to findPurchasableItem and to
        // updateTestPhaseDisplays.
        items.add(item);
        listLayout.addView(itemView);
    });
  }


  /**
   * Callbacks for downloadImage; downloadImage invokes both of them on the UI thread.
   */
  interface ImageDownloadInterface {
    void onDownloadComplete(Bitmap image);
    void onError(Exception exception);
  }

  /**
   * Opens the connection on a new thread, then decodes the response stream inside the posted
   * UI-thread callback. An IOException is passed to onError, also on the UI thread.
   */
  void downloadImage(String url, ImageDownloadInterface imageDownloadInterface) {
    new Thread() {
      @Override
      public void run() {
        try {
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          conn.setRequestProperty("User-agent","Mozilla/4.0");
          conn.connect();
          InputStream inputStream = conn.getInputStream();
          runOnUiThread(() -> imageDownloadInterface.onDownloadComplete(BitmapFactory.decodeStream(inputStream)));
        } catch(IOException e) {
          e.printStackTrace();
          runOnUiThread(() -> imageDownloadInterface.onError(e));
        }
      }
    }.start();
  }

  /**
   * For example, "fingerprintfeature" yields the fingerprint symbol, while any other id gets the
   * sync-problem icon.
   */
  Drawable getDrawableForProduct(String product_id) {
    for (Tuple2<String, Integer> res: getProductIcons()) {
      if (res.first().equals(product_id)) {
        return ResourcesCompat.getDrawable(getResources(), res.second(), this.getTheme());
      }
    }
    return ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_problem_black_18dp, this.getTheme());
  }

  public void updateTestPhaseDisplays() {
    for (PurchasableItem item: items) {
      updateTestPhaseDisplay(item);
    }
  }

  /**
   * Label priority is a running test first, then a test that has already run, then ownership
   * (label hidden), and otherwise an invitation to test. So an owned product whose test has
   * already run still shows the expired label.
   */
  public void updateTestPhaseDisplay(PurchasableItem item) {
    String productId = item.skuDetails.getSku();
    final TextView tv = item.testTV;
    // Visibility is reset first because the owned case hides the label, and any later state must
    // show it again.
    tv.setVisibility(View.VISIBLE);
    if (purchasedWhiteList.isFeatureUnlockedForTesting(productId)) {
      tv.setText(R.string.test_running);
      tv.setTextColor(getResources().getColor(R.color.banana));
    } else if (purchasedWhiteList.wasFeatureUnlockedForTesting(productId)) {
      tv.setText(R.string.test_expired);
      tv.setTextColor(getResources().getColor(R.color.red));
    } else if (purchasedWhiteList.isItemPurchased(productId)) {
      tv.setVisibility(View.INVISIBLE);
    } else {
      tv.setText(R.string.test_feature);
      tv.setTextColor(getResources().getColor(R.color.colorAccent));
    }
  }


  @Override
  public void onResume() {
    // Refreshes every label when the screen returns, so a test that ended while the screen was in
    // the background shows as expired.
    super.onResume();
    updateTestPhaseDisplays();
  }

  private void setupHomeAsUpButton() {
    // setting up the colors and the back button of the action bar
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
    }
  }

    /**
     * Returns the first row whose SKU equals productId, or null if no such row has been added.
     */
    public PurchasableItem findPurchasableItem(String productId) {
        for (PurchasableItem item: items) {
            if (item.skuDetails.getSku().equals(productId)) return item;
        }
        return null;
    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_upgrade_activity, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int itemID = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (itemID == android.R.id.home) {
      // The home arrow in the action bar acts like the back button.
      onBackPressed();
    }

    if (itemID == R.id.purchaseHelp_mI) {
      DataOptions.Dialog(getString(R.string.help), getString(R.string.purchase_help), this);
    }

    // Returns true for every menu item, including ids that are not handled above.
    return true;
  }

    /**
     * Maps a billing response code to a user message, with a fixed fallback for codes not listed.
     * OK returns at once unless retrying is set, so no toast is shown for it. Any other code shows
     * a toast when feedback is true; for example, USER_CANCELED with feedback true shows the
     * cancellation string and returns it.
     */
    public String translateBillingResponseCode(int responseCode, boolean feedback, boolean retrying) {
      String message = "Response not translatable";
      switch (responseCode) {
        case BillingClient.BillingResponseCode.OK:
          message = getString(R.string.BILLING_RESPONSE_RESULT_OK);
          if (!retrying) return message;
          break;
        case BillingClient.BillingResponseCode.USER_CANCELED:
          message = getString(R.string.BILLING_RESPONSE_RESULT_USER_CANCELED);
          break;
        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
          message = getString(R.string.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
          break;
        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
          message = getString(R.string.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
          break;
        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
          message = getString(R.string.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
          break;
        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
          message = "Invalid arguments provided to the API.";
          break;
        case BillingClient.BillingResponseCode.ERROR:
          message = getString(R.string.BILLING_RESPONSE_RESULT_ERROR);
          break;
        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
          message = getString(R.string.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
          break;
      }
      if (feedback) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
      return message;
    }

    public List<String> getSupportedSkus() {
        // Returns a new mutable list, so callers cannot change SUPPORTED_SKUs through it.
        return new ArrayList<>(Arrays.asList(SUPPORTED_SKUs));
    }
}
