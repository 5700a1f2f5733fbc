/*
 * Shows one product's detail screen, starting from the Product passed in the launching Intent and
 * then replacing it with the fuller copy the network service returns. onCreate binds views,
 * renders the Intent copy through setupViews and wires click handlers. onNetworkServiceConnected
 * requests details, and onNetworkEvent handles the replies: it re-runs setupViews with the fetched
 * product, reveals the buy and action areas, and may start a store-stock lookup whose reply also
 * comes back there. Dialog fragments report choices through the listener callbacks at the bottom,
 * and these feed the bag, the wish list or the stock area. mProduct, mSelectedSize and
 * mSelectedStore are the shared state every step reads.
 */
package com.obvador.app.platform.view.product;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.app.platform.PoqApplication;
import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.BagItem;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.model.ProductColor;
import com.obvador.app.platform.model.ProductPicture;
import com.obvador.app.platform.model.ProductSize;
import com.obvador.app.platform.model.RecentListItem;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.model.StoreStock;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.util.AnimationHelper;
import com.obvador.app.platform.util.BagHelper;
import com.obvador.app.platform.util.MySizeHelper;
import com.obvador.app.platform.util.MyStoreHelper;
import com.obvador.app.platform.util.RecentListHelper;
import com.obvador.app.platform.util.SmartFragmentStatePagerAdapter;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.common.MessageDialogFragment;
import com.obvador.app.platform.view.review.ReviewActivity;
import com.obvador.app.platform.view.store.StoreActivity;
import com.viewpagerindicator.LinePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The six implemented listener interfaces are the entry points the shown dialogs and image
 * fragments call into; each is satisfied by one of the callback methods defined below, such as
 * onAddToBagDialogPositiveClick, onSizeSelected, onStoreSelected and onDisplayImageClick.
 */
