/*
 * Keeps a record of purchased items and timed feature trials in one JSON file in the app's files
 * directory. The file holds an array of purchased item names and an object that maps each tried
 * item to its trial expiry time in milliseconds. The constructor loads or creates that file, then
 * folds in entries from older save formats and deletes those old files. Queries read the in-memory
 * JSON, and each change writes the whole document back through save. A purchase outranks a trial,
 * and an item can be tried only once because trial entries stay after they expire.
 */
package com.zentanex.krypticnotes.in_app_billing;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.legacy.Krypto;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//currently unlocked items and feature states are saved in purchases.json
public class PurchasedItemWhitelist {
    private String filename = "purchases.json";
    File file;
    Context context;
    /**
     * Root object that save writes; purchasedItems and testedItems are the same instances stored
     * inside it, so changing them changes what gets saved.
     */
    JSONObject json;
    JSONArray purchasedItems;
    JSONObject testedItems;
    public PurchasedItemWhitelist(Context context) throws IOException, JSONException {
        file = new File(context.getFilesDir() , filename);
        this.context = context;
        // A new file starts as {"purchasedItems":[],"testedItems":{}} and is written at once; an
        // existing file must hold both keys, or the get calls throw JSONException out of the
        // constructor.
        if(!file.exists()) {
            file.createNewFile();
            json = new JSONObject();
            purchasedItems = new JSONArray();
            json.put("purchasedItems", purchasedItems);
            testedItems = new JSONObject();
            json.put("testedItems",testedItems);
            save();
        }else{
                json = new JSONObject(DataOptions.readFile(file));
                purchasedItems = json.getJSONArray("purchasedItems");
                testedItems = json.getJSONObject("testedItems");
        }
        //import entries from the old save files into the json
        importPurchasedFromOldList();
        // Both imports run on every construction but only act while old files remain, because each
        // import deletes the files it has read.
        importTestedFromOldList();
    }

    private void importPurchasedFromOldList() {
        //importing from old purchase save file
        File oldFilePurchased = new File(context.getFilesDir(), "purchased_items.wtl");
        // The old file is deleted even when it yields no items, so it is never read twice;
        // imported names are appended after any already in the array.
        if(oldFilePurchased.exists()) {
            String[] oldItems = getWhitelistAsArray(context);
            for (String oldItem : oldItems) {
                purchasedItems.put(oldItem);
            }
            oldFilePurchased.delete();
            if(oldItems.length > 0){
                //save if there are items that need to be converted!
                save();
            }
        }
    }

    private void importTestedFromOldList(){
        //import from old tested feature save file
        File[] parent = context.getFilesDir().listFiles((file, s) -> s.endsWith("_test.unlckd")); //Feature_test.unlckd

        // Each old file's text is its expiry time as a number, and its name without the suffix is
        // the key, so Feature_test.unlckd holding 5000 becomes "Feature": 5000. The file is
        // deleted whether or not its entry could be read.
        for(File oldFile : parent){
            try {
                long expiryTime = Long.parseLong(DataOptions.readFile(oldFile));
                testedItems.put(oldFile.getName().replace("_test.unlckd",""), expiryTime);
            } catch (IOException | JSONException ioException) {
                ioException.printStackTrace();
            }
            oldFile.delete();
        }
        if(parent.length > 0){
            //save if there are items that need to be converted!
            save();
        }
    }

