/*
 * Shows one wishlist product as a row that switches between a full product layout and a "deleted"
 * placeholder offering undo. The constructor inflates the layout, caches the child views and wires
 * their clicks to a listener, which must be the hosting Context. init(Product) binds a product and
 * can be called again when the row is reused; reinit rebinds the product already held. A
 * swipe-delete Runnable can be stored and later cancelled through this view's message queue, and
 * the thumbnail loads asynchronously behind a progress spinner.
 */
package com.obvador.app.platform.view.wishlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.util.AnimationHelper;
import com.obvador.app.platform.view.product.ProductActivity;

/**
 * This view displays a wishlist item
 */
public class WishListItemView extends LinearLayout {
    /**
     * Kept for reading string resources and applying text appearances during init.
     */
    private final Context mContext;
    private View mView;
    /**
     * Null until init is first called. The click handlers read it when clicked, so they always act
     * on the most recent binding.
     */
    private Product mItem;
    private Runnable mSwipeDeleteAction;

    public Product getItem() {
        return mItem;
    }

    public void setSwipeDeleteAction(Runnable r) {
        mSwipeDeleteAction = r;
    }

    /**
     * removeCallbacks only cancels the runnable if it was posted through this view. Clearing the
     * field afterwards makes a second call a no-op.
     */
    public void clearSwipeDeleteAction() {
        if (mSwipeDeleteAction != null)
        {
            removeCallbacks(mSwipeDeleteAction);
            mSwipeDeleteAction = null;
        }
    }

    private View                    mItemView;
    private View                    mDeletedView;
    private ImageView               mImage;
    private ProgressBar             mProgress;
    private TextView                mBrand;
    private TextView                mTitle;
    private TextView                mDeletedTitle;
    private TextView                mNowPrice;
    private TextView                mWasPrice;
    private LinearLayout            mNowPriceArea;
    private LinearLayout            mWasPriceArea;
    private TextView                mNowPriceLabel;
    private View                    mItemInStock;
    private View                    mItemNotInStock;
    private ImageButton             mRemove;
    private View                    mUndoDeleted;
    private View                    mAddToBag;

    /**
     * Assigned from the Context in the constructor, never from outside.
     */
    WishListItemUpdateListener      mListener;

    public interface WishListItemUpdateListener {
        void onItemUndoDelete(Product item);
        void onItemDelete(WishListItemView view);
        void onItemAddToBag(Product item);
    }

