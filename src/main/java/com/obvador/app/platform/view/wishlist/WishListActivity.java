/*
 * Shows the user's wish list with a running total and handles adding items to the bag and removing
 * them. The list is requested once the network service connects, scoped to the saved store when
 * there is one, and arrives in onNetworkEvent, which replaces mItems and the adapter. Removal has
 * two paths: a confirmation dialog that deletes at once, and a swipe path where a Product carrying
 * markedForDeletion has its row collapsed after a ten-second delay before the server delete.
 * onItemUndoDelete clears the flag to cancel, and onPause sends still-pending deletes. updateTotal
 * follows each change to mItems.
 */
package com.obvador.app.platform.view.wishlist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.BagItem;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.model.ProductSize;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.util.BagHelper;
import com.obvador.app.platform.util.MyStoreHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.main.MainActivity;
import com.obvador.app.platform.view.store.MyStoreFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WishListActivity extends BaseActivity implements WishListItemView.WishListItemUpdateListener,MyStoreFragment.MyStoreSelectionListener {

    /**
     * Null until the first GET_WISH_LIST result. It is set together with mItemListAdapter, so a
     * non-null list means the adapter exists.
     */
    private List<Product> mItems;
    private WishListAdapter mItemListAdapter;

    private ListView mItemList;
    private TextView mTotalAmount;
    private TextView mTotalItems;
    private TextView mTotalTextLabel;
    private View mShopNow;
    private View mEmptyView;
    private View mTopMenu;
    private ProgressBar mProgress;
    /**
     * Undo window for a swipe delete, in milliseconds: 10000 ms is ten seconds.
     */
    private final int mUndoDuration = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        setContentView(R.layout.activity_wish_list);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            new ActionBarHelper().setHomeButton(actionBar, getString(R.string.title_activity_wish_list));
        }

        mProgress = (ProgressBar) findViewById(R.id.activity_wish_list_progress);
        mItemList = (ListView) findViewById(R.id.activity_wish_list_item_list);
        mItemList.setVisibility(View.GONE);

        mTotalItems = (TextView) findViewById(R.id.activity_wish_list_total_items);
        mTotalTextLabel = (TextView) findViewById(R.id.activity_wish_list_total_items_label);
        mTotalAmount = (TextView) findViewById(R.id.activity_wish_list_total);
        mTopMenu = findViewById(R.id.activity_wish_list_top_menu);

        mShopNow = findViewById(R.id.activity_wish_list_shop_now);
        mEmptyView = findViewById(R.id.activity_wish_list_empty);
        mShopNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homeIntent = new Intent(WishListActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK empties the current task, so MainActivity becomes its
                // only activity and back does not return here.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(homeIntent);
            }
        });

        PoqTracker.getProvider().logAnalyticsEvent("Wish Screen","","");
    }

    /**
     * Schedules a swipe delete for one row. clearSwipeDeleteAction is called on the view first,
     * then the new action is stored with setSwipeDeleteAction and posted to run after
     * mUndoDuration.
     */
    private void markItemForDelete(final WishListItemView wishListItemView, final Product wishListItem)
    {
        wishListItemView.clearSwipeDeleteAction();
        Runnable deleteAction = new Runnable() {

            @Override
            public void run() {
                // Checked when the delay ends, not when scheduled, so an undo or onPause that
                // cleared the flag turns the action into a no-op.
                if (wishListItem.markedForDeletion) {
                    int animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    // Collapses the row from its current height to 0 over the platform's short
                    // animation time by rewriting its layout height each frame.
                    final ValueAnimator animator = ValueAnimator.ofInt(wishListItemView.getHeight(), 0).setDuration(animationTime);
                    final ViewGroup.LayoutParams lp = wishListItemView.getLayoutParams();
                    animator.setInterpolator(new LinearInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            lp.height = (int) animator.getAnimatedValue();
                            wishListItemView.setLayoutParams(lp);
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The server delete by selectedSizeID, the removal from mItems and the
                            // total refresh run only after the collapse ends.
                            getService().deleteWishList(
                                    wishListItem.selectedSizeID).execute();
                            mItems.remove(wishListItem);
                            mItemListAdapter.setItems(mItems);
                            updateTotal();
                        }
                    });
                    animator.start();
                }
            }
        };
        wishListItemView.setSwipeDeleteAction(deleteAction);
        wishListItemView.postDelayed(deleteAction, mUndoDuration);
    }

    @Override
    protected void onNetworkServiceConnected() {
        // With a saved store, the wish list is requested for that store's id; otherwise the
        // unscoped request is used. The result is handled in onNetworkEvent as GET_WISH_LIST.
        Store store = new MyStoreHelper(this).getStore();
        if(store == null) {
            getService().getWishList().execute();
        }
        else
        {
            getService().getWishList(store.id).execute();
        }
    }

    @Override
    protected void onNetworkEvent(NetworkEvent event, Object result) {
        // Progress is hidden and the list shown for every event, before the event type is checked.
        mProgress.setVisibility(View.GONE);
        mItemList.setVisibility(View.VISIBLE);
        if (event == NetworkEvent.GET_WISH_LIST) {
            // The result is cast to a list of Product, so any other result type throws
            // ClassCastException here.
            mItems = (ArrayList<Product>) result;
            mItemListAdapter = new WishListAdapter(this, mItems);
            mItemList.setAdapter(mItemListAdapter);
            updateTotal();
        }
        if (event == NetworkEvent.DELETE_WISH_LIST) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The wish list may not have been loaded yet
        if (mItems == null) {
            return;
        }
        // Sends every pending swipe delete now instead of waiting for its delayed action. The
        // items leave mItems, and clearing the flag makes their delayed actions no-ops.
        for (Iterator<Product> it = mItems.iterator(); it.hasNext(); ) {
            Product item = it.next();
            if (item.markedForDeletion) {
                item.markedForDeletion = false;
                getService().deleteWishList(item.selectedSizeID).execute();
                it.remove();
            }
        }
        // Refreshes the adapter and totals after the removals. mItemListAdapter is non-null here
        // because it is set together with mItems.
        mItemListAdapter.setItems(mItems);
        updateTotal();
    }

    /**
     * Sums the prices of items not marked for deletion, and a special price counts only when it is
     * positive and below the regular price. Example: price 50 with special 40 adds 40, and with
     * special 0 or 60 adds 50. The empty state uses the full list size, so rows awaiting deletion
     * still keep the list visible.
     */
    private void updateTotal() {
        double total = 0;
        int totalItems = 0;
        for (Product item : mItems) {
            if (!item.markedForDeletion) {
                totalItems++;
                if ((item.specialPrice > 0) && (item.price > item.specialPrice)) {
                    total += item.specialPrice;
                } else {
                    total += item.price;
                }
            }
        }
        mTotalAmount.setText(String.format(getString(R.string.product_thumbnail_price), total));
        updateTotalItems(totalItems);
        setEmptyOrList(mItems.size());
    }

    private void updateTotalItems(int totalItems) {
        mTotalItems.setText(String.format(getString(R.string.title_in_your_wish_list_format), totalItems));
        // Zero and more than one read as plural, so 0 gives ITEMS, 1 gives ITEM and 2 gives ITEMS.
        if (totalItems == 0 || totalItems > 1) {
            mTotalTextLabel.setText("ITEMS");
        } else {
            mTotalTextLabel.setText("ITEM");
        }
    }

    /**
     * Switches between the list with its top menu and the empty view with the shop-now button;
     * only one pair is visible at a time.
     */
    private void setEmptyOrList(int totalItems) {
        if (totalItems == 0) {
            mItemList.setVisibility(View.GONE);
            mTopMenu.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mShopNow.setVisibility(View.VISIBLE);
        } else {
            mItemList.setVisibility(View.VISIBLE);
            mTopMenu.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mShopNow.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemAddToBag(Product item) {
        // A wish list item goes into the bag as a single unit of its selected size.
        BagItem bagItem = new BagItem();
        bagItem.product = item;
        bagItem.count = 1;
        bagItem.addedDate = new Date();

        bagItem.size = item.selectedSizeName;
        bagItem.sizeId = item.selectedSizeID;

        // The SKU comes from the size whose id matches the selected size; if none matches, sku is
        // left unset.
        for (ProductSize productSize : item.productSizes) {
            if (productSize.id == item.selectedSizeID) {
                bagItem.sku = productSize.sku;
                break;
            }
        }

        new BagHelper(this).addProduct(bagItem);
        Toast.makeText(this, getString(R.string.message_added_to_bag), Toast.LENGTH_LONG).show();

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms as feedback for the add.
        vibrator.vibrate(500);
        updateTotal();
        // Asks the platform to rebuild the options menu after the bag changes.
        invalidateOptionsMenu();
    }

    @Override
    public void onItemDelete(final WishListItemView item) {
        final WishListItemView deletedItem = item;
        // Dialog path: confirming deletes at once on the server and in mItems, with no undo
        // window. The negative button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.message_clear_item), deletedItem.getItem().title))
                .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getService().deleteWishList(deletedItem.getItem().selectedSizeID).execute();
                        mItems.remove(deletedItem.getItem());
                        mItemListAdapter.setItems(mItems);
                        updateTotal();
                    }
                })
                .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onItemUndoDelete(final Product item) {

        // Only rows currently attached to the ListView are searched, matched by Product identity.
        // If the row has scrolled off, nothing changes and the item stays marked.
        for (int i = 0; i < mItemList.getChildCount(); i++) {
            View v = mItemList.getChildAt(i);
            if (v instanceof WishListItemView) {
                final WishListItemView wishListItemView = (WishListItemView) v;
                if (wishListItemView.getItem() == item) {
                    int animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    // Grows the row back from its current height to the height stored on the
                    // Product.
                    final ValueAnimator animator = ValueAnimator.ofInt(wishListItemView.getHeight(), item.originalItemHeight).setDuration(animationTime);
                    final ViewGroup.LayoutParams lp = wishListItemView.getLayoutParams();
                    animator.setInterpolator(new LinearInterpolator());
                    // The flag is cleared before the animation starts, so a pending delayed delete
                    // that fires during the expand does nothing.
                    item.markedForDeletion = false;
                    wishListItemView.reinit();
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            lp.height = (int) animator.getAnimatedValue();
                            wishListItemView.setLayoutParams(lp);
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Totals are refreshed only once the row is fully restored.
                            updateTotal();
                        }
                    });
                    animator.start();
                }
            }
        }
    }

    @Override
    public void onMyStoreSelected(Store store) {
        // Hides the list and shows progress until onNetworkEvent delivers the wish list for the
        // newly chosen store, or the unscoped list when store is null.
        mItemList.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        if(store == null)
        {
            getService().getWishList().execute();
        }
        else
        {
            getService().getWishList(store.id).execute();
        }
    }
}
