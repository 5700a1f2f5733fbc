/*
 * Turns an array of categories into list rows showing each title and, when
 * AppConfig.ShowCategoryImages is set, a thumbnail loaded asynchronously through Universal Image
 * Loader with a spinner in each row. Rows are inflated once and then reused through convertView.
 * For that reason, every bind clears the old image before starting a new load. The flag picks the
 * layout at inflation time and is read again on each bind.
 */
package com.obvador.app.platform.view.category;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Category;

public class CategoryListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Held by reference, not copied; getCount and getView read it directly.
     */
    private Category[] mItems;
    /**
     * These three fields point at the views of whichever row was bound last and are overwritten on
     * every getView call.
     */
    private ProgressBar mProgressBar;
    private ImageView mImageView;
    private RelativeLayout mImageArea;

    public CategoryListAdapter(final Context context, final Category[] items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(final int position) {
        return true;
    }

    /**
     * Returns the position, not the Category, so callers look the category up in their own list,
     * as CategoryListActivity does.
     */
    @Override
    public Object getItem(final int position) {
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final Category adapterItem = this.mItems[position];
        View view = convertView;
        // Only a fresh row is inflated; a recycled convertView keeps the layout it was created
        // with.
        if (view == null) {
            // Should category images be loaded?
            if (AppConfig.ShowCategoryImages) {
                view = LayoutInflater.from(mContext).inflate(R.layout.adapter_category_list_item_with_thumbnail, parent, false);
            }
            else {
                view = LayoutInflater.from(mContext).inflate(R.layout.adapter_category_list_item, parent, false);
            }
        }

        final TextView titleText = (TextView) view.findViewById(R.id.list_category_item_title);
        titleText.setText(adapterItem.title);


        // Should category images be loaded?
        if (AppConfig.ShowCategoryImages) {

            mProgressBar = (ProgressBar) view.findViewById(R.id.list_category_item_progress);
            // A local copy is captured because the load callbacks fire later, by which time
            // mProgressBar may point at another row's spinner.
            final ProgressBar progressBar = mProgressBar;
            mImageView = (ImageView) view.findViewById(R.id.list_category_item_image);
            mImageArea = (RelativeLayout) view.findViewById(R.id.list_category_item_image_area);

            // clear old image
            mImageView.setImageBitmap(null);

            try {
                if (AppConfig.ShowCategoryImages) {
                    // The spinner shows when loading starts and hides on failure or completion; a
                    // cancelled load leaves it as it was.
                    ImageLoader.getInstance().displayImage(adapterItem.thumbnailUrl, mImageView, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(final String s, final View view) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(final String s, final View view, final FailReason failReason) {
                            Log.e("ImageView", "couldnt loaded " + failReason.hashCode());
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(final String s, final View view, final Bitmap bitmap) {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(final String s, final View view) {
                            Log.e("ImageView", "cancelled loaded " + s);
                        }
                    });
                } else {
                    // if not loading images then hide them all
                    mImageArea.setVisibility(View.GONE);
                    mImageView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                }
            } catch (final Exception e) {
                // If starting the load throws, the image area is hidden so the row shows only its
                // title.
                Log.e("Category List Item", "" + e.getMessage());

                // hide things we don't use.
                mImageArea.setVisibility(View.GONE);
                mImageView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