    public WishListItemView(final Context context) {
        super(context);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root and attaching the result returns this view itself, so
        // mView is this WishListItemView.
        mView = inflater.inflate(R.layout.fragment_wish_list_item, this);

        // Any exception during the lookups is only logged, so construction continues. Fields after
        // the failing step stay null.
        try {
            mItemView = mView.findViewById(R.id.fragment_wish_list_item);
            mDeletedView = mView.findViewById(R.id.fragment_wish_list_item_deleted);

            mImage = (ImageView) mView.findViewById(R.id.fragment_wish_list_item_thumbnail_image);
            mProgress = (ProgressBar) mView.findViewById(R.id.fragment_wish_list_item_thumbnail_progress);
            mBrand = (TextView) mView.findViewById(R.id.fragment_wish_list_item_brand);
            mTitle = (TextView) mView.findViewById(R.id.fragment_wish_list_item_title);

            mDeletedTitle = (TextView) mView.findViewById(R.id.fragment_wish_list_item_deleted_title);

            // These calls search this view, which is the same tree as mView.
            mNowPrice = (TextView)findViewById(R.id.fragment_wish_list_item_product_now_price);
            mWasPrice = (TextView)findViewById(R.id.fragment_wish_list_item_product_was_price);
            mNowPriceArea = (LinearLayout)findViewById(R.id.fragment_wish_list_item_product_now_price_area);
            mWasPriceArea = (LinearLayout)findViewById(R.id.fragment_wish_list_item_product_was_price_area);
            mNowPriceLabel = (TextView)findViewById(R.id.fragment_wish_list_item_product_now_price_label);

            mItemInStock = findViewById(R.id.fragment_wish_list_item_in_stock);
            mItemNotInStock = findViewById(R.id.fragment_wish_list_item_not_in_stock);

            mRemove = (ImageButton) findViewById(R.id.fragment_whishlist_item_remove);

            // With store stock enabled, INVISIBLE still reserves space for the in-stock marker
            // until init sets the real state. With it disabled, both markers stay GONE because
            // init never touches them.
            if (AppConfig.ShowStoreStockInWishList)
            {
                mItemInStock.setVisibility(View.INVISIBLE);
                mItemNotInStock.setVisibility(View.GONE);
            }
            else
            {
                mItemInStock.setVisibility(View.GONE);
                mItemNotInStock.setVisibility(View.GONE);
            }

            mUndoDeleted = findViewById(R.id.fragment_wish_list_item_undo_delete);

            mUndoDeleted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemUndoDelete(mItem);
                }
            });

            mAddToBag = findViewById(R.id.fragment_wish_list_item_add_to_bag);

            mAddToBag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemAddToBag(mItem);
                }
            });

            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtra("product",mItem);
                    context.startActivity(intent);
                }
            });

        } catch (Exception e){
            Log.e("WishListItemView","" + e.getMessage());
        }

        try
        {
            // Runs outside the try blocks, so a host that does not implement the listener stops
            // construction with a ClassCastException naming that Context.
            mListener = (WishListItemUpdateListener) getContext();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getContext().toString() + " must implement WishListItemUpdateListener");
        }

        try {

            mRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes this row itself, because mView is this view.
                    mListener.onItemDelete((WishListItemView) mView);
                }
            });
        } catch (Exception e){
            Log.e("WishListItemDelete","" + e.getMessage());
        }

    }

    /**
     * Requires an earlier init call. Otherwise mItem is null and init fails on its first field
     * read.
     */
    public void reinit()
    {
        init(mItem) ;
    }

    public void init(Product item) {

        mItem = item;

        // A row marked for deletion updates only the placeholder title. Its price, stock and image
        // views keep whatever a previous bind left in them.
        if (mItem.markedForDeletion) {
            mItemView.setVisibility(View.GONE);
            mDeletedView.setVisibility(View.VISIBLE);
            mDeletedTitle.setText(mItem.title);
        } else {
            mItemView.setVisibility(View.VISIBLE);
            mDeletedView.setVisibility(View.GONE);

            if (AppConfig.ShowStoreStockInWishList) {
                // Runs only when the feature flag is on, so the markers keep the GONE state the
                // constructor set when it is off.
                if (item.isAvailableInStore) {
                    mItemInStock.setVisibility(View.VISIBLE);
                    mItemNotInStock.setVisibility(View.GONE);
                } else {
                    mItemInStock.setVisibility(View.GONE);
                    mItemNotInStock.setVisibility(View.VISIBLE);
                }
            }

            try {

                // A sale layout appears only when a special price exists and differs from the
                // regular one. For example, price 50 with specialPrice 40 shows 40 in the now
                // pattern and 50 in the was pattern. A specialPrice of 0, or one equal to price,
                // falls through to the single-price branch.
                if (mItem.specialPrice > 0 && mItem.price != mItem.specialPrice){
                    // The patterns come from the string resources on every bind.
                    String nowPriceFormat = mContext.getString(R.string.product_detail_price_now);
                    mNowPrice.setText(String.format(nowPriceFormat, mItem.specialPrice));
                    // Both branches set the text appearance because a reused row may still carry
                    // the style from the other branch.
                    mNowPrice.setTextAppearance(mContext,R.style.NowPriceTextProductDetail);
                    mNowPriceArea.setVisibility(View.VISIBLE);
                    mNowPriceLabel.setVisibility(View.VISIBLE);

                    String wasPriceFormat = mContext.getString(R.string.product_detail_price_was);
                    mWasPrice.setText(String.format(wasPriceFormat, mItem.price));
                    mWasPrice.setTextAppearance(mContext, R.style.WasPriceTextProductDetail);
                    mWasPriceArea.setVisibility(View.VISIBLE);
                }
                else {
                    // The single-price layout hides the label and the was area so that no sale
                    // layout from a previous bind remains.
                    mNowPrice.setText(String.format(mContext.getString(R.string.product_thumbnail_price), mItem.price));
                    mNowPrice.setTextAppearance(mContext,R.style.NowOnlyPriceTextProductDetail);
                    mNowPriceLabel.setVisibility(GONE);
                    mWasPriceArea.setVisibility(GONE);
                }

                mBrand.setText(mItem.brand);
                mTitle.setText(mItem.title);
            } catch (Exception ex) {
                Log.e("WishListItemView","" + ex.getMessage());
            }

            // Showing the spinner and hiding the image first keeps a previous bind's thumbnail
            // from showing while the new one loads.
            mProgress.setVisibility(VISIBLE);
            mImage.setVisibility(GONE);

            try {

                // Only completion is handled, so if loading fails the spinner stays visible and
                // the image stays hidden.
                ImageLoader.getInstance().displayImage(mItem.thumbnailUrl, mImage, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // The crossfade helper swaps the spinner for the loaded image, with 200 as
                        // its timing argument.
                        new AnimationHelper().crossfade(mImage, mProgress, 200);
                    }
                });
            } catch (Exception ex) {
                Log.e("WishListItemViewImage","" + ex.getMessage());
            }
        }
    }
}
