package com.obvovan.ptouch.labellink;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * An alert dialog with a title, text, and a button to dismiss it.  The button text can be specified
 * to indicate that no action will be taken (e.g., "OK") or that a process has been cancelled (e.g.,
 * "Cancel").
 */
public class AlertDialogFragment extends DialogFragment {
    // Argument keys.
    private static final String ARG_TITLE = "alert_title";
    /**
     * These keys live in the fragment arguments, so the values survive when the system recreates
     * the dialog.
     */
    private static final String ARG_MESSAGE = "alert_message";
    private static final String ARGS_BUTTON_TEXT = "button_text";
    private static final String ARGS_WINDOW_OFFSET = "alert_offset";

    /**
     * Supports monitoring of when the modal dialog has been closed.
     */
    public interface EventListener {
        /**
         * The dialog has been dismissed by the user.
         * @param dialog The dialog that has been dismissed.
         */
        void onDialogClosed(DialogInterface dialog);
    }

    /**
     * Held in a field, not the arguments, so a dialog recreated by the system has a null listener
     * and reports nothing.
     */
    public EventListener mListener;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null) {
            // An empty bundle lets every lookup below fall back to its default instead of needing
            // a null check.
            args = new Bundle(0);
        }

        // Add the Y-offset if it is not the default (i.e., zero) value.
        int offset = args.getInt(ARGS_WINDOW_OFFSET, 0);
        // A window feature must be requested before the dialog gets its content, so this comes
        // before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (offset != 0) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // The offset is in pixels, relative to where the window's gravity places it.
                window.getAttributes().y = offset;
            }
        }

        View dialog = inflater.inflate(R.layout.alert_dialog, container, false);
        if (args != null) {
            // Set title and message, using defaults if there are none.
            TextView txtView = dialog.findViewById(R.id.title);
            // A null default leaves whatever text the layout defines.
            Common.setViewTextFromArgs(txtView, args, ARG_TITLE, null);

            txtView = dialog.findViewById(R.id.message);
            // Lets a long message scroll inside the view rather than stretch the dialog.
            txtView.setMovementMethod(new ScrollingMovementMethod());
            Common.setViewTextFromArgs(txtView, args, ARG_MESSAGE, null);
        }

        // Add a "dismiss-this-dialog" handler to the button.  Use the button text from the
        // caller if provided.
        Button btn = dialog.findViewById(R.id.button);
        // Without caller text the button keeps the layout's own label.
        String text = args.getString(ARGS_BUTTON_TEXT);
        if (text != null) {
            btn.setText(text);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing also runs onDismiss, so the listener hears about button presses too.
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
        // The base class tears the dialog down first; the listener is told afterwards.
        super.onDismiss(dialog);

        // Notify anyone who is listening that the dialog has been dismissed.
        if (mListener != null) {
            mListener.onDialogClosed(dialog);
        }
    }

    /**
     * Creates a alert (modal) dialog.
     * @param title The title of the dialog.
     * @param message The message text of the dialog.
     * @return The new dialog.
     */
    public static AlertDialogFragment newInstance(String title, String message) {
        // Offset 0 means the window keeps its default position.
        return newInstance(title, message, null, 0, null);
    }

    /**
     * Creates a alert (modal) dialog.
     * @param title The title of the dialog.
     * @param message The message text of the dialog.
     * @param listener Registers 'this' to listen for the closing of the dialog.
     * @return The new dialog.
     */
    public static AlertDialogFragment newInstance(String title, String message, @Nullable EventListener listener) {
        return newInstance(title, message, null, 0, listener);
    }

    /**
     * Creates a alert (modal) dialog.
     * @param title The title of the dialog.
     * @param message The message text of the dialog.
     * @param offset Adjusts the Y-position of the dialog (pixels).
     * @param listener Registers 'this' to listen for the closing of the dialog.
     * @return The new dialog.
     */
    public static AlertDialogFragment newInstance(String title, String message, int offset,
                                                 @Nullable EventListener listener) {
        return newInstance(title, message, null, offset, listener);
    }

    /**
     * Creates a alert (modal) dialog.
     * @param title The title of the dialog.
     * @param message The message text of the dialog.
     * @param okButtonString The text for the button.  If provided, this should be a phrase that
     *                       indicates that nothing happened (e.g., "OK"), as opposed to something
     *                       (e.g., "Cancel" to abort a process), regardless of whether anything
     *                       actually happened.
     * @return The new dialog.
     */
    public static AlertDialogFragment newInstance(String title, String message, String okButtonString) {
        return newInstance(title, message, okButtonString, 0, null);
    }

    /**
     * Creates a alert (modal) dialog.
     * @param title The title of the dialog.
     * @param message The message text of the dialog.
     * @param okButtonString The text for the button.  If provided, this should be a phrase that
     *                       indicates that nothing happened (e.g., "OK"), as opposed to something
     *                       (e.g., "Cancel" to abort a process), regardless of whether anything
     *                       actually happened.
     * @param offset         Changes the Y-position of the dialog (pixels).
     * @param listener       Registers 'this' to listen for the closing of the dialog.
     * @return The new dialog.
     */
    public static AlertDialogFragment newInstance(String title, String message,
                                                 String okButtonString, int offset,
                                                 @Nullable EventListener listener) {
        AlertDialogFragment frag = new AlertDialogFragment();
        frag.setListener(listener);

        // Pass these parameters to the dialog's arguments.
        Bundle args = new Bundle(3);
        // Null values are left out, so the dialog falls back to the layout text.
        if (title != null) {
            args.putString(ARG_TITLE, title);
        }
        if (message != null) {
            args.putString(ARG_MESSAGE, message);
        }
        if (okButtonString != null) {
            args.putString(ARGS_BUTTON_TEXT, okButtonString);
        }
        // Always stored; zero is read back as "do not move the window".
        args.putInt(ARGS_WINDOW_OFFSET, offset);
        frag.setArguments(args);

        return frag;
    }
}
