package com.obvador.app.platform.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvador.app.platform.model.BagItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the bag as one JSON list in SharedPreferences. A line is one size of one product: adding
 * that size again adds to its count. Every call re-reads storage, and every change rewrites it.
 */
public class BagHelper {

    private static final String PREFERENCE_BAG = "Bag";
    private static final String KEY_BAG = "items";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private Context context;

    static {
        OBJECT_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    public BagHelper(Context pContextArg) {
        context = pContextArg;
    }

    /**
     * In the order added; empty when nothing is stored or it cannot be read.
     */
    public List<BagItem> getBagItems() {
        try {
            String vBagStr = settings().getString(KEY_BAG, null);
            if (vBagStr != null) {
                return OBJECT_MAPPER.readValue(vBagStr, new TypeReference<List<BagItem>>() {});
            }
        } catch (Exception e) {
            Log.e("BagHelper", "SharedPreferences error read: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    public boolean addProduct(BagItem pItemArg) {
        List<BagItem> items = getBagItems();
        BagItem line = find(items, pItemArg);
        if (line == null) {
            items.add(pItemArg);
        } else {
            line.count += pItemArg.count;
        }
        return write(items);
    }

    /**
     * Stops at the first item that fails; earlier items stay added.
     */
    public boolean addProduct(List<BagItem> pItemsArg) {
        for (BagItem item : pItemsArg) {
            if (!addProduct(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the line of the item's product and size; false when the bag has none.
     */
    public boolean removeProduct(BagItem pItemArg) {
        List<BagItem> items = getBagItems();
        return items.remove(find(items, pItemArg)) && write(items);
    }

    public boolean clearProducts() {
        return write(new ArrayList<BagItem>());
    }

    private BagItem find(List<BagItem> items, BagItem pItemArg) {
        for (BagItem item : items) {
            if (item.product.id == pItemArg.product.id && item.sizeId == pItemArg.sizeId) {
                return item;
            }
        }
        return null;
    }

    private SharedPreferences settings() {
        return context.getSharedPreferences(PREFERENCE_BAG, Context.MODE_PRIVATE);
    }

    private boolean write(List<BagItem> items) {
        try {
            return settings().edit().putString(KEY_BAG, OBJECT_MAPPER.writeValueAsString(items)).commit();
        } catch (Exception e) {
            Log.e("BagHelper", "SharedPreferences error write: " + e.getMessage());
            return false;
        }
    }
}
