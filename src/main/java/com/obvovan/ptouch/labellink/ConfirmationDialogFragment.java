package com.obvovan.ptouch.labellink;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A confirmation dialog with a title, text, and OK and Cancel buttons.  The button texts can be
 * specified by the caller.
 */
public class ConfirmationDialogFragment extends DialogFragment {
    // Arguments keys.
    private static final String ARG_TITLE = "conf_title";
    private static final String ARG_MESSAGE = "conf_message";
    /**
     * Stores the item names as a string array; they are passed back unchanged to onOK.
     */
    private static final String ARG_ITEM_NAME = "conf_item_name";
    private static final String ARGS_OK_BUTTON_TEXT = "conf_ok_button_text";
    private static final String ARGS_CANCEL_BUTTON_TEXT = "conf_cancel_button_text";

    /**
     * Supports monitoring of when the modal dialog has been closed or the OK/Cancel button is
     * pressed.
     */
    public interface EventListener {
        /**
         * The dialog has been dismissed by the user.
         * @param dialog The dialog that has been dismissed.
         */
        void onDialogClosed(DialogInterface dialog);

        /**
         * The user applied the OK changes.
         * @param names The item's name as they are currently displayed in the dialog.  Depending
         *              on the context, this might or might not be identical to the original item
         *              name.
         */
        void onOK(String... names);
        /**
         * Only the Cancel button calls this; a back-press or outside-touch dismissal reports
         * onDialogClosed alone.
         */
        void onCancel();
    }

    public EventListener mListener;
    /**
     * Kept from the arguments so the OK button hands the listener exactly the names the message
     * was built from.
     */
    private String[] mNames = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle(0);
        }

        // Remove the window title.  No window offsets though.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View dialog = inflater.inflate(R.layout.confirmation_dialog, container, false);

        // Set title and message, using defaults if there are none.
        Common.setViewTextFromArgs(dialog.findViewById(R.id.title), args, ARG_TITLE, null);

        TextView txtView = dialog.findViewById(R.id.message);
        mNames = args.getStringArray(ARG_ITEM_NAME);
        // The names, if any, supply the message's "%s" value, as the newInstance docs describe.
        Common.setViewTextFromArgs(txtView, null, args, ARG_MESSAGE, mNames);

        // "OK" button
        Button btn = dialog.findViewById(R.id.btn_ok);
        String text = args.getString(ARGS_OK_BUTTON_TEXT);
        if (text != null) {
            btn.setText(text);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                {
                    // If no item names were stored, mNames is null and onOK receives a null array,
                    // not an empty one.
                    mListener.onOK(mNames);
                }
                // The listener runs before dismiss, so onOK always arrives before onDialogClosed.
                dismiss();
            }
        });

        //  "Cancel" button
        btn = dialog.findViewById(R.id.btn_cancel);
        String cancelText = args.getString(ARGS_CANCEL_BUTTON_TEXT);
        if (cancelText != null) {
            btn.setText(cancelText);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                {
                    // As with OK, onCancel arrives before onDialogClosed.
                    mListener.onCancel();
                }
                dismiss();
            }
        });

        return dialog;
    }

    private void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Notify anyone who is listening that the dialog has been dismissed.
        if (mListener != null) {
            mListener.onDialogClosed(dialog);
        }
    }

    /**
     * Creates a confirmation (modal) dialog with a standard OK button.
     * @param title The title of the dialog.
     * @param message The message text of the dialog.  If an item name is specified, it
     *                replaces the "%s" (if any) at the end of the message.
     * @param itemName The name of the item being modified.  This can be null.
     * @return The new dialog.
     */
    public static ConfirmationDialogFragment newInstance(@Nullable String title,
                                                         @Nullable String message,
                                                         @Nullable String... itemName) {
        // Calling this with no item names passes an empty array, not null, so an empty array is
        // still stored.
        return newInstance(title, null, null, null, message, itemName);
    }

    /**
     * Creates a confirmation (modal) dialog with a standard OK button.
     * @param title The title of the dialog.
     * @param listener Registers to listen for the closing of the dialog.
     * @param message The message text of the dialog.  If an item name is specified, it
     *                replaces the "%s" (if any) at the end of the message.
     * @param itemName The name of the item being modified.  This can be null.
     * @return The new dialog.
     */
    public static ConfirmationDialogFragment newInstance(@Nullable String title,
                                                         @Nullable EventListener listener,
                                                         @Nullable String message,
                                                         @Nullable String... itemName) {
        return newInstance(title, listener, null, null, message, itemName);
    }

    /**
     * Creates a confirmation dialog
     * @param title  The title of the dialog.
     * @param listener Registers to listen for the closing of the dialog.
     * @param okButtonString The text to display on the OK button.  If this value is null, the
     *                       button keeps its default text.
     * @param cancelButtonString The text to display on the Cancel button.  If this value is null,
     *                           the button keeps its default text.
     * @param message The message text of the dialog.  If an item name is specified, it
     *                replaces the "%s" (if any) at the end of the message.
     * @param itemName The name of the item being modified.
     * @return The new dialog.
     */
    public static ConfirmationDialogFragment newInstance(@Nullable String title,
                                                         @Nullable EventListener listener,
                                                         @Nullable String okButtonString,
                                                         @Nullable String cancelButtonString,
                                                         @Nullable String message,
                                                         @Nullable String...
                                                         itemName) {
        ConfirmationDialogFragment frag = new ConfirmationDialogFragment();
        frag.setListener(listener);

        // Pass these parameters to the dialog's arguments.
        Bundle args = new Bundle(3);
        if (title != null) {
            args.putString(ARG_TITLE, title);
        }
        if (message != null) {
            args.putString(ARG_MESSAGE, message);
        }
        // Only an explicit null array is skipped; an empty varargs array is stored.
        if (itemName != null) {
            args.putStringArray(ARG_ITEM_NAME, itemName);
        }
        if (okButtonString != null) {
            args.putString(ARGS_OK_BUTTON_TEXT, okButtonString);
        }
        if (cancelButtonString != null){
            args.putString(ARGS_CANCEL_BUTTON_TEXT, cancelButtonString);
        }
        frag.setArguments(args);

        return frag;
    }
}
