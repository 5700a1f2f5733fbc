package com.obvador.app.platform.view.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.model.ProductSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to show when the add to wishlist button is clicked and requires a size to select.
 */
public class AddToWishListDialogFragment extends DialogFragment {

	private NumberPicker mSizePicker;
	private Button mOkButton;
	private Button mCancelButton;
	AddToWishListDialogListener mListener;
	public final static String KEY_SIZES = "keySizes";
	private Product mProduct;

	/**
	 * Implement in the activity that will be launching this.
	 */
	public interface AddToWishListDialogListener {
		/**
		 * Called after positively answering the dialog.
		 * 
		 * @param dialog
		 *            the {@link AddToWishListDialogFragment}
		 * @param productSizeId
		 *            the id of the selected product size
		 */
		public void onDialogPositiveClick(DialogFragment dialog,
				int productSizeId);

		/**
		 * Called after negatively answering the dialog.
		 * 
		 * @param dialog
		 *            the {@link AddToWishListDialogFragment}
		 */
		public void onDialogNegativeClick(DialogFragment dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		View dialogView = inflater.inflate(R.layout.fragment_add_to_wish_list,
				null);

		mSizePicker = (NumberPicker) dialogView
				.findViewById(R.id.fragment_add_to_wish_list_numberpicker_size);
		mOkButton = (Button) dialogView
				.findViewById(R.id.fragment_add_to_wish_list_ok_button);
		mCancelButton = (Button) dialogView
				.findViewById(R.id.fragment_add_to_wish_list_cancel_button);
		mSizePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		mProduct = (Product) getArguments().getSerializable(KEY_SIZES);

		List<String> listSize = new ArrayList<String>();
		for (ProductSize size : mProduct.productSizes)
			listSize.add(size.size);

		mSizePicker.setMinValue(0);
		// There is no clamp here, unlike the add-to-bag dialog, so productSizes must hold at least
		// one size.
		mSizePicker.setMaxValue(listSize.size() - 1);
		mSizePicker
				.setDisplayedValues(listSize.toArray(new String[listSize.size()]));
		mSizePicker.setWrapSelectorWheel(false);

		builder.setView(dialogView);

		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int selectedPos = mSizePicker.getValue();
				// The displayed values were built from productSizes in the same order, so the
				// picker position is a valid index into that list.
				ProductSize selectedProdSize = mProduct.productSizes
						.get(selectedPos);
				// This dialog reports the size id, whereas the add-to-bag dialog reports the
				// picker position.
				int selectedProdSizeId = selectedProdSize.id;

				// tracking
				PoqTracker
						.getProvider()
						.logAnalyticsEvent(
								"Add to ShoppingList",
								"Product Name", mProduct.title,
								"Selected Size", selectedProdSize.size,
								"SKU", selectedProdSize.sku,
								"SizeID", Integer.toString(selectedProdSizeId));

				// The analytics event is logged before the listener is notified, so it is sent
				// even if the listener fails.
				Log.i("AddToBagWishlist", "Selected :" + selectedProdSize.size);

				mListener.onDialogPositiveClick(
						AddToWishListDialogFragment.this, selectedProdSizeId);
				// Cancel, not dismiss, closes the dialog after the listener has been told of the
				// choice.
				getDialog().cancel();
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onDialogNegativeClick(
						AddToWishListDialogFragment.this);
				getDialog().cancel();
			}
		});

		final Dialog dialog = builder.create();
		// Touching outside cancels the dialog without calling onDialogNegativeClick, so the
		// listener only hears from the buttons.
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement AddToWishListDialogListener, or attaching fails with
		// ClassCastException.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the AddToWishListDialogListener so we can send events to the
			// host
			mListener = (AddToWishListDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AddToWishListDialogListener");
		}
	}

}
