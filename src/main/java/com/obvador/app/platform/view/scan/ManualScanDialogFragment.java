/*
 * Shows a dialog with one single-line text field and, when OK is tapped, hands the trimmed text to
 * the host activity. The host is bound as the listener in onAttach, which runs before the dialog
 * is built, and Cancel only closes the dialog.
 */
package com.obvador.app.platform.view.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.obvador.app.platform.R;

/**
 * Lets the user type the barcode or product code that the camera could not read. The host
 * activity must implement ManualScanDialogListener.
 */
public class ManualScanDialogFragment extends DialogFragment {

    public interface ManualScanDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, String manualProductCode);
    }

    private ManualScanDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built in code and kept final so the OK handler can read its text when the button is
        // pressed.
        final EditText codeText = new EditText(getActivity());
        codeText.setHint(R.string.hint_product_code);
        codeText.setSingleLine();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_manual_scan)
                .setView(codeText)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text is passed even when it is empty, so the listener
                        // receives an empty string if nothing was typed; the fragment itself is
                        // passed so the listener knows which dialog answered.
                        mListener.onDialogPositiveClick(ManualScanDialogFragment.this, codeText.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here on attach, with a message naming the
            // activity.
            mListener = (ManualScanDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ManualScanDialogListener");
        }
    }
}
