/*
 * Shows a list of operations, each an icon with a label, built from two parallel resource arrays,
 * and reports the tapped label to the host activity. onCreate builds the list, onActivityCreated
 * wraps it in an adapter, and onAttach requires the host to implement FragmentListener. That
 * listener receives every tapped label except the database-import one. The import label instead
 * checks read access to external storage: it loads through ExternalFileLoader when access is
 * granted and otherwise requests it, and onRequestPermissionsResult handles the answer.
 */
package com.obvovan.ptouch.labellink;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

public class OperationsFragment extends ListFragment {
    /**
     * Set in onAttach and cleared in onDetach, so selections can only be passed on while the
     * fragment is attached.
     */
    private FragmentListener mListener;
    /**
     * The adapter is given this same list, so a row position in onListItemClick indexes straight
     * into it.
     */
    private ArrayList<IconAndLabelHolder> mOperations;
    /**
     * Created on the first denial and cleared on the next denied result, so the user is asked
     * again at most once per import attempt.
     */
    private PermissionRequest mPermissionRequest;

    public interface FragmentListener {
        public void onOperationSelection(String operationText);
    }

    public OperationsFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment Operations.
     */
    public static OperationsFragment newInstance(@Nullable Bundle args) {
        OperationsFragment fragment = new OperationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onActivityCreated, which hands this list to the adapter.
        mOperations = makeArray(getResources(), R.array.operations_icons, R.array.operations_text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new IconAndLabelAdapter(getContext(), R.layout.operation_item, mOperations));
    }

    /**
     * Pairs icon i with text i for every index of the text array, so the icon array is read at
     * each of those indexes. An index whose icon resolves to null is dropped, which can make the
     * result shorter than the text array.
     */
    private ArrayList<IconAndLabelHolder> makeArray(Resources res, int iconArrayID, int textArrayID) {
        TypedArray iconArray = res.obtainTypedArray(iconArrayID);
        String[] textArray = res.getStringArray(textArrayID);
        int size = textArray.length;
        ArrayList<IconAndLabelHolder> data = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Drawable icon = iconArray.getDrawable(i);
            if (icon != null) {
                data.add(new IconAndLabelHolder(icon, textArray[i]));
            }
        }
        // The TypedArray is recycled only after every drawable has been read from it.
        iconArray.recycle();

        return data;
    }

    private class IconAndLabelAdapter extends ArrayAdapter<IconAndLabelHolder> {
        private final int mItemLayoutID;

        public IconAndLabelAdapter(Context context, int layoutId,
                                   ArrayList<IconAndLabelHolder> data) {
            super(context, layoutId, data);
            mItemLayoutID = layoutId;
        }

        @Override
        @NonNull public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View listItemView = convertView;
            // Reuses a recycled row when one is offered and inflates only otherwise; attachToRoot
            // is false because the ListView adds the row itself.
            if (listItemView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                listItemView = inflater.inflate(mItemLayoutID, parent, false);
            }
            IconAndLabelHolder holder = getItem(position);
            ImageView icon = listItemView.findViewById(R.id.icon);
            TextView label = listItemView.findViewById(R.id.label);

            // With no item, a freshly inflated row needs nothing cleared, but a reused row would
            // still show its previous icon and label.
            if (holder != null) {
                icon.setImageDrawable(holder.getIcon());
                label.setText(holder.getLabel());
            } else if (convertView != null) {   // got a dirty convertView -> clear it
                icon.setImageDrawable(null);
                label.setText("");
            }
            // Both views take the label text as their description, so accessibility services
            // announce the label for the icon as well; a cleared row gets an empty description.
            icon.setContentDescription(label.getText());

            label.setContentDescription(label.getText());

            return listItemView;
        }
    }

    /**
     * Immutable icon and label pair; toString returns the label, so ArrayAdapter's default text
     * rendering would show it.
     */
    private static class IconAndLabelHolder {
        private final Drawable mIcon;
        private final String mLabel;

        public IconAndLabelHolder(@NonNull Drawable icon, @NonNull String label) {
            mIcon = icon;
            mLabel = label;
        }

        @NonNull
        public Drawable getIcon() {
            return mIcon;
        }

        @NonNull
        public String getLabel() {
            return mLabel;
        }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time rather than on the first tap if the host cannot receive selections.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // The label text, not the position, decides the action, by comparing it with the
        // TOPVIEW_OPTION_IMPORTDATABASE string resource.
        final String selected = mOperations.get(position).getLabel();
        if (selected.equals(getString(R.string.TOPVIEW_OPTION_IMPORTDATABASE))) {
            importCSV();
        } else {
            mListener.onOperationSelection(selected);
        }
    }

    private void importCSV() {
        FragmentActivity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new ExternalFileLoader(activity);
        } else {
            // Requesting through the fragment routes the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, PermissionRequest.REQUEST_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PermissionRequest.REQUEST_EXTERNAL_STORAGE) {
            // Only a single granted result counts; an empty result array takes the denial path.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new ExternalFileLoader(getActivity());
            } else {
                // On the first denial, check() either shows a rationale whose OK button asks again
                // or asks directly. If that second request is also denied, the field is non-null
                // and is only cleared, so no further prompt follows: deny, re-ask, deny, stop.
                if (mPermissionRequest == null) {
                    mPermissionRequest = new PermissionRequest(this, getView(),
                            READ_EXTERNAL_STORAGE, R.string.storage_rationale,
                            PermissionRequest.REQUEST_EXTERNAL_STORAGE);
                    mPermissionRequest.check();
                } else {
                    mPermissionRequest = null;
                }
            }
        }
    }
}
