/*
 * Renders one bag entry as a row built from the fragment_bag_item layout and reports what the user
 * does on it to the hosting Context, which must implement BagItemUpdateListener. The constructor
 * inflates the layout, looks up the child views and wires the click and spinner listeners once.
 * init then binds a BagItem, and it can be called again on the same view; reinit repeats the last
 * bind. An item marked for deletion shows only the deleted panel with its title and an undo
 * control; otherwise prices, details, thumbnail, quantity and delivery marks are filled in. The
 * spinner callback shares mQuantityPos and isFirstRun with init so that selections made while
 * binding are not sent as quantity updates.
 */
package com.obvador.app.platform.view.bag;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.BagItem;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.view.product.ProductActivity;

/**
 * The layout is inflated into this LinearLayout itself, so the row handed to listeners is this
 * object.
 */
public class BagItemView extends LinearLayout{

    /**
     * Stays true until the spinner's first selection callback, which is never passed to the
     * listener whatever position it reports; after that only the mQuantityPos check filters
     * callbacks.
     */
    private boolean isFirstRun = true;
    /**
     * Spinner position init selected for the bound item. A callback for this position is init's
     * own selection, however often the spinner reports it, not a quantity change.
     */
    private int mQuantityPos;

    private BagItem mItem;
    private Product mProduct;
    private final Context mContext;
    private View mView;
    private View mItemView;
    private View mDeletedView;
    private ImageView mImage;
    private ProgressBar mProgress;
    private TextView mTitle;
    private TextView mDeletedTitle;
    private TextView mNowPrice;
    private TextView mWasPrice;
    private LinearLayout mNowPriceArea;
    private LinearLayout mWasPriceArea;
    private TextView mNowPriceLabel;
    private TextView mAddedDate;
    private ImageButton mDeleteItem;
    private Spinner mQuantity;
    /**
     * Read from the same R.array.quantities as the spinner adapter, so spinner position i maps to
     * quantityValues[i]; an entry must parse as an int for a change to it to be reported.
     */
    private String[] quantityValues;
    private TextView mCode;
    private TextView mSize;
    private TextView mColor;
    private TextView mBrand;
    /**
     * Stored only so clearSwipeDeleteAction can cancel it; storing it does not schedule it.
     */
    private Runnable mSwipeDeleteAction;
    /**
     * Delivery areas
     */
    private ImageView mBuyAndCollectImageView;
    private TextView mBuyAndCollectTextView;
    private ImageView mCollectPlusImageView;
    private TextView mCollectPlusTextView;
    private ImageView mUKDeliveryImageView;
    private TextView mUKDeliveryTextView;
    private ImageView mInternationalDeliveryImageView;
    private TextView mInternationalDeliveryTextView;
    private LinearLayout mDeliveryArea;

    private View mUndoDeleted;

    /**
     * Taken from the constructor's Context; all three callbacks go through this reference.
     */
    BagItemUpdateListener mListener;
    /**
     * The host receives a new numeric quantity for an item, a delete request carrying this row,
     * and an undo request for an item shown as deleted.
     */
    public interface BagItemUpdateListener {
        public void onQuantityUpdate(BagItem data, int quantity);
        public void onItemDelete(BagItemView item);
        public void onItemUndoDelete(BagItem data);
    }

