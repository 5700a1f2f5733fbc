/*
 * A compound view that shows one product as a tile with its image, title, brand, prices, a colour
 * indicator and a promotion line. Callers must create it, then call setProduct, then initView to
 * inflate the layout into the view and look up its children, and only then call setViewValues,
 * which reads both the product and those child fields. setViewValues starts an asynchronous image
 * load that swaps a progress bar for the image. It also casts the view's Context to
 * ProductThumbnailViewClickListener so that a tap on the tile reports the product to the host,
 * while a tap on the promotion text expands or collapses it.
 */
package com.obvador.app.platform.view.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.util.AnimationHelper;

public class ProductThumbnailView extends LinearLayout {

	private Product mProduct;

	private RelativeLayout mColorArea;
	private LinearLayout mNowPriceArea;
	private LinearLayout mWasPriceArea;
	private View mView;
	private ImageView mImage;
	private TextView mNowPrice;
	private TextView mTitle;
	private TextView mWasPrice;
	private TextView mBrand;
	private ProgressBar mProgress;
	private TextView mPromotion;

	/**
	 * Whether the promotion text is expanded; false matches the one-line start. Only the promotion
	 * click handler changes it, so it is not reset when setViewValues runs again.
	 */
	private boolean mPromotionOpen = false;

	/**
	 * The constructor's context, used to load format strings and text styles, and cast to the
	 * click listener in setViewValues.
	 */
	private Context mContext;

	private ProductThumbnailViewClickListener mProductThumbnailViewClickListener ;

	/**
	 * Only stores the reference; nothing on screen changes until setViewValues runs.
	 */
	public void setProduct(Product product){
		this.mProduct = product;
	}

	/**
	 * Must run once before setViewValues, which dereferences every child field assigned here.
	 */
	public void initView(){
		LayoutInflater inflater = (LayoutInflater)	getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because this is passed as the root, the layout's views become children of this
		// LinearLayout and inflate returns this, so mView is the same object as this view.
		this.mView = inflater.inflate(R.layout.fragment_product_thumbnail, this);
		mView.setClickable(true);
		mImage = (ImageView) mView.findViewById(R.id.fragment_product_thumbnail_image);
		mNowPrice = (TextView) mView.findViewById(R.id.fragment_product_now_price);
		mWasPrice = (TextView) mView.findViewById(R.id.fragment_product_was_price);
		mTitle = (TextView) mView.findViewById(R.id.fragment_product_title);
		mProgress = (ProgressBar) mView.findViewById(R.id.fragment_product_thumbnail_progress);
		mNowPriceArea = (LinearLayout) mView.findViewById(R.id.fragment_product_now_price_area);
		mWasPriceArea = (LinearLayout) mView.findViewById(R.id.fragment_product_was_price_area);
		mColorArea  = (RelativeLayout) mView.findViewById(R.id.fragment_product_color_area);
		mBrand = (TextView) mView.findViewById(R.id.fragment_product_brand);
		mPromotion = (TextView) mView.findViewById(R.id.fragment_product_promotion);
	}

	public interface ProductThumbnailViewClickListener{
		void onProductClicked(Product product);
	}

