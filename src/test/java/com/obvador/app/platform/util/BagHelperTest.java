package com.obvador.app.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvador.app.platform.model.BagItem;
import com.obvador.app.platform.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BagHelperTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static BagItem item(int productId, int sizeId, int count) {
        Product product = new Product();
        product.id = productId;
        product.title = "Product " + productId;
        return new BagItem(product, "Size " + sizeId, sizeId, count, "SKU", "EAN");
    }

    @Test
    public void bagRules() {
        BagHelper bag = new BagHelper(mContext);
        assertTrue(bag.getBagItems().isEmpty());

        // The same size again adds to its line; another size is a line of its own.
        assertTrue(bag.addProduct(item(1, 11, 1)));
        assertTrue(bag.addProduct(Arrays.asList(item(1, 11, 2), item(1, 12, 1), item(2, 21, 1))));

        // A new instance reads what the earlier one stored, dates included.
        List<BagItem> items = new BagHelper(mContext).getBagItems();
        assertEquals(3, items.size());
        assertEquals(3, items.get(0).count);
        assertEquals(1, items.get(1).count);
        assertEquals("Product 2", items.get(2).product.title);
        assertTrue(items.get(0).addedDate != null);

        // A changed count is kept by rewriting the bag, as the bag screen does.
        items.get(1).count = 5;
        assertTrue(bag.clearProducts());
        assertTrue(bag.addProduct(items));
        assertEquals(5, bag.getBagItems().get(1).count);

        assertTrue(bag.removeProduct(item(1, 11, 3)));
        assertFalse(bag.removeProduct(item(1, 11, 3)));
        assertEquals(2, bag.getBagItems().size());

        assertTrue(bag.clearProducts());
        assertTrue(new BagHelper(mContext).getBagItems().isEmpty());
    }
}