    @SuppressWarnings("all")
    public BagItemView(Context context) {
        super(context);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root and attaching returns the root, so mView is this row,
        // and the later cast of mView to BagItemView holds.
        mView = inflater.inflate(R.layout.fragment_bag_item, this);

        // A failing lookup is only logged; fields after the failing one stay null, and init then
        // fails inside its own catch when it reaches them.
        try {
            mItemView = mView.findViewById(R.id.fragment_bag_item);
            mDeletedView = mView.findViewById(R.id.fragment_bag_item_deleted);
            mImage = (ImageView) mView.findViewById(R.id.fragment_bag_item_thumbnail_image);
            mProgress = (ProgressBar)mView.findViewById(R.id.fragment_bag_item_thumbnail_progress);
            mTitle = (TextView) mView.findViewById(R.id.fragment_bag_item_title);
            mDeletedTitle = (TextView) mView.findViewById(R.id.fragment_bag_item_deleted_title);
            mNowPrice = (TextView) findViewById(R.id.fragment_bag_item_product_now_price);
            mWasPrice = (TextView) findViewById(R.id.fragment_bag_item_product_was_price);
            mNowPriceArea = (LinearLayout) findViewById(R.id.fragment_bag_item_product_now_price_area);
            mWasPriceArea = (LinearLayout) findViewById(R.id.fragment_bag_item_product_was_price_area);
            mNowPriceLabel = (TextView) findViewById(R.id.fragment_bag_item_product_now_price_label);
            mAddedDate = (TextView) mView.findViewById(R.id.fragment_bag_item_added);
            mDeleteItem = (ImageButton) mView.findViewById(R.id.fragment_bag_item_remove);
            mQuantity = (Spinner)findViewById(R.id.fragment_bag_item_quantity);
            quantityValues = context.getResources().getStringArray(R.array.quantities);
            mCode = (TextView) findViewById(R.id.fragment_bag_item_sku);
            mSize = (TextView) findViewById(R.id.fragment_bag_item_size);
            mColor = (TextView) findViewById(R.id.fragment_bag_item_color);

            mUndoDeleted = findViewById(R.id.fragment_bag_item_undo_delete);
            mUndoDeleted.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mItem is read at click time, so the undo reports whichever item init bound
                    // last.
                    mListener.onItemUndoDelete(mItem);
                }
            });
            mBuyAndCollectImageView = (ImageView) findViewById(R.id.fragment_bag_item_buy_collect_image);
            mBuyAndCollectTextView = (TextView) findViewById(R.id.fragment_bag_item_buy_collect_text);
            mCollectPlusImageView = (ImageView) findViewById(R.id.fragment_bag_item_collect_plus_image);
            mCollectPlusTextView = (TextView) findViewById(R.id.fragment_bag_item_collect_plus_text);
            mUKDeliveryImageView = (ImageView) findViewById(R.id.fragment_bag_item_uk_delivery_image);
            mUKDeliveryTextView = (TextView) findViewById(R.id.fragment_bag_item_uk_delivery_text);
            mInternationalDeliveryImageView = (ImageView) findViewById(R.id.fragment_bag_item_international_delivery_image);
            mInternationalDeliveryTextView = (TextView) findViewById(R.id.fragment_bag_item_international_delivery_text);
            mDeliveryArea = (LinearLayout) findViewById(R.id.fragment_bag_item_delivery_area);
            mBrand = (TextView) findViewById(R.id.fragment_bag_item_brand);

            mImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                Intent productDetailIntent = new Intent(context, ProductActivity.class);
                // mProduct is also read at click time, so the activity gets the product of the
                // latest bind; before any bind the extra is null.
                productDetailIntent.putExtra("product", mProduct);
                context.startActivity(productDetailIntent);
                }
            });

        } catch(Exception e) {
            Log.e("BagItemView", "" + e.getMessage());
        }

        try {
            // The Context itself is the listener; if it is not one, construction fails here with a
            // message naming the Context rather than on the first callback.
            mListener = (BagItemUpdateListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getContext().toString() + " must implement BagItemUpdateListener");
        }

        try {
            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                    R.array.quantities, android.R.layout.simple_spinner_item);
                    // Specify the layout to use when the list of choices appears
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            mQuantity.setAdapter(adapter);

            // Example: binding a count found at index 2 sets mQuantityPos to 2 and selects 2; that
            // callback takes the else branch. The user then picking index 4 passes both checks,
            // moves mQuantityPos to 4 and reports quantityValues[4] as an int.
            mQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (!isFirstRun && i != mQuantityPos) {
                        Log.i("BagItemView", "New quantity selected:" + quantityValues[i]);
                        mQuantityPos = i;
                        // A NumberFormatException here is not caught, since the surrounding try
                        // covers only setting up the listener, not later callbacks.
                        int updatedCount = Integer.parseInt(quantityValues[i]);
                        mListener.onQuantityUpdate(mItem, updatedCount);
                    } else {
                        Log.i("BagItemView", "First run selection");
                        isFirstRun = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } catch (Exception e) {
            Log.e("BagItemViewSpinner", "" + e.getMessage());
        }

        try {
            mDeleteItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mView is this row, so the host gets the view itself and can read the item
                    // through getItem.
                    mListener.onItemDelete((BagItemView)mView);
                }
            });
        } catch(Exception e) {
            Log.e("BagItemDelete", "" + e.getMessage());
        }
    }

    public BagItem getItem() {
        return mItem;
    }

    /**
     * Only records the action; posting it is left to the caller.
     */
    public void setSwipeDeleteAction(Runnable remove) {
        mSwipeDeleteAction = remove;
    }

    public void clearSwipeDeleteAction() {
        // removeCallbacks drops any pending posting of the action from this view's queue before
        // the reference is cleared, so a later call does nothing.
        if (mSwipeDeleteAction != null) {
            removeCallbacks(mSwipeDeleteAction);
            mSwipeDeleteAction = null;
        }
    }

    /**
     * Requires an earlier init; with mItem still null the read of item.product in init throws to
     * the caller.
     */
    public void reinit() {
        init(mItem);
    }

    /**
     * Binds item and its product onto the existing child views; every visibility, text and style
     * is set again because the same row can be bound many times.
     */
    @SuppressWarnings("all")
    public void init(BagItem item) {
        // This read is outside the try, so a null item throws to the caller instead of being
        // logged.
        mProduct = item.product;
        mItem = item;

        try {

            if (!mItem.markedForDeletion) {
                mItemView.setVisibility(View.VISIBLE);
                mDeletedView.setVisibility(View.GONE);

                // Either just set the now price or both (if different)
                if (mProduct.specialPrice > 0f && mProduct.price != mProduct.specialPrice) {

                    // The patterns come from the string resources on every bind, with the special
                    // and the regular price as their arguments.
                    String nowPriceText = mContext.getString(R.string.product_detail_price_now);
                    // Reached only when specialPrice is above zero and differs from price: with
                    // price 10 and specialPrice 8 the now line shows 8 and the was line shows 10,
                    // while a specialPrice of 0, below 0 or equal to price takes the single-price
                    // branch.
                    mNowPrice.setText(String.format(nowPriceText, mProduct.specialPrice));
                    mNowPrice.setTextAppearance(mContext, R.style.NowPriceTextProductDetail);
                    mNowPriceArea.setVisibility(View.VISIBLE);
                    mNowPriceLabel.setVisibility(View.VISIBLE);

                    String wasPriceText = mContext.getString(R.string.product_detail_price_was);
                    mWasPrice.setText(String.format(wasPriceText, mProduct.price));
                    mWasPrice.setTextAppearance(mContext, R.style.WasPriceTextProductDetail);
                    mWasPriceArea.setVisibility(View.VISIBLE);

                } else {
                    // The single-price case formats price, never specialPrice, and hides the now
                    // label and the was area that the other branch shows.
                    mNowPrice.setText(String.format(mContext.getString(R.string.product_thumbnail_price), mProduct.price));
                    mNowPrice.setTextAppearance(mContext, R.style.NowOnlyPriceTextProductDetail);
                    mNowPriceLabel.setVisibility(View.GONE);
                    mWasPriceArea.setVisibility(View.GONE);
                }

                mTitle.setText(mProduct.title);
                mCode.setText(item.sku);
                mSize.setText(item.size);
                mBrand.setText(mProduct.brand);
                // With a null color the TextView keeps whatever text it already had, which may
                // come from an earlier bind.
                if (mProduct.color != null) {
                    mColor.setText(mProduct.color);
                }
                // A null addedDate throws here; the catch below then skips the image, quantity and
                // delivery steps for this bind.
                mAddedDate.setText(item.addedDate.toString());

                // The spinner shows and the image hides until onLoadingComplete swaps them; the
                // listener overrides no other outcome, so only a completed load swaps them back.
                mProgress.setVisibility(View.VISIBLE);
                mImage.setVisibility(View.GONE);
                try {
                    ImageLoader.getInstance().displayImage(mProduct.thumbnailUrl, mImage, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            mProgress.setVisibility(View.GONE);
                            mImage.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception e) {
                    Log.e("BagItemViewImage", "" + e.getMessage());
                }
                // Default position when the count isn't in the list
                int quantityPos = 1;
                // Each entry's text is compared with the decimal form of item.count; the first
                // equal entry wins, and with no match position 1 from above stays.
                for (int i = 0, size = quantityValues.length; i < size; i++) {
                    if (quantityValues[i].equals(String.valueOf(item.count))) {
                        quantityPos = i;
                        break;
                    }
                }
                // This selection reaches onItemSelected, which does not report mQuantityPos to the
                // listener as a quantity update.
                mQuantityPos = quantityPos;
                mQuantity.setSelection(quantityPos);

                // Set Delivery Data, ticks or crosses
                mBuyAndCollectImageView.setImageResource(mProduct.buyAndCollect ? R.drawable.ic_action_checkmark : R.drawable.ic_action_cancel);
                // Green text goes with the checkmark for an available option and dark grey with
                // the cancel icon for an unavailable one.
                mBuyAndCollectTextView.setTextColor(mProduct.buyAndCollect ? this.getResources().getColor(R.color.green) : this.getResources().getColor(R.color.dark_grey));
                mCollectPlusImageView.setImageResource(mProduct.buyAndCollect ? R.drawable.ic_action_checkmark : R.drawable.ic_action_cancel);
                mCollectPlusTextView.setTextColor(mProduct.buyAndCollect ? this.getResources().getColor(R.color.green) : this.getResources().getColor(R.color.dark_grey));
                mUKDeliveryImageView.setImageResource(mProduct.homeDelivery ? R.drawable.ic_action_checkmark : R.drawable.ic_action_cancel);
                mUKDeliveryTextView.setTextColor(mProduct.homeDelivery ? this.getResources().getColor(R.color.green) : this.getResources().getColor(R.color.dark_grey));
                mInternationalDeliveryImageView.setImageResource(mProduct.internationalDelivery ? R.drawable.ic_action_checkmark : R.drawable.ic_action_cancel);
                mInternationalDeliveryTextView.setTextColor(mProduct.internationalDelivery ? this.getResources().getColor(R.color.green) : this.getResources().getColor(R.color.dark_grey));
                // The area is GONE only when buyAndCollect, homeDelivery and internationalDelivery
                // are all false.
                mDeliveryArea.setVisibility((mProduct.buyAndCollect || mProduct.homeDelivery || mProduct.internationalDelivery) ? View.VISIBLE : View.GONE); // Hide if no delivery option is available

            } else {
                // The deleted state shows just the title and the undo control; prices, image and
                // quantity are left as the previous bind set them, hidden.
                mItemView.setVisibility(View.GONE);
                mDeletedView.setVisibility(View.VISIBLE);
                mDeletedTitle.setText(mProduct.title);
            }
        } catch (Exception e) {
            // Binding stops at the failing step, so views may show values from this bind and
            // earlier ones together.
            Log.e("BagItemView", "" + e.getMessage());
            e.printStackTrace();
        }
    }

}