	/**
	 * Only the context is kept; the child views are created later by initView.
	 */
	public ProductThumbnailView(Context context, AttributeSet attrs){
		super(context);
		this.mContext = context;
	}
	public void setViewValues(){
		mTitle.setText(mProduct.title);

		// A null or empty brand uses GONE rather than INVISIBLE, so the brand takes no space in
		// the tile.
		if(mProduct.brand != null && !mProduct.brand.isEmpty()){
			mBrand.setText(mProduct.brand);
			mBrand.setVisibility(View.VISIBLE);
		}
		else {
			mBrand.setVisibility(View.GONE);
		}
		// Show both prices when there is a special price that differs from the regular price
		if(mProduct.specialPrice > 0 && mProduct.price != mProduct.specialPrice ){
			String priceFormat = mContext.getString(R.string.product_thumbnail_price_now);
			mNowPrice.setText(String.format(priceFormat, mProduct.specialPrice));
			mNowPrice.setTextAppearance(mContext, R.style.NowPriceText);
			mNowPriceArea.setVisibility(View.VISIBLE);

			String wasPriceFormat = mContext.getString(R.string.product_thumbnail_price_was);
			mWasPrice.setText(String.format(wasPriceFormat, mProduct.price));
			mWasPrice.setTextAppearance(mContext, R.style.WasPriceText);
			mWasPriceArea.setVisibility(View.VISIBLE);
		}
		else{
			// Shows only the regular price with a different style, and hides the was area so an
			// earlier binding's old price does not remain.
			String priceFormat = mContext.getString(R.string.product_thumbnail_price);
			mNowPrice.setText(String.format(priceFormat, mProduct.price));;
			mNowPrice.setTextAppearance(mContext, R.style.NowOnlyPriceText);
			mWasPriceArea.setVisibility(View.GONE);

		}

		// The colour indicator is shown only for two or more colours, so a null list and a
		// one-colour list both hide it.
		mColorArea.setVisibility(mProduct.productColors == null || mProduct.productColors.size() <= 1 ? View.GONE : View.VISIBLE);

		// displayImage returns at once; the listener callbacks below run when the load starts and
		// ends.
		try {
			ImageLoader.getInstance().displayImage(mProduct.thumbnailUrl, mImage, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// While the image loads, only the spinner is visible.
					mProgress.setVisibility(View.VISIBLE);
					mImage.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {				
					new AnimationHelper().crossfade(mImage, mProgress, 200);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					// A cancel means the view was reused for a newer load, whose callbacks restore
					// visibility; a failure restores it as a completed load does.
					Log.e("ImageView", "cancelled loaded " + imageUri);				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					Log.e("ImageView", "couldn't loaded " + failReason.hashCode());
					new AnimationHelper().crossfade(mImage, mProgress, 200);
				}
			});
		}
		catch (Exception e) {
			Log.e("Category List Item", "" + e.getMessage());
		}

		try {
			// This runs on every setViewValues call, so a host that does not implement the
			// interface fails at binding time rather than at construction, with a message naming
			// the context.
			this.mProductThumbnailViewClickListener  = (ProductThumbnailViewClickListener) mContext;
		} catch (ClassCastException e) {
			throw new ClassCastException(mContext.toString()
					+ " must implement ProductThumbnailViewClickListener");
		}

		try{			
			// The handler reads mProduct when the tap happens, so it reports whichever product the
			// field holds at that moment.
			this.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Log.i("ProductThumbnailView", "Product selected " + mProduct.title);
					Log.i("ProductThumbnail", "Open product detail");
					mProductThumbnailViewClickListener.onProductClicked(mProduct);
				}});
		}
		catch(Exception e){
			Log.e("ProductThumbnail", "" + e.getMessage());
			e.printStackTrace();
		}

		// The promotion view is hidden when there is no text, so the toggle listener is attached
		// only when something can be expanded.
		if(mProduct.promotion == null || mProduct.promotion.isEmpty()){
			mPromotion.setVisibility(View.GONE);
		}
		else {
			mPromotion.setText(mProduct.promotion);
			mPromotion.setVisibility(View.VISIBLE);

			// Toggle the promotion text between a single line and an expanded view
			try{			
				mPromotion.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Log.i("ProductThumbnail", "Promotion selected");
						// Switches between one line and seven lines and records the new state for
						// the next tap.
						if(mPromotionOpen){
							mPromotion.setLines(1);
							mPromotionOpen = false;
						}
						else{
							mPromotion.setLines(7);
							mPromotionOpen = true;
						}
					}});
			}
			catch(Exception e){
				Log.e("ProductThumbnail", "" + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
