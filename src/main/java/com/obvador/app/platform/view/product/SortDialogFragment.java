/*
 * A dialog for picking how products are sorted, by field and by direction. The caller passes the
 * current FilterSortField and FilterSortType as ordinals in the arguments, and onCreateDialog
 * decodes them and pre-checks the matching radio button through radioButtonToCheck. Each later
 * check change rewrites both fields, OK sends them with the checked button's label to the host,
 * and Cancel sends the negative callback, after which both buttons close the dialog. The host
 * activity must implement SortDialogListener, which onAttach enforces.
 */
package com.obvador.app.platform.view.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.FilterSortField;
import com.obvador.app.platform.model.FilterSortType;

public class SortDialogFragment extends DialogFragment {

	/**
	 * Both keys hold enum ordinals as ints. A missing key reads as 0, the first constant, and an
	 * ordinal past the end throws ArrayIndexOutOfBoundsException.
	 */
	public static final String SORT_FIELD_KEY = "SortField";
	public static final String SORT_TYPE_KEY = "SortType";

	private RadioGroup mSortRadioGroup;
	private FilterSortField mSortField;
	private FilterSortType mSortType;

	private Button mOkButton;
	private Button mCancelButton;

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface SortDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog, FilterSortField sortField, FilterSortType sortType, String buttonText);
		public void onDialogNegativeClick(DialogFragment dialog);
	}

	SortDialogListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle bundle =  this.getArguments();
		// The ordinals are decoded by indexing values(); for example, the ints 1 and 0 give the
		// second FilterSortField and the first FilterSortType.
		mSortField = FilterSortField.values()[ bundle.getInt(SORT_FIELD_KEY)];
		mSortType = FilterSortType.values()[bundle.getInt(SORT_TYPE_KEY)];

		// Build the dialog and set up the button click handlers
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.fragment_sort, null); 
		builder.setView(view);	

		mOkButton= (Button) view.findViewById(R.id.fragment_sort_dialog_ok_button);
		mCancelButton = (Button) view.findViewById(R.id.fragment_sort_dialog_cancel_button);
		mSortRadioGroup = (RadioGroup) view.findViewById(R.id.fragment_sort_radio_group);
		// The check is made before the change listener is attached, so pre-checking does not fire
		// it and the decoded field and type stay as passed in.
		mSortRadioGroup.check(radioButtonToCheck());

		mSortRadioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {		 
			public void onCheckedChanged(RadioGroup group, int checkedId) {			
				// Only the three ascending ids give ASC; every other id, including newest, rating
				// and featured, gives DESC. For example, checking rating yields RATING with DESC.
				switch (checkedId) {
				case R.id.action_sort_name_asc:
				case R.id.action_sort_price_asc:
				case R.id.action_sort_brand_asc:
					mSortType = FilterSortType.ASC;
					break;
				default:
					mSortType = FilterSortType.DESC;
					break;
				}

				// Maps each id to its field; an unlisted id leaves mSortField unchanged.
				switch (checkedId) {
				case R.id.action_sort_name_asc:
				case R.id.action_sort_name_desc:
					mSortField = FilterSortField.TITLE;					
					break;
				case R.id.action_sort_price_asc:
				case R.id.action_sort_price_desc:
					mSortField = FilterSortField.PRICE;
					break;
				case R.id.action_sort_brand_asc:
				case R.id.action_sort_brand_desc:
					mSortField = FilterSortField.BRAND;
					break;
				case R.id.action_sort_newest:
					mSortField = FilterSortField.DATE;
					break;
				case R.id.action_sort_rating:
					mSortField = FilterSortField.RATING;
					break;
				case R.id.action_sort_featured:
					mSortField = FilterSortField.SORT_INDEX;
					break;
				default:
					break;
				}

			}
		});		

		// The dialog is created before the handlers run; they close it through getDialog rather
		// than through this local.
		final Dialog dialog = builder.create();
		this.mOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				 
				// get selected radio button from radioGroup
				int selectedId = mSortRadioGroup.getCheckedRadioButtonId();
				// find the radiobutton by returned id
				RadioButton radioButton = (RadioButton) mSortRadioGroup.findViewById(selectedId);

				// The visible label of the checked button is sent as the last argument, beside the
				// field and type.
				String radionButtonText = radioButton.getText().toString();

				mListener.onDialogPositiveClick(SortDialogFragment.this, mSortField, mSortType,radionButtonText);
				// Cancel closes the dialog this fragment shows once the host has been notified.
				SortDialogFragment.this.getDialog().cancel();

			}
		});

		this.mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mListener.onDialogNegativeClick(SortDialogFragment.this);
				SortDialogFragment.this.getDialog().cancel(); 
			}

		});

		// Tapping outside closes the dialog without calling either listener method.
		dialog.setCanceledOnTouchOutside(true);
		return dialog; 	



	}

	/**
	 * Mirrors the checked-change mapping in reverse: title, price and brand pick the ascending or
	 * descending button by mSortType, while date, rating and sort index ignore the direction. A
	 * field matching no case returns 0.
	 */
	private int radioButtonToCheck(){
		int retval = 0;
		switch (mSortField) {
		case TITLE:
			if(mSortType == FilterSortType.ASC){
				retval = R.id.action_sort_name_asc;
			}
			else{
				retval = R.id.action_sort_name_desc;
			}
			break;
		case PRICE:
			if(mSortType == FilterSortType.ASC){
				retval = R.id.action_sort_price_asc;
			}
			else{
				retval = R.id.action_sort_price_desc;
			}
			break;
		case BRAND:
			if(mSortType == FilterSortType.ASC){
				retval = R.id.action_sort_brand_asc;
			}
			else{
				retval = R.id.action_sort_brand_desc;
			}
			break;
		case DATE:
			retval =  R.id.action_sort_newest;
			break;
		case RATING:
			retval = R.id.action_sort_rating;
			break;
		case SORT_INDEX:
			retval = R.id.action_sort_featured;
			break;
		default:
			break;
		}

		return retval;
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try {
			// The cast fails with a ClassCastException naming the activity when it does not
			// implement SortDialogListener.
			mListener = (SortDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement SortDialogListener");
		}
	}

}
