package com.dorrator.video.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrator.video.R;

/**
 * Dialog for adding or editing an account; the entered username and PIN go back to the host
 * activity through AccountDialogListener.
 */
public class AccountDialogFragment extends DialogFragment {

    public static final String ARG_IS_EDIT = "IS_EDIT";
    public static final String ARG_ACCOUNT_ID = "ACCOUNT_ID";
    public static final String ARG_USERNAME = "USERNAME";
    public static final String ARG_PIN = "PIN";
    private boolean mIsEdit;
    private int mId;
    private String mUsername;
    private String mPin;

    private View mLoginView;
    private EditText mUsernameField, mPinField;
    private TextView mText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must be created with an
        // arguments bundle or this throws.
        mIsEdit = getArguments().getBoolean(ARG_IS_EDIT, false);
        // The id defaults to -1 when absent, as for a new account, and is not passed back in the
        // positive callback.
        mId = getArguments().getInt(ARG_ACCOUNT_ID, -1);
        // Username and PIN default to empty strings; they are only written into the fields in edit
        // mode.
        mUsername = getArguments().getString(ARG_USERNAME, "");
        mPin = getArguments().getString(ARG_PIN, "");
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface AccountDialogListener {
        /**
         * The username and PIN are trimmed before delivery, and isEdit echoes the mode the dialog
         * was opened in.
         */
        void onDialogPositiveClick(DialogFragment dialog, String username, String pin, boolean isEdit);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    AccountDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the AccountDialogListener
    @Override
    public void onAttach(Activity activity) {
        // The cast below fails fast when the host does not implement AccountDialogListener, so the
        // error shows at attach time rather than at the first button press.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the AccountDialogListener so we can send events to the host
            mListener = (AccountDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Resources res = getResources();
        // Inflating with a null parent is expected here, because the AlertDialog supplies the
        // container through setView.
        mLoginView = inflater.inflate(R.layout.dialog_edit_account, null);

        mText = (TextView) mLoginView.findViewById(R.id.dialog_text);
        mUsernameField = (EditText) mLoginView.findViewById(R.id.dialog_account_edit_username);
        mPinField = (EditText) mLoginView.findViewById(R.id.dialog_account_edit_pin);

        String btnTxt;
        // Edit mode pre-fills both fields and uses the update wording, while add mode leaves the
        // fields empty.
        if (mIsEdit) {
            builder.setTitle(res.getString(R.string.dialog_title_edit_account));
            mText.setText(res.getString(R.string.account_dialog_edit_text));
            btnTxt = res.getString(R.string.account_dialog_update_btn_text);
            mUsernameField.setText(mUsername);
            mPinField.setText(mPin);
        }
        else {
            builder.setTitle(res.getString(R.string.dialog_title_add_account));
            mText.setText(res.getString(R.string.account_dialog_add_text));
            btnTxt = res.getString(R.string.account_dialog_add_btn_text);
        }
        builder.setView(mLoginView)
                // Add action buttons
                .setPositiveButton(btnTxt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Surrounding whitespace is dropped, so an input made only of spaces
                        // arrives as an empty string.
                        String username = mUsernameField.getText().toString().trim();
                        String enteredPin = mPinField.getText().toString().trim();
                        // Send the positive button event back to the host activity
                        mListener.onDialogPositiveClick(AccountDialogFragment.this, username, enteredPin, mIsEdit);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        mListener.onDialogNegativeClick(AccountDialogFragment.this);
                    }
                });
        return builder.create();
    }
}
