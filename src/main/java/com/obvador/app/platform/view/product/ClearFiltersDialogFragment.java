/*
 * Builds a three-button confirmation dialog and passes the user's choice to the host activity.
 * onAttach casts the activity to the listener before the dialog is created, so the button handlers
 * call it without a null check; Cancel has no handler and only closes the dialog.
 */
package com.obvador.app.platform.view.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvador.app.platform.R;

/**
 * Asks whether to clear the selections of the current filter tab or of every tab. The host
 * activity must implement ClearFiltersDialogListener.
 */
public class ClearFiltersDialogFragment extends DialogFragment {

    /**
     * Contract the host activity fulfils: the positive button calls onClearAllClick and the
     * neutral button calls onClearCurrentClick.
     */
    public interface ClearFiltersDialogListener {
        public void onClearCurrentClick();

        public void onClearAllClick();
    }

    private ClearFiltersDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_clear_filters)
                .setPositiveButton(R.string.action_clear_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onClearAllClick();
                    }
                })
                .setNeutralButton(R.string.action_clear_current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onClearCurrentClick();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, when the fragment attaches,
            // with a message naming the activity, instead of later when a button is tapped.
            mListener = (ClearFiltersDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ClearFiltersDialogListener");
        }
    }
}
