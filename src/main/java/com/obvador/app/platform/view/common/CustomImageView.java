/*
 * Builds one home-screen banner: a layout holding a remote image with a loading spinner. For
 * banners that ask the user to pick sizes or a store, it also holds an action strip with a button
 * for that choice and a dismiss button. The constructor does all the work: it inflates the layout
 * into this view and picks which button and strip to show from the banner and the AppConfig flags.
 * It then wires the three buttons and starts the asynchronous image load. The banner is kept in a
 * public field so the owning fragment can later match views to banners and hide them.
 */
package com.obvador.app.platform.view.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvador.app.platform.PoqApplication;
import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.HomeBanner;
import com.obvador.app.platform.util.MySizeHelper;
import com.obvador.app.platform.util.MyStoreHelper;
import com.obvador.app.platform.view.size.MySizesActivity;
import com.obvador.app.platform.view.store.MyStoreActivity;

public class CustomImageView extends RelativeLayout {

    private Context mContext;
    private ImageView mImage;
    private ProgressBar mStatus;
    private View mView;
    private LinearLayout mActionArea;
    private TextView mActionText;

    private Button mActionDismiss;
    private Button mActionSize;
    private Button mActionStore;
    /**
     * Read by BannersFragment.onResume to decide whether this view should be hidden once the
     * matching choice has been made.
     */
    public HomeBanner mHomeBanner;

    public CustomImageView(final Context context, HomeBanner homeBanner) {
        super(context);
        mContext = context;
        mHomeBanner = homeBanner;
        try {
            String infService = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
            // Inflating with this as root attaches the layout to this view and returns this view,
            // so mView is the banner itself and hiding it hides the whole banner.
            mView = li.inflate(R.layout.custom_image_view, this);
            mStatus = (ProgressBar) mView.findViewById(R.id.custom_image_view_status);
            mImage = (ImageView) mView.findViewById(R.id.custom_image_view_image);
            mActionArea = (LinearLayout) mView.findViewById(R.id.custom_image_view_action_area);
            mActionText = (TextView) mView.findViewById(R.id.custom_image_view_text);
            mActionDismiss = (Button) mView.findViewById(R.id.custom_image_view_dismiss);
            mActionSize = (Button) mView.findViewById(R.id.custom_image_view_action_size);
            mActionStore = (Button) mView.findViewById(R.id.custom_image_view_action_store);

            // The strip can only appear for banners flagged for first launch, and the branches
            // below also clear it unless the banner is a size or store prompt whose choice is
            // still open. Example: a "selectmystore" banner with showOnFirstLaunchOnly true and no
            // store selected shows the strip with only the store button; once a store is chosen,
            // the same banner shows no strip.
            boolean displayActionArea = mHomeBanner.showOnFirstLaunchOnly;
            if (mHomeBanner.actionType.equals("selectmysizes") && !AppConfig.isMySizesSelected) {
                mActionStore.setVisibility(GONE);
                mActionSize.setVisibility(VISIBLE);
            } else if (mHomeBanner.actionType.equals("selectmystore") && !AppConfig.isMyStoreSelected) {
                mActionStore.setVisibility(VISIBLE);
                mActionSize.setVisibility(GONE);
            } else {
                displayActionArea = false;
            }

            if (displayActionArea) {
                mActionArea.setVisibility(VISIBLE);
                mActionText.setText(mHomeBanner.body);
            } else {
                mActionArea.setVisibility(GONE);
            }

            // The size and store buttons log an analytics event, open the matching screen and hide
            // this banner at once; unlike dismiss, they do not call a helper's hideBanner.
            mActionSize.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PoqTracker.getProvider().logAnalyticsEvent("Select My sizes","Selected","true", "UserID", PoqApplication.getGuid());
                    Intent intent = new Intent(context, MySizesActivity.class);
                    // The flag is needed because the context passed in need not be an Activity,
                    // and starting an activity from a non-Activity context requires a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    mView.setVisibility(GONE);
                }
            });

            mActionStore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PoqTracker.getProvider().logAnalyticsEvent("Select My store","Selected","true", "UserID", PoqApplication.getGuid());
                    Intent intent = new Intent(context, MyStoreActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    mView.setVisibility(GONE);
                }
            });

            // Dismiss hides the banner and, for size or store prompts, marks it hidden through the
            // matching helper, which BannersFragment reads back with isBannerHidden on its next
            // refresh; other action types only hide the view.
            mActionDismiss.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mView.setVisibility(GONE);

                    if (mHomeBanner.actionType.equals("selectmysizes")) {
                        hideMySizeBanner();
                        PoqTracker.getProvider().logAnalyticsEvent("Select My size","Dismiss","true", "UserID", PoqApplication.getGuid());
                    }

                    if (mHomeBanner.actionType.equals("selectmystore")) {
                        hideMyStoreBanner();
                        PoqTracker.getProvider().logAnalyticsEvent("Select My store","Dismiss","true", "UserID", PoqApplication.getGuid());
                    }
                }
            });

            // The spinner is shown on start and hidden when loading completes, fails or is
            // cancelled.
            ImageLoader.getInstance().displayImage(mHomeBanner.url, mImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    mStatus.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Log.e("ImageView", "couldnt loaded " + failReason.hashCode());
                    mStatus.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mStatus.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Log.e("ImageView", "cancelled loaded " + imageUri);
                    mStatus.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // Any failure during setup, such as a banner with a null actionType, is only printed;
            // the constructor still returns, and the steps after the failing one do not run.
            e.printStackTrace();
        }
    }

    /**
     * Both hide methods build a new helper from the context kept in the constructor, and only the
     * dismiss button calls them.
     */
    private void hideMySizeBanner() {
        new MySizeHelper(mContext).hideBanner();
    }

    private void hideMyStoreBanner() {
        new MyStoreHelper(mContext).hideBanner();
    }
}
