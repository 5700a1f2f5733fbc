package com.obvador.app.platform.view.product;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvador.app.platform.R;
import com.obvador.app.platform.util.AnimationHelper;

/**
 * Fragment that loads one product image
 */
public class ProductImageFragment extends Fragment {
    private static final String ARG_IMAGE_URL = "param1";
    private static final String ARG_THUMBNAIL_SIZE = "param2";

    private String mImageUrl;
    private String mThumbnailSize;

    ProductImageFragmentListener mListener;

    private ProgressBar mProgress;
    private ImageView mImage;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param imageUrl URL of the image to load.
     * @param thumbnailSize Thumbnail size.
     * @return A new instance of fragment ProductImageFragment.
     */
    public static ProductImageFragment newInstance(String imageUrl, String thumbnailSize) {
        ProductImageFragment fragment = new ProductImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URL, imageUrl);
        args.putString(ARG_THUMBNAIL_SIZE, thumbnailSize);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android re-creates fragments through this no-argument constructor, so inputs must travel in
     * the arguments bundle set by newInstance rather than through constructor parameters.
     */
    public ProductImageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // mImageUrl is the image URI handed to the image loader in onCreateView; a missing
            // bundle or key leaves it null.
            mImageUrl = getArguments().getString(ARG_IMAGE_URL);
            mThumbnailSize = getArguments().getString(ARG_THUMBNAIL_SIZE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_product_image, container, false);
        mProgress = (ProgressBar) view.findViewById(R.id.fragment_product_image_view_status);
        mImage = (ImageView) view.findViewById(R.id.fragment_product_view_image);

        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mListener is the host activity cast in onAttach, so clicks are forwarded to
                // whichever activity the fragment is attached to.
                mListener.onDisplayImageClick();
            }
        });

        // The progress bar is shown and the image hidden when loading starts. A completed or failed
        // load crossfades them back.
        ImageLoader.getInstance().displayImage(mImageUrl, mImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                mProgress.setVisibility(View.VISIBLE);
                mImage.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.e("ImageView", "couldnt loaded " + failReason.getType(), failReason.getCause());
                new AnimationHelper().crossfade(mImage, mProgress, 200);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Crossfades from the progress bar to the loaded image, with a duration argument
                // of 200.
                new AnimationHelper().crossfade(mImage, mProgress, 200);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Log.e("ImageView", "cancelled loaded " + imageUri);
            }
        });
        return view;
    }

    public interface ProductImageFragmentListener {

        void onDisplayImageClick();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ProductImageFragmentListener. Otherwise attaching
            // fails with a ClassCastException.
            mListener = (ProductImageFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddToBagDialogListener");
        }
    }
}
