package com.obvador.app.platform.view.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvador.app.platform.R;
import com.obvador.app.platform.util.AnimationHelper;

/**
 * Image view with a loading indicator. Image URL is provided on creation.
 * <p>
 * Used to display a color swatch image.
 */
public class ColorSwatchImageView extends RelativeLayout {

	private View mView;
	private ImageView mImage;
	private ProgressBar mProgressBar;

	/**
	 * Creates a view that will retrieve the image from the given URL.
	 * 
	 * @param context
	 *            the {@link Context}
	 * @param URL
	 *            the image URL to display
	 */
	public ColorSwatchImageView(Context context, final String URL) {
		super(context);
		// Exceptions during inflation or loading are only printed, leaving the view empty.
		try {

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with this as the root attaches the layout and returns this view, so mView
			// is this layout itself.
			mView = layoutInflater
					.inflate(R.layout.color_swatch_image_view, this);

			mProgressBar = (ProgressBar) mView
					.findViewById(R.id.custom_image_view_status);
			mImage = (ImageView) mView
					.findViewById(R.id.custom_image_view_image);

			ImageLoader.getInstance().displayImage(URL, mImage,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
							// The image stays hidden and the progress bar visible until a load
							// completes or fails.
							mImage.setVisibility(View.GONE);
							mProgressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							// A completed or failed load swaps the progress bar for the image. A
							// cancel, sent only once the view is gone or loads another image,
							// leaves them.
							new AnimationHelper().crossfade(mImage, mProgressBar, 200);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							Log.e("ImageView", "cancelled loaded " + imageUri);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							// Only the hash code of the FailReason is logged, not its cause.
							Log.e("ImageView",
									"couldnt loaded " + failReason.hashCode());
							new AnimationHelper().crossfade(mImage, mProgressBar, 200);

						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