public class ProductActivity extends BaseActivity implements AddToBagDialogFragment.AddToBagDialogListener,
  AddToWishListDialogFragment.AddToWishListDialogListener, SelectSizeFragment.SelectSizeDialogListener,
  SelectStoreFragment.SelectStoreDialogListener, ProductImageFragment.ProductImageFragmentListener,
  MessageDialogFragment.MessageDialogListener {

  /**
   * Bundle key of product details object.
   */
  public static final String PRODUCT_KEY = "product";

  /**
   * The Product detail model object.
   */
  private Product mProduct;

  /**
   * The TextView with title.
   */
  private TextView mProductTitle;

  /**
   * The WebView to drawn detail html.
   */
  private WebView mDescriptionContent;

  /**
   * The WebView to drawn size html.
   */
  private WebView mSizeContent;

  /**
   * The WebView to drawn delivery html.
   */
  private WebView mDelivery;

  /**
   * The WebView to drawn return html.
   */
  private WebView mReturns;

  /**
   * The TextView size guide text.
   */
  private TextView mSizeGuide;

  /**
   * The Button to show details webview.
   */
  private Button mDescriptionTab;

  /**
   * The Button to show delivery webview.
   */
  private Button mDeliveryTab;

  /**
   * The Button to show returns webview.
   */
  private Button mReturnsTab;

  /**
   * The Button to show size guide tab.
   */
  private Button mSizeGuideTab;

  /**
   * The Button to handle buying product.
   */
  private Button mBuy;

  /**
   * The Button to handle sharing product.
   */
  private Button mShare;

  /**
   * The Button to handle liking product.
   */
  private Button mLike;

  /**
   * The TextView to handle brand name.
   */
  private TextView mBrand;

  /**
   * The TextView with product detail text.
   */
  private TextView mDescription;

  /**
   * The area with color options.
   */
  private LinearLayout mColorArea;

  /**
   * The TextView with color name.
   */
  private TextView mProductColor;

  /**
   * The Layout container with color swatches.
   */
  private LinearLayout mProductColorOptions;

  /**
   * The RatingBar to draw product rating.
   */
  private RatingBar mRatings;

  /**
   * Progress bar while loading details.
   */
  private ProgressBar mProgress;

  /**
   * The TextView with short description.
   */
  private TextView mShortDesciption;

  /**
   * The area in with selection buttons and related messages will be drawn.
   */
  private LinearLayout mActionButtonsArea;

  /**
   * The TextView containing number of product reviews.
   */
  private TextView mReviews;

  /**
   * The TextView containing special price.
   */
  private TextView mSpecialPrice;

  /**
   * Was price TextView.
   */
  private TextView mWasPrice;

  /**
   * Now Price TextView.
   */
  private TextView mNowPrice;

  /**
   * Was price area layout.
   */
  private LinearLayout mWasPriceArea;

  /**
   * Now Price area layout.
   */
  private LinearLayout mNowPriceArea;

  /**
   * Price label for now price.
   */
  private TextView mNowPriceLabel;

  /**
   * Price label for was price.
   */
  private TextView mWasPriceLabel;

  /**
   * The TextView with price.
   */
  private TextView mPrice;

  /**
   * Area of size selection.
   */
  private LinearLayout mSelectSizeArea;

  /**
   * Area of store selection.
   */
  private LinearLayout mSelectStoreArea;

  /**
   * Store stock area.
   */
  private LinearLayout mStoreStockArea;

  /**
   * Select size image.
   */
  private ImageView mSelectSizeImage;

  /**
   * Select store image.
   */
  private ImageView mSelectStoreImage;

  /**
   * Select size text.
   */
  private TextView mSelectSizeText;

  /**
   * Select store text.
   */
  private TextView mSelectStoreText;

  /**
   * Select store button.
   */
  private Button mSelectStoreButton;

  /**
   * Select size button.
   */
  private Button mSelectSizeButton;

  /**
   * Review area container.
   */
  private LinearLayout mProductReviewArea;

  /**
   * Selected product size.
   */
  private ProductSize mSelectedSize;

  /**
   * Selected product store.
   */
  private Store mSelectedStore;

  /**
   * Selected store button.
   */
  private LinearLayout mSelectedStoreButton;

  /**
   * Created only when a colour swatch is tapped. onNetworkEvent dismisses it and sets it back to
   * null at the start of every event, whatever the event type, so null means no blocking dialog is
   * on screen.
   */
  private ProgressDialog mProgressDialog;

  /**
   * Whether product details should be reloaded on resume.
   */
  private boolean mShouldReloadProductDetails;

  /**
   * Fragments backing the image carousel. ProductImagePagerAdapter reads this field directly for
   * its count and pages, so replacing or changing the list must be followed by
   * notifyDataSetChanged on the adapter. setupViews clears and refills it on every call.
   */
  private List<ProductImageFragment> images = new ArrayList<ProductImageFragment>();
  /**
   * Filled in the same loop as images, one thumbnail URL per product picture and in the same
   * order.
   */
  private ArrayList<String> thumbnailImagesURLs = new ArrayList<String>();
  /**
   * Assigned in the carousel block of setupViews. The colour swatch click handler resets it to
   * page 0 before loading another colour.
   */
  private LinePageIndicator pageIndicator;
  private SmartFragmentStatePagerAdapter adapterViewPager;
  private ViewPager vpPager;
  /**
   * Made visible only by setupViews, when store stock display is enabled and the product reports
   * it is not available in store.
   */
  private LinearLayout mProductNotAvailableArea;

  /**
   * Invoked when the activity is created or recreated.
   * @param savedInstanceState Bundle of additional data
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // super.onCreate must run first so the base activity is set up before the layout is inflated
    // and services are used.
    super.onCreate(savedInstanceState);

    //set animation on activity load
    overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

    // The layout must be inflated before any findViewById call below, or every lookup returns
    // null.
    setContentView(R.layout.activity_product);

    // Get the product passed in via the Intent
    mProduct = (Product) getIntent().getExtras().getSerializable(PRODUCT_KEY);
    // The Intent must carry a Product extra under PRODUCT_KEY. Without extras, getExtras() returns
    // null and this method throws before any view is bound. The Intent copy is recorded as
    // recently viewed before any network fetch happens.
    new RecentListHelper(this).addProduct(new RecentListItem(mProduct));


    // Any failure while binding views or running setupViews is logged and swallowed, so onCreate
    // goes on to attach listeners even if some fields were left null.
    try {
      //get references to views from resources
      mShortDesciption = (TextView) findViewById(R.id.product_activity_short_description);
      mBuy = (Button) findViewById(R.id.activity_product_buy);
      mShare = (Button) findViewById(R.id.activity_product_share);
      mLike = (Button) findViewById(R.id.activity_product_like);
      mNowPrice = (TextView) findViewById(R.id.activity_product_now_price);
      mWasPrice = (TextView) findViewById(R.id.activity_product_was_price);
      mNowPriceArea = (LinearLayout) findViewById(R.id.activity_product_now_price_area);
      mWasPriceArea = (LinearLayout) findViewById(R.id.activity_product_was_price_area);
      mNowPriceLabel = (TextView) findViewById(R.id.activity_product_now_price_label);
      mWasPriceLabel = (TextView) findViewById(R.id.activity_product_was_price_label);
      mDescriptionTab = (Button) findViewById(R.id.product_activity_description_tab);
      mDeliveryTab = (Button) findViewById(R.id.product_activity_delivery_tab);
      mReturnsTab = (Button) findViewById(R.id.product_activity_returns_tab);
      mSizeGuideTab = (Button) findViewById(R.id.product_activity_size_guide_tab);
      mDescription = (TextView) findViewById(R.id.product_activity_description);
      mDelivery = (WebView) findViewById(R.id.product_activity_delivery);
      mReturns = (WebView) findViewById(R.id.product_activity_returns);
      mSizeGuide = (TextView) findViewById(R.id.product_activity_size_guide);
      mBrand = (TextView) findViewById(R.id.product_activity_brand);
      mReviews = (TextView) findViewById(R.id.activity_product_reviews);
      mRatings = (RatingBar) findViewById(R.id.activity_product_rating);
      mProgress = (ProgressBar) findViewById(R.id.product_activity_progress);
      mColorArea = (LinearLayout) findViewById(R.id.activity_product_color_area);
      mStoreStockArea = (LinearLayout) findViewById(R.id.activity_product_storestock_area);
      mActionButtonsArea = (LinearLayout) findViewById(R.id.product_activity_actionbuttons_area);
      mDescriptionContent = (WebView) findViewById(R.id.activity_product_description_content);
      mSizeContent = (WebView) findViewById(R.id.activity_product_sizes_content);
      mSelectSizeArea = (LinearLayout) findViewById(R.id.activity_product_select_size_area);
      mSelectStoreArea = (LinearLayout) findViewById(R.id.activity_product_select_store_area);
      mSelectSizeImage = (ImageView) findViewById(R.id.activity_product_select_size_icon);
      mSelectStoreImage = (ImageView) findViewById(R.id.activity_product_select_store_icon);
      mSelectSizeText = (TextView) findViewById(R.id.activity_product_select_size_text);
      mSelectStoreText = (TextView) findViewById(R.id.activity_product_select_store_text);
      mSelectStoreButton = (Button) findViewById(R.id.activity_product_change_store);
      mSelectSizeButton = (Button) findViewById(R.id.activity_product_change_size);
      mProductColorOptions = (LinearLayout) findViewById(R.id.activity_product_color_options);
      mSelectedStoreButton = (LinearLayout) findViewById(R.id.activity_product_select_store);
      mProductReviewArea = (LinearLayout) findViewById(R.id.activity_product_review_area);
      mProductNotAvailableArea = (LinearLayout) findViewById(R.id.activity_product_unavailable);
      mProductTitle = (TextView) findViewById(R.id.product_activity_title);

      // The title view is only kept when the config flag asks for the title above the description.
      // setupViews still sets its text either way.
      if (!AppConfig.isShowingProductTitleAboveDescription) {
        mProductTitle.setVisibility(View.GONE);
      }

      // Initially hide buttons until all data has been loaded successfully
      mBuy.setVisibility(View.GONE);
      // These stay hidden until a GET_PRODUCT_DETAILS reply arrives. onNetworkEvent then shows the
      // buy button and crossfades the action area in over the progress bar.
      mStoreStockArea.setVisibility(View.GONE);
      mColorArea.setVisibility(View.GONE);
      mActionButtonsArea.setVisibility(View.GONE);
      mProductNotAvailableArea.setVisibility(View.GONE);
      mProgress.setVisibility(View.VISIBLE);

      //Initialize data with passed parameters
      setupViews();
    } catch (Exception ex) {
      // Concatenating with an empty string turns a null exception message into the text "null",
      // because Log rejects a null message.
      Log.e("ProductDetail", "" + ex.getMessage());
      ex.printStackTrace();
    }

    try {
      // The tab click handlers and the link-handling WebViewClient are only installed in HTML
      // mode. Otherwise the description goes to a TextView and the tabs get no listeners.
      if (AppConfig.ShowHtmlSupportPageDetail) {
        // Each WebView gets its own client instance, so taps on links inside any tab's HTML open
        // in an external viewer instead of navigating the WebView.
        mDescriptionContent.setWebViewClient(new WebClientWithExternalUrls());
        mDelivery.setWebViewClient(new WebClientWithExternalUrls());
        mReturns.setWebViewClient(new WebClientWithExternalUrls());
        mSizeContent.setWebViewClient(new WebClientWithExternalUrls());

        // Every tab handler follows the same order. resetTabs restores all four tabs to the
        // unselected style and hides all four content views, then only the tapped tab is styled
        // and its view is shown. Reversing the order would hide the view that was just shown.
        mDescriptionTab.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            resetTabs();
            setSelectedTabState(mDescriptionTab);
            mDescriptionContent.setVisibility(View.VISIBLE);
          }
        });

        mDeliveryTab.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            resetTabs();
            setSelectedTabState(mDeliveryTab);
            mDelivery.setVisibility(View.VISIBLE);
          }
        });

        mReturnsTab.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            resetTabs();
            setSelectedTabState(mReturnsTab);
            mReturns.setVisibility(View.VISIBLE);
          }
        });

        mSizeGuideTab.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            resetTabs();
            setSelectedTabState(mSizeGuideTab);
            mSizeContent.setVisibility(View.VISIBLE);
          }
        });
      }
    } catch (Exception ex) {
      Log.e("Product Detail", ex.toString());
    }

    try {
      // Add-to-bag flow. There are three cases: no sizes shows a message, a single unnamed size
      // adds directly, and anything else opens a size picker dialog.
      mBuy.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // With an empty size list, nothing is added to the bag. The user gets a "not available"
          // message dialog, and the failure is logged to analytics with the reason "No size data".
          if (mProduct.productSizes.size() == 0) {
            DialogFragment messageDialog = MessageDialogFragment.newInstance(
              getString(R.string.title_product_not_available),
              getString(R.string.message_product_not_available),
              getString(R.string.action_ok));
            messageDialog.show(getFragmentManager(), "NoSizeDataMessageDialog");
            PoqTracker.getProvider().logAnalyticsEvent("Add to Bag", "Error", "No size data");
            return;
          }

          // Skip size selection when the product has a single unnamed size
          if (mProduct.productSizes.size() == 1 && mProduct.productSizes.get(0).size.isEmpty()) {
            // For example, sizes [""] pass index 0 straight to AddToBag, which adds quantity 1
            // with no dialog shown. A single named size such as ["M"] still goes through the
            // dialog.
            AddToBag(0);
            return;
          }


          // The dialog receives the whole product under "keySizes". The index the user picks comes
          // back through onAddToBagDialogPositiveClick, which calls AddToBag with it.
          DialogFragment addToBag = new AddToBagDialogFragment();
          Bundle args = new Bundle();
          args.putSerializable("keySizes", mProduct);
          addToBag.setArguments(args);
          addToBag.show(getFragmentManager(), "AddToBag");
        }
      });
    } catch (Exception ex) {
      Log.e("Product Detail", ex.toString());
    }

    try {
      mLike.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Unlike the bag flow, exactly one size skips the dialog here even when that size has a
          // name. Its id is posted to the wish list, and the reply comes back as POST_WISH_LIST,
          // which shows a confirmation toast.
          if (mProduct.productSizes.size() == 1) {
            // Skip size selection when the product has only one size
            ProductSize productSize = mProduct.productSizes.get(0);
            int valueToAdd = productSize.id;
            Log.i("AddToBagWishlist", "Selected :" + productSize.size);
            getService().postWishList(valueToAdd).execute();
            return;
          }

          // With zero or several sizes, the picker dialog gets the product under "keySizes". The
          // chosen value returns through onDialogPositiveClick(DialogFragment, int), which posts
          // it to the wish list.
          DialogFragment addToWishList = new AddToWishListDialogFragment();
          Bundle args = new Bundle();
          args.putSerializable("keySizes", mProduct);
          addToWishList.setArguments(args);
          addToWishList.show(getFragmentManager(), "AddToWishList");
        }
      });
    } catch (Exception ex) {
      Log.e("Product Detail", ex.toString());
    }

    try {
      mShare.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Share product url
          // If API provides a product url, use it; otherwise build one from the product id
          String productURL = mProduct.productURL;
          // When the API gave no URL, product_share_url is used as a format string with the
          // product id as its single argument.
          if (mProduct.productURL == null || mProduct.productURL.isEmpty()) {
            productURL = String.format(getString(R.string.product_share_url), String.valueOf(mProduct.id));
          }

          // The shared text is the share message, the product title and the URL, joined by single
          // spaces.
          String body = getString(R.string.message_share) + " " + mProduct.title + " " + productURL;
          Log.i("ProductActivityShare", body);

          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.putExtra(Intent.EXTRA_TEXT, body);
          sendIntent.setType("text/plain");
          // The chooser makes the user pick the target app each time, instead of going straight to
          // a default handler.
          startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.action_share)));
          PoqTracker.getProvider().logAnalyticsEvent("Share", "Type", "Unknown");
        }
      });
    } catch (Exception ex) {
      Log.e("Product Detail", ex.toString());
    }

    try {
      mSelectSizeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The size picker gets the product under "productData". The chosen size arrives at
          // onSizeSelected, which refreshes the store-stock area.
          DialogFragment selectSize = new SelectSizeFragment();
          Bundle args = new Bundle();
          args.putSerializable("productData", mProduct);
          selectSize.setArguments(args);
          selectSize.show(getFragmentManager(), "Select Size");
        }
      });
    } catch (Exception ex) {
      Log.e("Product Detail", ex.toString());
    }

    try {
      mSelectStoreButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The store picker gets no arguments. Its choice arrives at onStoreSelected, which
          // stores it and refreshes the store-stock area.
          DialogFragment selectStore = new SelectStoreFragment();
          selectStore.show(getFragmentManager(), "Select Store");
        }
      });
    } catch (Exception ex) {
      Log.e("Product Detail", ex.toString());
    }

    try {
      mSelectedStoreButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Tapping the selected-store row does nothing until a store has been chosen, or restored
          // by MyStoreHelper in setupViews.
          if (mSelectedStore != null) {
            Intent storeIntent =
              new Intent(ProductActivity.this, StoreActivity.class);
            storeIntent.putExtra("store", mSelectedStore);
            // The coordinates come from the static AppConfig fields, the same values
            // checkStoreStock sends with stock requests.
            storeIntent.putExtra("myCurrentLat", AppConfig.latitude);
            storeIntent.putExtra("myCurrentLng", AppConfig.longitude);
            ProductActivity.this.startActivity(storeIntent);
          }
        }
      });
    } catch (Exception ex) {
      Log.e("Product Detail", "" + ex.getMessage());
      ex.printStackTrace();
    }

    try {
      mProductReviewArea.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The review screen only opens when the review count is non-zero. A product with a
          // rating but no reviews shows the review area, but tapping it does nothing.
          if (mProduct.numberOfReviews != 0) {
            PoqTracker.getProvider().logAnalyticsEvent("Open Reviews", "NumberOfReviews", Integer.toString(mProduct.numberOfReviews), "ProductID", Integer.toString(mProduct.id));

            Intent reviewIntent = new Intent(ProductActivity.this,
              ReviewActivity.class);
            reviewIntent.putExtra("review.product.id",
              mProduct.id);
            ProductActivity.this.startActivity(reviewIntent);
          }
        }
      });
    } catch (Exception ex) {
      Log.e("Product Detail", "" + ex.getMessage());
      ex.printStackTrace();
    }

    // This event logs the Intent copy of the product, because the fetched details have not arrived
    // yet.
    PoqTracker.getProvider().logAnalyticsEvent("Product Detail Load", "Product Name", mProduct.title, "ProductID", String.valueOf(mProduct.id));
  }

  /**
   * Reloads product details on resume if they haven't been received yet.
   */
  @Override
  protected void onResume() {
    // super.onResume must run before the reload check, so the base activity has resumed its own
    // state first.
    super.onResume();

    // The flag is true from the moment a details request is sent until a GET_PRODUCT_DETAILS reply
    // is handled. Returning to the screen before then sends the request again, and
    // onNetworkServiceConnected sets the flag true again.
    if (mShouldReloadProductDetails) {
      this.onNetworkServiceConnected();
    }
  }

  /**
   * Set data from intent object.
   */
  private void setupViews() {
    // Action bar labels: with no brand, the title is the home label. Otherwise the brand is the
    // label and the title becomes the subtitle. Only null is checked here, so an empty brand still
    // takes the second branch, while mBrand below also treats an empty brand as missing.
    ActionBar ab = getActionBar();
    if (ab != null) {
      if (mProduct.brand == null) {
        new ActionBarHelper().setHomeButton(ab, mProduct.title);

      } else {
        new ActionBarHelper().setHomeButton(ab, mProduct.brand);
        ab.setSubtitle(mProduct.title);
      }
    }

    // setupViews runs once from onCreate with the Intent copy and again for each details reply.
    // Every step below must therefore overwrite or reset what the previous run set.
    mProductTitle.setText(mProduct.title);

    // An empty or missing short description falls back to the title, so the view never shows blank
    // text.
    if (mProduct.shortDescription == null || mProduct.shortDescription.isEmpty()) {
      mShortDesciption.setText(mProduct.title);
    } else {
      mShortDesciption.setText(mProduct.shortDescription);
    }

    setupColorArea();

    // The body is only loaded when non-empty. Otherwise whatever a previous run loaded stays in
    // the view.
    if (mProduct.body != null && !mProduct.body.isEmpty()) {
      loadHtmlIntoDescriptionWebView();
    }

    setupDescriptionTab();
    setupDeliveryTab();
    setupReturnsTab();
    setupSizeGuideTab();

    if (mProduct.brand != null && !mProduct.brand.isEmpty()) {
      mBrand.setText(mProduct.brand);
    } else {
      mBrand.setVisibility(View.GONE);
    }

    setupReviewArea();

    // Sale pricing applies only when specialPrice is positive and differs from price. For example,
    // price 50 and specialPrice 35 show the now and was templates with 35 and 50. price 50 with
    // specialPrice 0, or with specialPrice 50, shows the single-price template with 50 and hides
    // the was area.
    if ((mProduct.specialPrice > 0) && (mProduct.price != mProduct.specialPrice)) {
      String nowPrice = getString(R.string.product_detail_price_now);
      mNowPrice.setText(String.format(nowPrice, mProduct.specialPrice));
      mNowPrice.setTextAppearance(this, R.style.NowPriceTextProductDetail);
      mNowPriceArea.setVisibility(View.VISIBLE);

      String wasPrice = getString(R.string.product_detail_price_was);
      mWasPrice.setText(String.format(wasPrice, mProduct.price));
      mWasPrice.setTextAppearance(this, R.style.WasPriceTextProductDetail);
      mWasPriceArea.setVisibility(View.VISIBLE);
    } else {
      mNowPrice.setText(String.format(getString(R.string.product_thumbnail_price), mProduct.price));
      mNowPrice.setTextAppearance(this, R.style.NowOnlyPriceTextProductDetail);
      mNowPriceLabel.setVisibility(View.GONE);
      mWasPriceArea.setVisibility(View.GONE);
    }

    //Supporting carousel images
    try {
      // Both lists are cleared first because setupViews runs again for every details reply.
      // Without clearing, the carousel would repeat every picture.
      images.clear();
      thumbnailImagesURLs.clear();
      String thumbnailSize = "";
      for (ProductPicture pic : mProduct.productPictures) {
        images.add(ProductImageFragment.newInstance(pic.thumbnailUrl, thumbnailSize));
        thumbnailImagesURLs.add(pic.thumbnailUrl);
      }

      vpPager = (ViewPager) findViewById(R.id.product_activty_image_viewpager);
      // Up to three pages on each side of the current one are kept alive, so nearby images are not
      // rebuilt while swiping.
      vpPager.setOffscreenPageLimit(3);
      // A new adapter is built on every call. Its getItemPosition returns POSITION_NONE, so any
      // notifyDataSetChanged recreates all pages from the current images list.
      adapterViewPager = new ProductImagePagerAdapter(getSupportFragmentManager());

      vpPager.setAdapter(adapterViewPager);

      pageIndicator = (LinePageIndicator) findViewById(R.id.product_activty_image_indicators);
      pageIndicator.setViewPager(vpPager);
      pageIndicator.setSelectedColor(getResources().getColor(R.color.apptheme_color));
      pageIndicator.setUnselectedColor(getResources().getColor(R.color.grey));

      // ViewPager holds one listener set through setOnPageChangeListener, so this call replaces
      // any listener installed earlier. onPageSelected keeps the indicator in step by calling
      // setCurrentItem itself.
      vpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
          pageIndicator.setCurrentItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
          // While pages scroll, the pager's parent is told not to intercept touch events, so an
          // enclosing scrollable container does not take over a horizontal swipe partway through.
          vpPager.getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
      });

    } catch (Exception ex) {
      Log.e("Product Detail", ex.toString());
    }

    //Setup size and store selection from previously persisted data
    mSelectedSize = new MySizeHelper(this).getSize();
    mSelectedStore = new MyStoreHelper(this).getStore();

    // When store stock display is on and the product is not available in store, the stock area is
    // replaced by the not-available notice.
    if (AppConfig.ShowStoreStockInProductDetails && !mProduct.isAvailableInStore) {
      mStoreStockArea.setVisibility(View.GONE);
      mProductNotAvailableArea.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Helper method to setup reviews details container.
   * If ShowReviewsInProductDetails is set to false this method will hide the container.
   * If mProduct rating and numberOfReviews values are empty this method will hide the container.
   */
  private void setupReviewArea() {
    if (!AppConfig.ShowReviewsInProductDetails) {
      mProductReviewArea.setVisibility(View.GONE);
    } else {
      // The area is hidden only when both values are zero. For example, 2 reviews with rating 0
      // still shows "2" plus the plural label, and 0 reviews with a non-zero rating shows "0" plus
      // the plural label.
      if (mProduct.numberOfReviews == 0 & mProduct.rating == 0) {
        mProductReviewArea.setVisibility(View.GONE);
      } else {
        // The singular label is used only for exactly one review. Zero and every other count use
        // the plural label.
        String reviewsText = mProduct.numberOfReviews == 1 ? getString(R.string.title_review) : getString(R.string
          .title_reviews);
        mReviews.setText(String.valueOf(mProduct.numberOfReviews) + " " + reviewsText);
        mRatings.setRating(mProduct.rating);
      }
    }
  }

  /**
   * Helper method to setup color swatches container.
   * If ShowColorSwatchesInProductDetails is set to false this method will hide the container.
   * If mProduct.productColors is null it will hide the container.
   * If mProduct.productColors size equals 1 it will hide the container.
   * If mProduct.productColors size equals 0 it will hide the container.
   */
  private void setupColorArea() {
    if (!AppConfig.ShowColorSwatchesInProductDetails) {
      mColorArea.setVisibility(View.GONE);
    } else {
      // Mock color collection
      if (AppConfig.isMockDataEnabled) {
        // In mock mode, the product's colour name and colour list are overwritten with three fixed
        // entries, so the swatch row is always shown when swatches are enabled.
        mProduct.color = "Pink";
        List<ProductColor> productColors = new ArrayList<ProductColor>();

        ProductColor pinkcolor = new ProductColor();
        pinkcolor.externalID = "703798";
        pinkcolor.productID = 703798;
        pinkcolor.imageUrl = "http://images.example/app90/657977-200.jpg";
        pinkcolor.title = "Pink";
        productColors.add(pinkcolor);

        ProductColor navy = new ProductColor();
        navy.externalID = "703799";
        navy.productID = 703799;
        navy.imageUrl = "http://images.example/app90/658034-200.jpg";
        navy.title = "Navy";
        productColors.add(navy);

        ProductColor yellow = new ProductColor();
        yellow.externalID = "746210";
        yellow.productID = 746210;
        yellow.title = "Yellow";
        yellow.imageUrl = "http://images.example/app90/660756-200.jpg";
        productColors.add(yellow);

        mProduct.productColors = productColors;
      }

      if (mProduct.productColors == null) {
        mColorArea.setVisibility(View.GONE);

      } else {
        // A single colour hides the area just like no colours do, because there is nothing else to
        // switch to. Swatches only appear for two or more colours.
        if (mProduct.productColors.size() <= 1) {
          mColorArea.setVisibility(View.GONE);
        } else {
          mColorArea.setVisibility(View.VISIBLE);

          if (mProduct.color != null) {
            // The name view is only looked up here, when there are several colours and the product
            // has a colour name. The mProductColor field stays null otherwise.
            mProductColor = (TextView) findViewById(R.id.activity_product_color_name);
            mProductColor.setText(mProduct.color);
          }

          // Old swatches are removed first, because setupViews runs again after each details reply
          // and would otherwise add a second set.
          mProductColorOptions.removeAllViews();

          // The loop variable is final so each click listener captures its own colour entry.
          for (final ProductColor productColor : mProduct.productColors) {
            ColorSwatchImageView imageView = new ColorSwatchImageView(this, productColor.imageUrl);
            imageView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // The blocking progress dialog stays up until the next network event of any type,
                // which dismisses it in onNetworkEvent.
                mProgressDialog = ProgressDialog.show(ProductActivity.this, "",
                  getString(R.string.action_loading));

                // The carousel is reset to the first image, because the reply for the other colour
                // rebuilds the pictures from scratch.
                pageIndicator.setCurrentItem(0);
                // The other colour's details are requested by its productID and externalID. The
                // GET_PRODUCT_DETAILS reply replaces mProduct entirely, so the whole screen
                // switches to that colour, and later reloads in onNetworkServiceConnected use its
                // ids.
                getService()
                  .getProductDetails(productColor.productID, productColor.externalID)
                  .execute();
              }
            });

            mProductColorOptions.addView(imageView);
          }
        }
      }
    }
  }

  /**
   * Helper method to setup Description tab.
   * Hides the Button when delivery, returns and size guide are all disabled.
   */
  private void setupDescriptionTab() {
    // With delivery, size guide and returns all disabled, the description would be the only tab,
    // so its button is hidden too.
    if (!AppConfig.ShowDeliveryInProductDetails && !AppConfig.ShowSizeGuideInProductDetails && !AppConfig.ShowReturnsInProductDetails) {
      mDescriptionTab.setVisibility(View.GONE);
    }
  }

  /**
   * Helper method to setup delivery details tab.
   * If mProduct ShowDeliveryInProductDetails is set to false this method will hide the Button and web view.
   * If mProduct delivery is null it will set delivery placeholder.
   * If mProduct delivery is empty it will set delivery placeholder.
   */
  private void setupDeliveryTab() {
    if (!AppConfig.ShowDeliveryInProductDetails) {
      mDeliveryTab.setVisibility(View.GONE);
      mDelivery.setVisibility(View.GONE);
    } else {
      if (mProduct.delivery != null && !mProduct.delivery.isEmpty()) {
        loadHtmlIntoDeliveryWebView();
      } else {
        // Without delivery content, a plain-text placeholder is loaded instead of HTML, so the tab
        // never shows an empty page.
        mDelivery.loadData("Delivery", "text/plain", "utf8");
      }
    }
  }

  /**
   * Helper method to setup returns details tab.
   * If mProduct ShowReturnsInProductDetails is set to false this method will hide the Button and web view.
   * If mProduct returns is null it will set returns placeholder.
   * If mProduct returns is empty it will set returns placeholder.
   */
  private void setupReturnsTab() {
    if (!AppConfig.ShowReturnsInProductDetails) {
      mReturnsTab.setVisibility(View.GONE);
      mReturns.setVisibility(View.GONE);
    } else {
      if (mProduct.returns != null && !mProduct.returns.isEmpty()) {
        loadHtmlIntoReturnsWebView();
      } else {
        // Without returns content, a plain-text placeholder is loaded, as for delivery.
        mReturns.loadData("Returns", "text/plain", "utf8");
      }
    }
  }

  /**
   * Helper method to setup size guide details tab.
   * If mProduct ShowSizeGuideInProductDetails is set to false this method will hide the Button and text view.
   * If mProduct sizeGuide is null or empty it will set size guide placeholder and hide the Button.
   */
  private void setupSizeGuideTab() {
    if (!AppConfig.ShowSizeGuideInProductDetails) {
      mSizeGuideTab.setVisibility(View.GONE);
      mSizeGuide.setVisibility(View.GONE);
    } else {
      if (mProduct.sizeGuide == null || mProduct.sizeGuide.isEmpty()) {
        // Without a size guide, the TextView gets placeholder text and the tab is hidden. The tab
        // is only made visible once there is real content.
        mSizeGuide.setText("Size guide");
        mSizeGuideTab.setVisibility(View.GONE);
      } else {
        loadHtmlIntoSizeWebView();
        mSizeGuideTab.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected void onNetworkServiceConnected() {
    // The request uses the ids of whatever product is current. After a colour switch, that is the
    // new colour's product rather than the one from the Intent.
    getService().getProductDetails(mProduct.id, mProduct.externalID).execute();
    // keep loading product details onResume
    mShouldReloadProductDetails = true;
  }

  @Override
  protected void onNetworkEvent(NetworkEvent event, Object obj) {
    Log.i("ProductActivity", "NetworkEvent " + event);
    // The swatch progress dialog is dismissed for every event, including errors, so it can never
    // stay on screen after any reply.
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }

    if (event == NetworkEvent.POST_WISH_LIST) {
      Toast.makeText(this, getString(R.string.message_added_to_wish_list), Toast.LENGTH_LONG).show();
    } else if (event == NetworkEvent.GET_PRODUCT_DETAILS) {
      //update flag. this flag indicates that we have received product details from service.
      mShouldReloadProductDetails = false;
      // The buy button and action area are revealed as soon as this event arrives, even when the
      // payload turns out to be null.
      mBuy.setVisibility(View.VISIBLE);
      new AnimationHelper().crossfade(mActionButtonsArea, mProgress, 200);

      try {
        // A payload that is not a Product throws ClassCastException here, which is caught and
        // logged below without updating the screen.
        Product details = (Product) obj;
        if (details != null) {
          mProduct = details;
          // setupViews re-binds every view from the fetched product, including the carousel,
          // prices and the restored size and store.
          setupViews();

          Log.i("ProductActivity", "Product Sizes:" + (details.productSizes == null ? 0 : details.productSizes.size()));

          // Only a null size list hides the size selection area. An empty list leaves it visible.
          if (details.productSizes == null) {
            mSelectSizeArea.setVisibility(View.GONE);
          }

          mProduct.sizeGuide = details.sizeGuide;
          if (mProduct.sizeGuide != null && !mProduct.sizeGuide.isEmpty()) {
            loadHtmlIntoSizeWebView();
          }

          mProduct.body = details.body;
          if (mProduct.body != null && !mProduct.body.isEmpty()) {
            loadHtmlIntoDescriptionWebView();
          }

          // A stock lookup is only started for products that report in-store availability. Its
          // reply arrives as GET_STORE_STOCK.
          if (mProduct.isAvailableInStore) {
            updateStoreStockArea();
          }

        }
      } catch (Exception ex) {
        Log.e("ProductDetail", "" + ex.getMessage());
        ex.printStackTrace();
      }
    } else if (event == NetworkEvent.GET_STORE_STOCK) {
      List<StoreStock> stocks = (ArrayList<StoreStock>) obj;
      Log.i("ProductActivity", "Store stocks " + stocks.size());

      // The stock area is crossfaded with the progress bar, matching the crossfade checkStoreStock
      // made when it sent the request.
      new AnimationHelper().crossfade(mStoreStockArea, mProgress, 200);

      // An empty stock list shows the generic load error. With entries, only the first is used,
      // and only when a store is selected.
      if (stocks.size() > 0) {
        if (mSelectedStore != null) {
          StoreStock stock = stocks.get(0);
          String stockText = "";

          if (!stock.selectedSizeName.isEmpty()) {
            // For example, selectedSizeName "M" formats the size template with "M - ", and the
            // in-stock or out-of-stock message is then appended to that text.
            stockText = String.format(getString(R.string.message_store_stock_size_selected), stock.selectedSizeName + " - ");
          }

          if (stock.isInStock) {
            mSelectSizeImage.setVisibility(View.VISIBLE);
            mSelectSizeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_checkmark));
            stockText += getString(R.string.message_store_stock_size_in_stock);

            mSelectSizeText.setTextColor(getResources().getColor(R.color.green));
            mSelectSizeText.setText(stockText);
          } else {
            mSelectSizeImage.setVisibility(View.VISIBLE);

            // A quantity of -1 is treated as no size selected, so the row prompts the user to pick
            // a size instead of reporting stock.
            if (stock.quantity == -1) {
              // Hide icon to communicate lack of selection
              mSelectSizeImage.setVisibility(View.GONE);
              mSelectSizeText.setText(R.string.message_no_size_selected);
              mSelectSizeText.setTextColor(getResources().getColor(R.color.black));
              mSelectSizeButton.setText(R.string.action_select_store_stock_size);

            } else {
              mSelectSizeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_cancel));

              stockText += getString(R.string.message_store_stock_size_out_stock);

              mSelectSizeText.setTextColor(getResources().getColor(R.color.dark_grey));
              mSelectSizeText.setText(stockText);
              mSelectSizeButton.setText(R.string.action_change_store_stock_size);
            }
          }
        }
      } else {
        Toast.makeText(this, getString(R.string.app_api_load_error), Toast.LENGTH_LONG).show();
      }
    } else if (event == NetworkEvent.ERROR) {
      Log.i("ProductActivtiy", "Couldn't get product details for " + mProduct.id);
      // The error path does not clear mShouldReloadProductDetails, so returning to the screen
      // later sends the details request again.
      showProductUnavailable();
    }
  }

  private void loadHtmlIntoDescriptionWebView() {
    // Formatting HTML code received from the API: line breaks become HTML breaks
    String output = mProduct.body.replaceAll("'", "'");
    // Line breaks become HTML breaks. Because \r\n is tried first in the alternation, "a\r\nb"
    // becomes "a<br />b" with a single break, and "a\nb" also becomes "a<br />b".
    output = output.replaceAll("(\r\n|\n|\r\n)", "<br />");

    // In HTML mode, the body goes into the styled WebView. Otherwise Html.fromHtml renders it in
    // the TextView, and the WebView is hidden.
    if (AppConfig.ShowHtmlSupportPageDetail) {
      output = wrapInCss(output, "productDescription");
      mDescriptionContent.loadData(output, "text/html; charset=utf-8", "utf-8");
    } else {
      mDescription.setText(Html.fromHtml(output));
      mDescriptionContent.setVisibility(View.GONE);
      mDescription.setVisibility(View.VISIBLE);
    }
  }

  private void loadHtmlIntoSizeWebView() {
    //Avoid including links of file in WebView to prevent view to break
    String regexp = "</?wainclude ?[^>]*>";
    // Opening and closing wainclude tags are removed along with their attributes, while the text
    // between them is kept. For example, <wainclude src="x">t</wainclude> becomes t.
    String output = mProduct.sizeGuide.replaceAll(regexp, "");
    output = wrapInCss(output, "productSizeGuide");
    mSizeContent.loadData(output, "text/html; charset=utf-8", "utf-8");
    // The TextView receives the unfiltered size guide, rendered by Html.fromHtml, so it shows
    // content even when the WebView is hidden.
    mSizeGuide.setText(Html.fromHtml(mProduct.sizeGuide));
  }

  private void loadHtmlIntoDeliveryWebView() {
    String output = wrapInCss(mProduct.delivery, "productDelivery");
    mDelivery.loadData(output, "text/html; charset=utf-8", "utf-8");
  }

  private void loadHtmlIntoReturnsWebView() {
    String output = wrapInCss(mProduct.returns, "productReturns");
    mReturns.loadData(output, "text/html; charset=utf-8", "utf-8");
  }

  /**
   * Takes a block of html as input, and returns an html page string
   * with a link to the CSS file from the string resources and the given body class.
   * @return An HTML string.
   */
  private String wrapInCss(String inputHtml, String cssResourceID) {
    // The stylesheet URL comes from a string resource. When that resource is empty, the input is
    // returned unchanged, with no page wrapper and no body class.
    String name = getString(R.string.css_style_url);
    String input = inputHtml;

    if (name != null && !name.isEmpty()) {
      String html = "<html>";
      html += "<head>";
      // For example, a stylesheet s.css and class productDelivery give <html><head><link
      // href="s.css" rel="stylesheet"></head><body class="productDelivery">, then the input, then
      // </body></html>.
      html += String.format("<link href=\"%s\" rel=\"stylesheet\">", name);
      html += "</head>";

      // body class allows styling each content type differently
      html += String.format("<body class=\"%s\">", cssResourceID);
      html += input;
      html += "</body>";
      html += "</html>";

      return html;
    }

    return input;
  }

  private void showProductUnavailable() {
    // Used on the ERROR event. It hides every purchase-related area and shows the generic load
    // error toast.
    mBuy.setVisibility(View.GONE);
    mActionButtonsArea.setVisibility(View.GONE);
    mColorArea.setVisibility(View.GONE);
    mStoreStockArea.setVisibility(View.GONE);
    Toast.makeText(this, getString(R.string.app_api_load_error), Toast.LENGTH_LONG).show();
  }

  /**
   * Called after resetTabs, so only the tapped tab has the selected background and theme colour.
   */
  private void setSelectedTabState(Button tab) {
    tab.setBackgroundResource(R.drawable.tab_button_background_selected);
    tab.setTextColor(getResources().getColor(R.color.apptheme_color));
  }

  private void resetTabs() {
    mDescriptionTab.setBackgroundResource(R.drawable.tab_button_background);
    mDescriptionTab.setTextColor(getResources().getColor(R.color.dark_grey));
    mDeliveryTab.setBackgroundResource(R.drawable.tab_button_background);
    mDeliveryTab.setTextColor(getResources().getColor(R.color.dark_grey));
    mReturnsTab.setBackgroundResource(R.drawable.tab_button_background);
    mReturnsTab.setTextColor(getResources().getColor(R.color.dark_grey));
    mSizeGuideTab.setBackgroundResource(R.drawable.tab_button_background);
    mSizeGuideTab.setTextColor(getResources().getColor(R.color.dark_grey));

    // All four content views are hidden, so the caller must show exactly one afterwards or the tab
    // area is left empty.
    mDescriptionContent.setVisibility(View.GONE);
    mDelivery.setVisibility(View.GONE);
    mReturns.setVisibility(View.GONE);
    mSizeContent.setVisibility(View.GONE);
  }

  private void updateStoreStockArea() {
    // With store stock disabled, both the stock area and the not-available notice are hidden, and
    // no stock request is sent.
    if (!AppConfig.ShowStoreStockInProductDetails) {
      mProductNotAvailableArea.setVisibility(View.GONE);
      mStoreStockArea.setVisibility(View.GONE);
    } else {
      if (mSelectedSize == null) {
        mSelectSizeImage.setVisibility(View.GONE);
        mSelectSizeText.setText(R.string.message_no_size_selected);
        mSelectSizeText.setTextColor(getResources().getColor(R.color.black));
        mSelectSizeButton.setText(R.string.action_select_store_stock_size);
      } else {
        mSelectSizeButton.setText(R.string.action_change_store_stock_size);

        // Sizes with no name are shown as 'one size'
        String selectedSizeName = mSelectedSize.size.isEmpty() ? getString(R.string.title_onesize) :
          String.format(getString(R.string.message_store_stock_size_selected), mSelectedSize.size);
        // For example, a size named "" shows the one-size title, while a size named "10" shows the
        // size template formatted with "10".
        mSelectSizeText.setText(selectedSizeName);
        mSelectSizeText.setTextColor(getResources().getColor(R.color.black));
      }
      if (mSelectedStore == null) {
        mSelectStoreImage.setVisibility(View.GONE);
        mSelectStoreText.setText(R.string.message_empty_store_selection);
        mSelectStoreButton.setText(R.string.action_select_store_stock_store);
      } else {
        mSelectStoreImage.setVisibility(View.VISIBLE);
        mSelectStoreText.setText(mSelectedStore.name);
        mSelectStoreButton.setText(R.string.action_change_store_stock_store);
      }
      // Each refresh of the labels ends with a new stock lookup, so every size or store change
      // re-queries the service.
      checkStoreStock();
    }
  }

  private void checkStoreStock() {
    try {
      if (mSelectedStore != null) {
        // The progress bar and stock area are crossfaded while the request is outstanding. The
        // GET_STORE_STOCK reply reverses this in onNetworkEvent.
        new AnimationHelper().crossfade(mStoreStockArea, mProgress, 200);
        double lat = AppConfig.latitude;
        double lng = AppConfig.longitude;
        // With no size chosen, 0 is sent as the size id.
        int sizeid = mSelectedSize == null ? 0 : mSelectedSize.id;
        getService().getStoreStock(mProduct.id, sizeid, lat, lng, mSelectedStore.id, PoqApplication.getGuid()).execute();
      }
    } catch (Exception ex) {
      // If sending the request throws, the crossfade is undone right away and a load error toast
      // is shown, because no reply will come to do it.
      new AnimationHelper().crossfade(mStoreStockArea, mProgress, 200);
      Toast.makeText(this, getString(R.string.app_api_load_error), Toast.LENGTH_LONG).show();
      Log.e("ProductActivity", "" + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Writes the bitmap under the app-named shared folder on external storage, then offers it with
   * share text through a chooser. The file name is id-externalId plus the extension from the end
   * of mProduct.url. For example, id 12, no externalID and a URL ending ".jpg" give "12-1.jpg".
   */
  private void share(Bitmap bm, ProgressDialog dialog) {
    try {
      File root = Environment.getExternalStorageDirectory();
      File dir =
        new File(root.getAbsolutePath() + "/" + getString(R.string.app_name) + "/shared/");

      Log.i("ProductActivtyShare", "Working dir for sharing picture is " + dir.getPath());

      if (!dir.exists()) {
        dir.mkdirs();
        Log.i("ProductActivtyShare", "Working dir doesn't exist. Created a new one " + dir.getPath());
      }

      String externalId = mProduct.externalID == null ? "1" : mProduct.externalID;
      // If the URL has no dot, lastIndexOf returns -1 and substring throws. The outer catch then
      // logs the exception, and nothing is shared.
      String ext = mProduct.url.substring(mProduct.url.lastIndexOf("."));
      File file = new File(dir, String.valueOf(mProduct.id) + "-" + externalId + ext);

      //sharing image
      try {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        // An existing file with the same name is reused as it is. The bitmap is only written when
        // the file is missing.
        if (!file.exists()) {
          Log.i("ProductActivtyShare", "File doesn't exist. Creating from bitmap in memory");

          OutputStream ostream = new FileOutputStream(file);
          bm.compress(Bitmap.CompressFormat.PNG, 100, ostream);
          ostream.flush();
          ostream.close();
        }

        Uri uri = Uri.fromFile(file);
        String shareText = getString(R.string.message_share) + " " + mProduct.title + " " + mProduct.productURL;
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, shareText);

        // The caller's progress dialog is dismissed just before the chooser opens. It is not
        // dismissed on the exception paths.
        dialog.dismiss();
        startActivity(Intent.createChooser(share, getString(R.string.action_share)));
      } catch (Exception ex) {
        Log.e("ProductActivtyShare", "Exception while sending image on" + ex.getMessage());
      }
    } catch (Exception ex) {
      Log.e("ProductActivtyShare", "Exception while sending image on" + ex.getMessage());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Back button pressed at action bar
    if (item.getItemId() == android.R.id.home)
      ResetImageCarousel();
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Hardware back button press
    ResetImageCarousel();
    super.onBackPressed();
  }

  /**
   * Resets viewpager and adapter in order to break memory references in fragments.
   */
  private void ResetImageCarousel() {
    // A new empty list replaces images. Because the adapter reads the field and returns
    // POSITION_NONE, the notify makes the pager drop every image fragment.
    images = new ArrayList<ProductImageFragment>();
    vpPager.getAdapter().notifyDataSetChanged();
  }

  /**
   * which is an index into mProduct.productSizes, as passed by the add-to-bag dialog or 0 for the
   * single unnamed size. Quantity is always 1.
   */
  private void AddToBag(int which) {
    // By default add selected case
    int quantity = 1;
    ProductSize productSize = mProduct.productSizes.get(which);
    String sizeName = productSize.size;
    String sku = productSize.sku;
    String ean = productSize.ean;
    int sizeid = productSize.id;


    PoqTracker.getProvider().logAnalyticsEvent("Add to Bag", "Selected Size", sizeName, "SKU", sku, "EAN", ean, "Qty", Integer.toString(quantity));

    Log.i("AddToBagDialog", "Selected :" + sizeName + "-" + String.valueOf(quantity));

    // If BagHelper reports failure, the user gets an error toast and the success toast, vibration
    // and menu refresh are skipped.
    boolean added = new BagHelper(this).addProduct(new BagItem(mProduct, sizeName, sizeid, quantity, sku, ean));
    if (!added) {
      Toast.makeText(this, getString(R.string.app_api_load_error), Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(getBaseContext(), getString(R.string.message_added_to_bag), Toast.LENGTH_LONG).show();
    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    // Vibrates for 500 ms to confirm the add, then invalidateOptionsMenu makes Android rebuild the
    // options menu.
    v.vibrate(500);
    invalidateOptionsMenu();
  }

  /**
   * The message dialog's positive button needs no follow-up action here.
   */
  @Override
  public void onDialogPositiveClick(DialogFragment dialog) {

  }

  @Override
  public void onAddToBagDialogPositiveClick(DialogFragment dialog, int which) {
    // User touched the dialog's positive button
    AddToBag(which);
  }

  @Override
  public void onDialogPositiveClick(DialogFragment dialog, int value) {
    // Posts the dialog's value to the wish list, the same call the single-size path makes with a
    // size id. The reply arrives as POST_WISH_LIST.
    getService().postWishList(value).execute();
  }

  @Override
  public void onDialogNegativeClick(DialogFragment dialog) {
    // User touched the dialog's negative button
    Log.i("ProductActivity", "Dialog negative");
  }

  /**
   * Callback for handling selected size event
   * @param selectedSize ProductSize for current product
   */
  @Override
  public void onSizeSelected(ProductSize selectedSize) {
    // A null selection is ignored, leaving the current size and the stock area unchanged.
    if (selectedSize != null) {
      // Size choices are logged under the "Product Detail Load" event name, with the size, product
      // name and id as parameters.
      PoqTracker.getProvider().logAnalyticsEvent("Product Detail Load", "Selected Size", selectedSize.size, "Product Name", mProduct.title, "ProductID", String.valueOf(mProduct.id));

      Log.i("ProductActivity", "Selected producSize " + selectedSize.size);
      mSelectedSize = selectedSize;
      updateStoreStockArea();
    }
  }

  /**
   * Callback for handling selected store event at change store dialog
   * @param selectedStore Selected store to display stock
   */
  @Override
  public void onStoreSelected(Store selectedStore) {
    // A null selection is ignored. Otherwise the store replaces mSelectedStore and a fresh stock
    // lookup starts.
    if (selectedStore != null) {
      PoqTracker.getProvider().logAnalyticsEvent("Product Detail Load", "Selected Store", selectedStore.name, "Product Name", mProduct.title, "ProductID", String.valueOf(mProduct.id));

      Log.i("ProductActivity", "Selected store " + selectedStore.name);
      mSelectedStore = selectedStore;
      updateStoreStockArea();
    }
  }

  @Override
  public void onDisplayImageClick() {
    // The current carousel page is passed as the start index, so the full-screen viewer opens on
    // the same picture. It gets the full-size url of each picture rather than the thumbnail.
    int productCurrentPage = vpPager.getCurrentItem();
    ArrayList<String> fullScreenImagesArray = new ArrayList<String>();

    for (ProductPicture pic : mProduct.productPictures) {
      fullScreenImagesArray.add(pic.url);
    }

    Log.i("mImage", String.format("Product mImage index %d clicked ", productCurrentPage));

    Intent fullscreenImagesIntent = new Intent(this, ProductImageFullScreenActivity.class);
    fullscreenImagesIntent.putExtra("product.images.fullscreen.productName", mProduct.title);
    fullscreenImagesIntent.putExtra("product.images.fullscreen.currentIndex", productCurrentPage);
    fullscreenImagesIntent.putStringArrayListExtra("product.images.fullscreen.urls", fullScreenImagesArray);

    //start intent
    startActivity(fullscreenImagesIntent);
  }

  /**
   * Claims every link tapped inside a description WebView by returning true, so the WebView never
   * navigates itself. A URL without an http or https scheme gets the qualifier resource prefixed,
   * so "size.html" becomes the qualifier followed by "size.html". Failures to start a viewer are
   * logged at debug level.
   */
  private class WebClientWithExternalUrls extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      try {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
          String uriQualifier = getString(R.string.product_detail_url_qualifier);
          url = uriQualifier + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
      } catch (Exception ex) {
        Log.d("Override url failed", url);
      }
      return true;
    }
  }


  /**
   * Reads the outer images field on every call, so replacing that list and calling
   * notifyDataSetChanged changes the pages without building a new adapter.
   */
  public class ProductImagePagerAdapter extends SmartFragmentStatePagerAdapter {
    public ProductImagePagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    // Returns total number of pages
    @Override
    public int getCount() {
      return images.size();
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
      return images.get(position);
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
      return "Page " + position;
    }

    @Override
    public int getItemPosition(Object object) {
      // Returning POSITION_NONE for every page makes the pager discard and recreate all pages on
      // each notifyDataSetChanged, instead of keeping fragments from the old list.
      return POSITION_NONE;
    }
  }

}
