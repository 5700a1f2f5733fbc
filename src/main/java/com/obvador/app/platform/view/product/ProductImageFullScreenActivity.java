/*
 * Shows a product's images full screen in a swipeable pager, starting at a chosen image. onCreate
 * reads the URL list, start index and product name from the launching intent's extras, builds a
 * TouchImageAdapter over that list and moves the pager to that index. Each page the adapter
 * creates loads its own URL through the shared ImageLoader and shows a progress bar until the load
 * ends. The close button goes back, and opening the screen logs one analytics event with the
 * product name.
 */
package com.obvador.app.platform.view.product;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.util.AnimationHelper;
import com.obvador.app.platform.util.images.ExtendedViewPager;
import com.obvador.app.platform.util.images.TouchImageView;

import java.util.ArrayList;

public class ProductImageFullScreenActivity extends Activity {

    private ImageButton mCancelButton;
    /**
     * Keys read in onCreate; the launching intent supplies the URL list, the start position within
     * it and the product name under them.
     */
    public static final String PRODUCT_IMAGES = "product.images.fullscreen.urls";
    public static final String CURRENT_INDEX = "product.images.fullscreen.currentIndex";
    public static final String PRODUCT_NAME = "product.images.fullscreen.productName";
    private ArrayList<String> mImageURLs;
    private int mCurrentImageIndex;
    private String mProductName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_image_full_screen);

        // Expects the intent to carry extras; a missing CURRENT_INDEX reads as 0, so the pager
        // opens on the first image.
        Bundle params = getIntent().getExtras();

        mCurrentImageIndex = params.getInt(CURRENT_INDEX);
        mImageURLs = params.getStringArrayList(PRODUCT_IMAGES);
        mProductName = params.getString(PRODUCT_NAME);


        final ExtendedViewPager viewPager = (ExtendedViewPager) findViewById(R.id.activity_product_image_full_screen_view_pager);
        viewPager.setAdapter(new TouchImageAdapter(mImageURLs));
        // Set after the adapter, since the pager can only move to a position the adapter reports;
        // for example, index 2 with a five-URL list opens on the third image.
        viewPager.setCurrentItem(mCurrentImageIndex);

        mCancelButton = (ImageButton) findViewById(R.id.activity_product_image_full_screen_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        // Logged on each onCreate, so a recreated activity logs the event again.
        PoqTracker.getProvider().logAnalyticsEvent("Full screen image view Load", "ProductName", mProductName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one zoomable page per URL as a plain view rather than a fragment.
     */
    public class TouchImageAdapter extends PagerAdapter {

        /**
         * Holds the same list reference the activity passed in; getCount and instantiateItem both
         * read it, so it must not change while the pager shows it.
         */
        public ArrayList<String> mImageURLs;

        public TouchImageAdapter(final ArrayList<String> imageURLs) {
            mImageURLs = imageURLs;
        }

        @Override
        public int getCount() {
            return mImageURLs.size();
        }

        @Override
        public View instantiateItem(final ViewGroup container, final int position) {
            final LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; it is attached to the pager's container a few lines
            // below.
            final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_product_image_fullscreen, null);

            final TouchImageView touchImageView = (TouchImageView) layout.findViewById(R.id.fragment_product_view_image_fullscreen_view);
            touchImageView.setMaxZoom(4f);
            final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.fragment_product_image_view_fullscreen_progressbar);
            container.addView(layout, 0);

            String imageURL = mImageURLs.get(position);
            Log.i("imageURL", "loading image url:" + imageURL );
            // ImageScaleType.NONE stops the loader from scaling the decoded bitmap, so the
            // full-size image stays available for zooming up to the factor of 4 set above.
            DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).build();

            ImageLoader.getInstance().displayImage(imageURL, touchImageView, options, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The spinner replaces the image while loading; a cancelled load only logs, so
                    // this state stays in place.
                    progressBar.setVisibility(View.VISIBLE);
                    touchImageView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Log.e("ImageView", "couldnt loaded " + failReason.getType(), failReason.getCause());
                    // Failure and success end with the same crossfade call, so a failed page swaps
                    // out the spinner just as a loaded one does.
                    new AnimationHelper().crossfade(touchImageView, progressBar, 200);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    new AnimationHelper().crossfade(touchImageView, progressBar, 200);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Log.e("ImageView", "cancelled loaded " + imageUri);
                }
            });

            // The layout itself is the page key handed to the pager; destroyItem casts it back to
            // a View to remove it, and isViewFromObject matches it by identity.
            return layout;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }
    }
}
