/*
 * Renders one lookbook page: an image loaded from its URL, a spinner while loading, and, when the
 * image has products, a shop-it button that reports the picture id to the host activity. The
 * LookbookImage travels in the fragment arguments and is read in onCreate; onCreateView then uses
 * its url, numberOfProducts and pictureId. The host activity must implement
 * LookbookImageClickListener, and the cast happens in onCreateView.
 */
package com.obvador.app.platform.view.lookbook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.LookbookImage;
import com.obvador.app.platform.util.AnimationHelper;

public class LookbookImageFragment extends Fragment {

    private static final String LOOKBOOK_IMAGE = "lookbookImage";
    /**
     * Read from the arguments in onCreate; onCreateView uses it without a null check, so the
     * fragment must be made through newInstance.
     */
    private LookbookImage mLookbookImage;

    private ImageView mImage;
    private ProgressBar mProgress;
    private Button mShopItButton;

    private LookbookImageClickListener mLookbookImageClickListener;

    /**
     * LookbookActivity reads this to log the current page's image URL.
     */
    public LookbookImage getLookbookImage() {
        return mLookbookImage;
    }

    public static LookbookImageFragment newInstance(LookbookImage image) {
        LookbookImageFragment fragment = new LookbookImageFragment();
        Bundle args = new Bundle();
        args.putSerializable(LOOKBOOK_IMAGE, image);
        fragment.setArguments(args);
        return fragment;
    }

    public LookbookImageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLookbookImage = (LookbookImage) getArguments().getSerializable(LOOKBOOK_IMAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_lookbook_image, container, false);

        mProgress = (ProgressBar) view.findViewById(R.id.fragment_lookbook_image_progress);
        mImage = (ImageView) view.findViewById(R.id.fragment_lookbook_image_view);
        mShopItButton = (Button) view.findViewById(R.id.fragment_lookbook_shopit_button);

        // For cached loading
        ImageLoader cacheImageLoader = ImageLoader.getInstance();

        // Uses the shared ImageLoader instance, so images already loaded are served from its
        // cache.
        cacheImageLoader.displayImage(mLookbookImage.url, mImage, new ImageLoadingListener() {


            @Override
            public void onLoadingStarted(String s, View view) {
                // Hides the image and shows the spinner until loading ends.
                mImage.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Log.e("ImageView", "couldnt loaded " + failReason.hashCode());
                // Failure, completion and cancellation all run the same crossfade between image
                // and spinner with 200 as its duration argument, so the spinner is handed off
                // whatever the outcome.
                new AnimationHelper().crossfade(mImage, mProgress, 200);
            }


            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                new AnimationHelper().crossfade(mImage, mProgress, 200);
            }


            @Override
            public void onLoadingCancelled(String s, View view) {
                Log.e("ImageView", "cancelled loaded " + s);
                new AnimationHelper().crossfade(mImage, mProgress, 200);
            }

        });




        // Get the listener
        try {
            // The cast runs on every view creation; a host without the interface fails with a
            // ClassCastException that names the activity.
            mLookbookImageClickListener = (LookbookImageClickListener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement LookbookImageClickListener");
        }


        // Add the onClick listener
        if (mLookbookImage.numberOfProducts > 0) {
            mShopItButton.setVisibility(View.VISIBLE);
            mShopItButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("LookbookImageFragment", "Open lookbook products for " + String.valueOf(mLookbookImage.pictureId));
                    // Passes only the picture id; the activity fetches the products itself.
                    mLookbookImageClickListener.onShopItClicked(mLookbookImage.pictureId);
                }
            });

        }


        return view;
    }

    /**
     * Implemented by the host activity to react to a page's shop-it button.
     */
    public interface LookbookImageClickListener {

        public void onShopItClicked(int lookbookPictureId);
    }



}
