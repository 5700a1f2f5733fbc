/*
 * Shows a titled message in a custom-laid-out dialog with an OK button and an optional cancel
 * button, and reports which button was pressed to the hosting activity. Callers build it through
 * newInstance, which stores the texts in the arguments bundle, and onCreateDialog reads them back
 * to fill the layout. onAttach binds the host as the listener that the button handlers call before
 * dismissing. With no cancel text the dialog collapses to a single button.
 */
package com.obvador.app.platform.view.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.app.platform.R;

/**
 * The four keys name the arguments written by newInstance and read in onCreateDialog, so both
 * sides must use the same constants.
 */
public class MessageDialogFragment extends DialogFragment {
    public final static String MESSAGE_TITLE = "message.title";
    public final static String MESSAGE_CONTENT = "message.content";
    public final static String MESSAGE_OK_BUTTON_TEXT = "message.ok.button.text";
    public final static String MESSAGE_CANCEL_BUTTON_TEXT = "message.cancel.button.text";
    private TextView mTitleTextView;
    private TextView mContentTextView;
    private Button mOkButton;
    private Button mCancelButton;

    /**
     * Each callback receives the fragment whose button was pressed.
     */
    public interface MessageDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);

        public void onDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    private MessageDialogListener mListener;

    /**
     * Passes a null cancel text, which gives a one-button dialog.
     */
    public static MessageDialogFragment newInstance(String title, String content, String okButtonText) {
        return newInstance(title, content, okButtonText, null);
    }

    /**
     * Texts are stored as Serializable values and cast back to String in onCreateDialog, so any of
     * them may be null; only a null cancel text changes the layout.
     */
    public static MessageDialogFragment newInstance(String title, String content, String okButtonText, String cancelButtonText) {
        MessageDialogFragment answer = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(MESSAGE_TITLE, title);
        args.putSerializable(MESSAGE_CONTENT, content);
        args.putSerializable(MESSAGE_OK_BUTTON_TEXT, okButtonText);
        args.putSerializable(MESSAGE_CANCEL_BUTTON_TEXT, cancelButtonText);
        answer.setArguments(args);
        return answer;
    }
    public MessageDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defers to the base class; the visible content comes from the dialog built in
        // onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The root is null because the view is handed to the builder with setView rather than
        // attached to a parent here.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_message_dialog, null);
        mTitleTextView = (TextView) view.findViewById(R.id.fragment_message_dialog_title);
        String title = (String) getArguments().getSerializable(MESSAGE_TITLE);
        mTitleTextView.setText(title);
        mContentTextView = (TextView) view.findViewById(R.id.fragment_message_dialog_content);
        String content = (String) getArguments().getSerializable(MESSAGE_CONTENT);
        mContentTextView.setText(content);
        mOkButton = (Button) view.findViewById(R.id.fragment_message_dialog_ok_button);
        String okButtonText = (String) getArguments().getSerializable(MESSAGE_OK_BUTTON_TEXT);
        mOkButton.setText(okButtonText);
        mCancelButton = (Button) view.findViewById(R.id.fragment_message_dialog_cancel_button);
        String cancelButtonText = (String) getArguments().getSerializable(MESSAGE_CANCEL_BUTTON_TEXT);
        mCancelButton.setText(cancelButtonText);
        // hide cancel button if no text is provided
        if (cancelButtonText == null) {
            mCancelButton.setVisibility(View.GONE);
            // hide separators as appropriate
            View verticalSeparator = view.findViewById(R.id.fragment_message_dialog_verticalsparator);
            verticalSeparator.setVisibility(View.GONE);
            View horizontalSeparator = view.findViewById(R.id.fragment_message_dialog_horizontalsparator);
            horizontalSeparator.setVisibility(View.GONE);
        } else {
            // With two buttons, the OK button gets a white background and the theme colour for its
            // text; the single-button case keeps the layout's own styling.
            mOkButton.setBackgroundColor(Color.WHITE);
            mOkButton.setTextColor(getResources().getColor(R.color.apptheme_color));
        }

        builder.setView(view);

        // Create the AlertDialog object and return it
        final Dialog dialog = builder.create();
        // Touching outside closes the dialog without calling either listener method, since only
        // the two button handlers report back.
        dialog.setCanceledOnTouchOutside(true);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports to the host bound in onAttach, then dismisses the dialog.
                mListener.onDialogPositiveClick(MessageDialogFragment.this);
                dialog.dismiss();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDialogNegativeClick(MessageDialogFragment.this);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the MessageDialogListener so we can send events to the host
            mListener = (MessageDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement MessageDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after it is detached.
        mListener = null;
    }

}
