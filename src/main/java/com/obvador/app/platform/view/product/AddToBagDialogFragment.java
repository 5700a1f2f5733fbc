package com.obvador.app.platform.view.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.model.ProductSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to show when the add to bag button is clicked and requires a size to select.
 */
public class AddToBagDialogFragment extends DialogFragment {

	private LinearLayout mDialogContent;

	private LinearLayout mSizeArea;
	private NumberPicker mSizePicker;
	AddToBagDialogListener mListener;
	private Button mAddToBagButton;
	public final static String KEY_SIZES = "keySizes";
	private Product mProduct;

	/**
	 * Implement in the activity that will be launching this.
	 */
	public interface AddToBagDialogListener {
		/**
		 * Called after positively answering the dialog.
		 * 
		 * @param dialog
		 *            the {@link AddToBagDialogFragment}
		 * @param sizePosition
		 *            the selected position in the picker
		 */
		public void onAddToBagDialogPositiveClick(DialogFragment dialog,
				int sizePosition);

		/**
		 * Called after negatively answering the dialog.
		 * 
		 * @param dialog
		 *            the {@link AddToBagDialogFragment}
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

		View dialogView = inflater.inflate(R.layout.fragment_add_to_bag, null);

		mSizePicker = (NumberPicker) dialogView
				.findViewById(R.id.fragment_add_to_back_numberpicker_size);
		mSizeArea = (LinearLayout) dialogView
				.findViewById(R.id.fragment_size_select_area);
		mAddToBagButton = (Button) dialogView
				.findViewById(R.id.fragment_add_to_bag_add);
		// Blocking descendant focus keeps the picker's text field from taking input, so sizes can
		// only be chosen by scrolling.
		mSizePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// The argument stored under KEY_SIZES must be a whole Product, not a list of sizes.
		mProduct = (Product) getArguments().getSerializable(KEY_SIZES);

		List<String> listSize = new ArrayList<String>();
		for (ProductSize size : mProduct.productSizes)
			listSize.add(size.size);

		mSizePicker.setMinValue(0);
		// The maximum is clamped to 0 when there are no sizes. With 3 sizes the picker covers
		// positions 0 to 2.
		int maxValue = listSize.size() < 1 ? 0 : listSize.size() - 1;
		mSizePicker.setMaxValue(maxValue);
		mSizePicker
				.setDisplayedValues(listSize.toArray(new String[listSize.size()]));
		// Without wrapping, scrolling stops at the first and last size.
		mSizePicker.setWrapSelectorWheel(false);

		builder.setView(dialogView);

		final Dialog dialog = builder.create();
		// Touching outside dismisses the dialog without calling either listener method.
		dialog.setCanceledOnTouchOutside(true);

		mAddToBagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This reports the picker position, not a size id. The caller maps it back by
				// index into the product's productSizes.
				mListener.onAddToBagDialogPositiveClick(
						AddToBagDialogFragment.this,
						mSizePicker.getValue());
				dialog.dismiss();
			}
		});

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement AddToBagDialogListener, or attaching fails with
		// ClassCastException.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the AddToBagDialogListener so we can send events to the
			// host
			mListener = (AddToBagDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AddToBagDialogListener");
		}
	}
}
