/*
 * A dialog that lists the stores in AppConfig.Stores as radio buttons and passes the chosen store
 * to the hosting activity. onAttach binds the activity as SelectStoreDialogListener. Each button's
 * id is its index in the shared store list, and the checked-change handler uses that index to look
 * the store up again. Continue reports the current selection and dismisses the dialog.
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
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Store;

public class SelectStoreFragment extends DialogFragment {


	/**
	 * Stays null until a button is checked, so tapping Continue first passes null to the listener.
	 */
	private Store mSelectedStore;
	private Button mContinue;

	private RadioGroup mRadioGrup;

	private SelectStoreDialogListener mListener;

	public interface SelectStoreDialogListener {
		void onStoreSelected(Store store);
	}	

	@Override
	public Dialog onCreateDialog(Bundle saveInstanceState) {
		AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater .inflate(R.layout.fragment_select_store, null);
		mRadioGrup = (RadioGroup) view.findViewById(R.id.fragment_select_size_radio_grup);

		// The buttons are built from AppConfig.Stores when the dialog is created, and the handler
		// indexes the same list later, so the list must keep its order while the dialog is open.
		for (int i = 0; i < AppConfig.Stores.size(); i++) {			
			Store s = AppConfig.Stores.get(i);
			RadioButton rb = new RadioButton(getActivity());
			rb.setText(s.name);
			// The id doubles as the list index; for example, checking id 1 selects
			// AppConfig.Stores.get(1).
			rb.setId( i );
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rb.setLayoutParams(layoutParams);
			mRadioGrup.addView(rb , i);
		}

		mRadioGrup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.i("SelectSize",checkedId + " selected");
				mSelectedStore = AppConfig.Stores.get(checkedId);

			}});

		mContinue = (Button) view.findViewById(R.id.fragment_select_size_continue);

		builder.setView(view);
		final Dialog dialog = builder.create();
		// Tapping outside closes the dialog without notifying the listener.
		dialog.setCanceledOnTouchOutside(true);

		mContinue.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				mListener.onStoreSelected(mSelectedStore);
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
			// The activity must implement SelectStoreDialogListener, or attaching fails with a
			// ClassCastException that names it.
			mListener = (SelectStoreDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SelectStoreDialogListener");
		}
	}




}