    /**
     * Writes the whole JSON document over the file and passes on the success flag from
     * DataOptions; every caller in this class ignores that flag.
     */
    public boolean save(){
        return DataOptions.saveFileExceptionsHandled(file, json.toString());
    }
    //returns true if item is purchased, returns false if not purchased or any error occurs.
    public boolean isItemPurchased(String item){
        // Linear scan with exact, case-sensitive matching; an unreadable entry is logged and
        // skipped rather than ending the search.
        for(int i = 0; i < purchasedItems.length(); i++) {
            try {
                if(purchasedItems.getString(i).equals(item)){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean unlockFeatureForTest(String item){
        // Expired entries are never removed here, so they also block a second trial of the same
        // item.
        if(testedItems.has(item)){
            //oops, already tested!
            Toast.makeText(context,context.getString(R.string.feature_already_unlocked_for_test),Toast.LENGTH_LONG).show();
        }else{
            try {
                // Stores the absolute expiry time, now plus 86,400,000 ms, rather than the start
                // time; the method returns true only on this path.
                testedItems.put(item,System.currentTimeMillis()+DAY_IN_MILLISECONDS); //feature is unlocked for 24h from now
                save();
                Toast.makeText(context,context.getString(R.string.feature_unlocked_for24),Toast.LENGTH_LONG).show();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context,context.getString(R.string.failed_unlocking_feature),Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }
    public enum FeatureState{
        FEATURE_TEST_EXPIRED,
        FEATURE_NOT_TRIED,
        FEATURE_UNLOCKED,
    }
    /**
     * Purchase is checked first, so a bought item reports FEATURE_UNLOCKED whatever its trial
     * entry says. A trial that expires exactly now counts as expired because the difference must
     * be above zero, and a missing or unreadable entry falls through to FEATURE_NOT_TRIED.
     */
    public FeatureState isFeatureUnlocked(String item){
        if(isItemPurchased(item))
            return FeatureState.FEATURE_UNLOCKED;
        //if feature test was not expired and has not been unlocked yet!
        if(testedItems.has(item)){
            try {
               return ((testedItems.getLong(item) - System.currentTimeMillis()) > 0) ? FeatureState.FEATURE_UNLOCKED : FeatureState.FEATURE_TEST_EXPIRED;
            }catch (NumberFormatException | JSONException e){
                e.printStackTrace();
            }
        }
        return FeatureState.FEATURE_NOT_TRIED;
    }
    public void setItemPurchased(String item){
            // The trial entry is dropped on purchase, and the name is appended even if it is
            // already present; isItemPurchased still works because it stops at the first match.
            if(testedItems.has(item))
                testedItems.remove(item);
            purchasedItems.put(item); //item is now purchased!
            save();
    }

    /**
     * 1000*60*60*24 is 86,400,000, well inside int range, and it is widened to long when added to
     * currentTimeMillis.
     */
    int DAY_IN_MILLISECONDS = 1000*60*60*24;

    @Nullable
    private String getWhitelistAsString(Context context) {
        String json = DataOptions.getFile("purchased_items.wtl",context); //file content of the purchased whitelist file gets loaded
        return Krypto.decode(json); //decodes the encrypted whitelist file content
    }

    @NonNull
    private String[] getWhitelistAsArray(Context context) {
        String whitelistString = getWhitelistAsString(context);
        // Old entries are separated by "/", so "a/b" splits to {"a","b"}; text with no "/" at all,
        // including a single name, gives an empty array.
        if(whitelistString != null && !whitelistString.equals("") && whitelistString.contains("/"))
            return whitelistString.split("/");
        return new String[0];
    }

    /**
     * Ignores purchases and answers only whether an unexpired trial entry exists.
     */
    public boolean isFeatureUnlockedForTesting(String item){
        if(testedItems.has(item)) {
            try {
                return ((testedItems.getLong(item) - System.currentTimeMillis()) > 0);
            }catch (NumberFormatException | JSONException e){
                e.printStackTrace();
            }
        }
        return false;
    }
    public boolean wasFeatureUnlockedForTesting(String item){
        return testedItems.has(item);
    }
    public String getRemainingTimeFeatureIsUnlockedForTestingAsString(String item){
        if(testedItems.has(item)) {
            try {
                long remainingMillis = (testedItems.getLong(item) - System.currentTimeMillis());

                // Whole hours are taken first, then minutes from the remainder: 5,430,000 ms gives
                // 1 hour, leaving 1,830,000 ms, which is 30 minutes. Seconds are dropped.
                long remainingHours = remainingMillis/(1000*60*60);
                remainingMillis %= (1000*60*60);
                long remainingMinutes = remainingMillis/(1000*60);

                // The hours part is left out when less than one hour remains, so 1,830,000 ms
                // shows only the minute count.
                return ((remainingHours > 0) ? remainingHours+" "+context.getString(R.string.hours)+" "+context.getString(R.string.and)+" " : "") + remainingMinutes +" "+context.getString(R.string.minutes);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null stands for an item with no trial entry or an unreadable one.
        return null;

    }
}
