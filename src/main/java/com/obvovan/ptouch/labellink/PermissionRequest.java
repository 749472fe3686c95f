/*
 * Wraps one runtime permission for a fragment. check() reports whether the permission is granted
 * and, if not, either shows a rationale snackbar whose OK action asks again or asks directly.
 * Requests go through the fragment with the given request code, so the answer arrives in that
 * fragment's onRequestPermissionsResult, which the caller must handle.
 */
package com.obvovan.ptouch.labellink;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

public class PermissionRequest {
    /**
     * Request codes matched in onRequestPermissionsResult, so each must stay distinct.
     */
    public static final int REQUEST_READ_CONTACTS = 256;
    public static final int REQUEST_EXTERNAL_STORAGE = 257;

    private final Fragment mFragment;
    /**
     * Anchor view for the rationale snackbar.
     */
    private final View mView;
    private final String mPermission;
    /**
     * Built once as the single-element array that requestPermissions expects.
     */
    private final String[] mPermArray;
    private final int mRequestId;
    private final int mRationaleStringID;

    public PermissionRequest(@NonNull Fragment fragment, @NonNull View view,
                             @NonNull String permission, int rationaleStringId, int requestId) {
        mFragment = fragment;
        mView = view;
        mPermission = permission;
        mPermArray = new String[]{mPermission};
        mRationaleStringID = rationaleStringId;
        mRequestId = requestId;
    }

    /*
        Returns true if the permission is already granted.
        Otherwise shows the rationale or requests the permission, and returns false.
     */
    public boolean check() {
        FragmentActivity activity = mFragment.getActivity();
        if (ContextCompat.checkSelfPermission(activity, mPermission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, mPermission)) {
            showRationaleSnackbar();
        } else {
            mFragment.requestPermissions(mPermArray, mRequestId);
        }

        // False both after showing the rationale and after requesting, because the outcome arrives
        // later through the fragment's callback.
        return false;
    }

    private void showRationaleSnackbar() {
        FragmentActivity activity = mFragment.getActivity();
        // LENGTH_INDEFINITE keeps the rationale up until OK is pressed, and OK issues the same
        // request as the direct path.
        Snackbar snackbar = Snackbar.make(mView, mRationaleStringID, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mFragment.requestPermissions(mPermArray, mRequestId);
                    }
                });
        snackbar.show();
        final View snackbarView = snackbar.getView();
        // Styled after show() through the snackbar's own view.
        snackbarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorListItem));

        // allow displaying the whole rationale text
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(5);
    }

    /**
     * Shows the rationale in a dialog with only a close button, so unlike the snackbar it does not
     * request the permission itself.
     */
    private void showRationaleDialog() {
        final String title = mFragment.getString(R.string.dialog_title_permissions);
        final String message = mFragment.getString(mRationaleStringID);
        final String closeText = mFragment.getString(R.string.BUTTON_CLOSE);
        FragmentManager fragmentManager = mFragment.getChildFragmentManager();
        final AlertDialogFragment permission_dialog = AlertDialogFragment.newInstance(title, message, closeText);
        permission_dialog.show(fragmentManager, "permissions_rastionale_dialog");
    }
}
