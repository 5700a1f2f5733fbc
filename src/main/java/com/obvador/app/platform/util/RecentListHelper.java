/*
 * Keeps a recently viewed list in a private SharedPreferences string set, one pretty-printed JSON
 * string per RecentListItem. The constructor loads the stored set into memory. Adding or removing
 * changes that in-memory set and then commits the whole set back. Reading rebuilds the items by
 * joining the set into one JSON array, parsing it, and sorting newest first. Adding checks for an
 * existing product id, while removal matches the item's exact JSON text.
 */
package com.obvador.app.platform.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.obvador.app.platform.model.RecentListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecentListHelper {

    private static final String PREFERENCE_RECENT_LIST = "RecentList";
    public static String KEY_PRODUCT = "product";
    /**
     * Shared by all instances and configured once in the static block below.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private Context context;
    /**
     * In-memory copy of the stored set; every write commits this whole set.
     */
    private Set<String> mProductsSet;

    static {
        OBJECT_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    public RecentListHelper(Context pContextArg) {
        mProductsSet = new HashSet<>();
        context = pContextArg;
        readFromLocalStorage();
    }

    public List<RecentListItem> getRecentListItems() {
        List<RecentListItem> recentListItems ;

        try {
            // HashSet.toString joins elements as "[a, b]", which is a valid JSON array because
            // each element is a JSON object; an empty set gives "[]" and so an empty list.
            recentListItems = OBJECT_MAPPER.readValue(mProductsSet.toString(), new TypeReference<List<RecentListItem>>() {
            });

            Collections.sort(recentListItems, new Comparator<RecentListItem>() {
                @Override
                public int compare(RecentListItem lhs, RecentListItem rhs) {
                    // Sorts descending by addedDate, so the newest item comes first; if either
                    // date is null the pair is treated as equal.
                    if (lhs.addedDate != null && rhs.addedDate != null)
                        return rhs.addedDate.compareTo(lhs.addedDate);
                    else
                        return 0;
                }
            });
        } catch (Exception e) {
            // A parse failure returns an empty list rather than throwing.
            recentListItems = new ArrayList<>();
            Log.e("RecentListHelper", "SharedPreferences error get app: " + e.getMessage());
        }
        return recentListItems;
    }

    public boolean addProduct(List<RecentListItem> pProductArg) {
        boolean vResult = true;
        // Stops at the first item that is not added, including one already present; items added
        // before it stay saved.
        for (RecentListItem recentListItem : pProductArg) {
            if (!addProduct(recentListItem)) {
                vResult = false;
                break;
            }
        }
        return vResult;
    }

    public boolean addProduct(RecentListItem pProductArg) {
        boolean result = false;
        try {
            boolean vAlreadyAdded = false;
            // Duplicates are found by product id, not by JSON text, so the same product with a
            // newer addedDate is not added again and false is returned.
            for (RecentListItem item : getRecentListItems()) {
                if (pProductArg.product.id == item.product.id) {
                    vAlreadyAdded = true;
                    Log.i("RecentListHelper", "Item already added");
                    break;
                }
            }

            if (!vAlreadyAdded) {
                // addedDate must be non-null here; otherwise the exception is caught and false is
                // returned.
                Log.i("RecentListHelper", "Added item on " + pProductArg.addedDate.toString());
                String productStr = convertProductToJson(pProductArg);
                // Set.add returns false when identical text is already present, and nothing is
                // written in that case.
                if (productStr != null && mProductsSet.add(productStr))
                    return writeToLocalStorage();
            }
        } catch (Exception ex) {
            Log.e("RecentListHelper", "SharedPreferences error add: " + ex.getMessage());
        }
        return result;
    }

    public boolean removeProduct(RecentListItem pProductArg) {
        boolean result = false;
        try {
            // Removal succeeds only when the item serializes to exactly the stored text, so every
            // field, addedDate included, must match the saved item.
            String productStr = convertProductToJson(pProductArg);
            if (productStr != null && mProductsSet.remove(productStr))
                result = writeToLocalStorage();
        } catch (Exception ex) {
            Log.e("RecentListHelper", "SharedPreferences error remove: " + ex.getMessage());
        }
        return result;
    }

    public boolean removeProduct(List<RecentListItem> pProductArg) {
        boolean vResult = true;
        for (RecentListItem recentListItem : pProductArg) {
            if (!removeProduct(recentListItem)) {
                vResult = false;
                break;
            }
        }
        return vResult;
    }

    public boolean clearProducts(){
        // Replaces the set and commits it, so the stored key then holds an empty set.
        mProductsSet = new HashSet<>();
        return writeToLocalStorage();
    }

    private String convertProductToJson(RecentListItem pProductArg) {
        String toJson = null;
        try {
            // Pretty printing is part of the stored form; changing the writer changes the text,
            // and older entries would no longer match in removeProduct.
            ObjectWriter writer = OBJECT_MAPPER.writer().withDefaultPrettyPrinter();
            toJson = writer.writeValueAsString(pProductArg);
        } catch (JsonProcessingException e) {
            Log.e("RecentListHelper", "SharedPreferences error convert: " + e.getMessage());
        }
        return toJson;
    }

    private void readFromLocalStorage() {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_RECENT_LIST, Context.MODE_PRIVATE);
            // When nothing is stored yet, getStringSet returns the null default, addAll throws,
            // and the catch leaves the set empty.
            mProductsSet.addAll(settings.getStringSet(KEY_PRODUCT, null));
            Log.i("RecentListHelper","Products in RecentLis:"+mProductsSet.size());
        } catch (Exception e) {
            Log.e("RecentListHelper", "SharedPreferences error read: " + e.getMessage());
        }
    }

    private boolean writeToLocalStorage() {
        boolean result = false;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_RECENT_LIST, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putStringSet(KEY_PRODUCT, mProductsSet);
            result = editor.commit();
        } catch (Exception e) {
            Log.e("RecentListHelper", "SharedPreferences error write: " + e.getMessage());
        }
        return result;
    }
}
