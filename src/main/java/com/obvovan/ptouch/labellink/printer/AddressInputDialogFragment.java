package com.obvovan.ptouch.labellink.printer;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 *  A dialog fragment to let the user input an address.
 */

public class AddressInputDialogFragment extends DialogFragment {

    /**
     * Receives the trimmed address, which may be empty when the user cleared the field, together
     * with the type it was checked against.
     */
    public interface FragmentListener {
        void onTextEntered(@NonNull String address, @NonNull Common.ADDRESS_TYPES addressType);
    }

    private final static String ARG_TITLE = "input_dialog_title";
    private final static String ARG_CONTENT = "input_dialog_content";
    private final static String ARG_ADDRESS_TYPE = "input_dialog_address_type";

    private FragmentListener mListener;
    private TextInputEditText mText;
    private Common.ADDRESS_TYPES mAddressType;

    public AddressInputDialogFragment() {
    }

    /**
     * Create a new dialog with the given parameters.
     *
     * @param title Title of the dialog.
     * @param content Content of the edittext textbox, any input will either become the value of the
     *                edittext or will be cleared if it is Common#UNKNOWN.
     * @param addressType The type of address to edit, @see Common#ADDRESS_TYPES
     */
    public static AddressInputDialogFragment newInstance(String title, String content, Common.ADDRESS_TYPES addressType) {
        AddressInputDialogFragment fragment = new AddressInputDialogFragment();
        Bundle args = new Bundle(3);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        // Stored by constant name and restored with valueOf, so the name must match an
        // ADDRESS_TYPES constant when the dialog is recreated.
        args.putString(ARG_ADDRESS_TYPE, addressType.name());

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog returns null when this fragment is shown embedded instead of as a dialog, and
        // then there is no window title to remove.
        if (getDialog() != null){
            // Disable title so that it won't appear twice.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.text_input_dialog, container, false);
        TextView titleView = view.findViewById(R.id.title);
        mText = view.findViewById(R.id.text_input);
        Button btn = view.findViewById(R.id.cancel_button);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Simply close this dialog.
                    dismiss();
                }
            });
        }
        // Final so the editor action listener below can forward to it.
        final Button btnOK = view.findViewById(R.id.ok_button);
        if (btnOK != null && mText != null) {
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trim surrounding whitespace from the address.
                    String address = mText.getText().toString().trim();
                    // Check the address for validity and return early with an error instead of the
                    // user having to discover it on the next screen.
                    if ((address.length() != 0) && !mAddressType.validate(address)) {
                        int idStringError = mAddressType.invalidEntryMsgId();
                        String errMsg = getString(idStringError);
                        mText.setError(errMsg);
                    } else {
                        // mListener is set only between onAttach and onDetach.
                        mListener.onTextEntered(address, mAddressType);
                        dismiss();
                    }
                }
            });
        }

        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString(ARG_TITLE);
            String content = args.getString(ARG_CONTENT);
            String addressType = args.getString(ARG_ADDRESS_TYPE);
            if (addressType != null) {
                mAddressType = Common.ADDRESS_TYPES.valueOf(addressType);
            }
            // Without a type argument the dialog validates as an IP address.
            if (mAddressType == null) {
                mAddressType = Common.ADDRESS_TYPES.IP_ADDRESS;
            }

            if (titleView != null) {
                titleView.setText(title);
            }
            if (mText != null) {
                // Set the content in the textbox, but make sure to not fill in obviously wrong content.
                if (content.equals(Common.UNKNOWN)) {
                    content = "";
                }
                mText.setText(content);
                // Register as the listener for the 'DONE' button on the keyboard, which should work
                // as if the ok-button was clicked (since the focus is in the edit text).
                mText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // IME_NULL is what the enter key of a hardware keyboard reports. Returning
                        // true consumes the action so the keyboard does not handle it further.
                        switch (actionId) {
                            case R.id.submit_address: // intentionally left out break-statements
                            case EditorInfo.IME_ACTION_DONE:
                            case EditorInfo.IME_NULL:
                                // If the user presses the done/enter-button on the keyboard, use
                                // this as a confirmation button and run the onClick listener of
                                // the ok-button.
                                btnOK.performClick();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is asked first, then the parent fragment, so the dialog can be shown
        // from either. If neither implements FragmentListener, attaching throws.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            Fragment parent = getParentFragment();
            if (parent != null && parent instanceof FragmentListener) {
                mListener = (FragmentListener) parent;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement FragmentListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
