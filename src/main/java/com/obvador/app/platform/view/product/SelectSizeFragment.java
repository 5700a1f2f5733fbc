/*
 * A dialog that lists a product's sizes as radio buttons and passes the chosen one to the hosting
 * activity. The product arrives as a Serializable argument under PRODUCT_DATA, and onAttach binds
 * the activity as SelectSizeDialogListener before the dialog is built. Each button's id is its
 * index in productSizes, so the checked-change handler can map a checked id straight back to a
 * ProductSize. Continue hands the current selection to the listener and dismisses the dialog.
 */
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.model.ProductSize;

public class SelectSizeFragment extends DialogFragment {


	/**
	 * Argument key; a Product must be stored under it before the dialog is shown, because
	 * onCreateDialog reads it unconditionally.
	 */
	public static final String PRODUCT_DATA = "productData";
	private Product mProduct;
	private Button mContinue;

	private RadioGroup mRadioGrup;

	private SelectSizeDialogListener mListener;

	public interface SelectSizeDialogListener {
		void onSizeSelected(ProductSize size);
	}	

	/**
	 * Stays null until a button is checked, so tapping Continue before choosing passes null to the
	 * listener.
	 */
	private ProductSize mSelectedSize;

	@Override
	public Dialog onCreateDialog(Bundle saveInstanceState) {
		mProduct = (Product) this.getArguments().getSerializable(PRODUCT_DATA );
		AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater .inflate(R.layout.fragment_select_size, null);
		mRadioGrup = (RadioGroup) view.findViewById(R.id.fragment_select_size_radio_grup);

		for (int i = 0; i < mProduct.productSizes.size(); i++) {			
			RadioButton rb = new RadioButton(getActivity());
			ProductSize productSize = mProduct.productSizes.get(i);
			// A null or empty size name is shown with the title_onesize string instead.
			if(productSize.size != null && !productSize.size.isEmpty()){
				rb.setText(productSize.size);
			}
			else{
				rb.setText( R.string.title_onesize);
			}
			// The id is the list index; for example the third size gets id 2, and checking it
			// makes the handler call productSizes.get(2).
			rb.setId( i );
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rb.setLayoutParams(layoutParams);
			// Inserting at index i keeps the buttons in the same order as the list.
			mRadioGrup.addView(rb , i);
		}

		mRadioGrup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.i("SelectSize",checkedId + " selected");
				mSelectedSize = mProduct.productSizes.get(checkedId);

			}});

		mContinue = (Button) view.findViewById(R.id.fragment_select_size_continue);

		builder.setView(view);
		final Dialog dialog = builder.create();
		// Tapping outside closes the dialog without calling the listener.
		dialog.setCanceledOnTouchOutside(true);

		mContinue.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				mListener.onSizeSelected(mSelectedSize);
				dialog.dismiss();
			}});		

		return dialog; 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (SelectSizeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SelectSizeDialogListener");
		}
	}
}
