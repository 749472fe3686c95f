/*
 * Shows the organization list from the fragment arguments as a RecyclerView and passes the chosen
 * entry's user ID and token to the host through FragmentListener. onCreateView inflates the layout
 * and wires the select button, and onActivityCreated builds the adapter from ARG_ORG_LIST. update
 * can replace the list later; it writes the new list back into the arguments so that a re-created
 * view reads the newer one. The select button checks the adapter's selection index against
 * mOrganizations and shows an error dialog when the index is out of range.
 */
package com.obvovan.ptouch.labellink.remote;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovan.ptouch.labellink.AlertDialogFragment;
import com.obvovan.ptouch.labellink.EmptyListException;
import com.obvovan.ptouch.labellink.OrganizationList;
import com.obvovan.ptouch.labellink.R;
import com.obvovan.ptouch.labellink.RecycleViewDividerItemDecoration;
import com.obvovan.ptouch.labellink.TextAndCheckRecyclerViewAdapter;

public class OrgListFragment extends Fragment {
    /**
     * Key for the serializable OrganizationList, read by onActivityCreated and update.
     */
    public static final String ARG_ORG_LIST = "organization_list";
    private FragmentListener mListener;
    private TextAndCheckRecyclerViewAdapter mRVAdapter;
    private RecyclerView mRV;

    /**
     * The list currently shown; selection indexes are checked against it.
     */
    private OrganizationList mOrganizations;
    private final View.OnClickListener mSelectButtonListener
            = new View.OnClickListener() {

        public void onClick(View v) {
            // The selection is rejected when there is no list, when the index is negative or when
            // it is past the end. With three organizations, index 3 opens the error dialog and
            // index 2 selects the last entry.
            int selectedIndex = mRVAdapter.getSelectionIndex();
            String userID = null;
            String userToken = null;
            if (mOrganizations == null
                    || selectedIndex < 0
                    || selectedIndex >= mOrganizations.size()) {
                FragmentManager fm = getFragmentManager();
                AlertDialogFragment.newInstance(
                        getString(R.string.MESS_FLUKEORGLISTVIEW_TITLE_ERROR),
                        getString(R.string.MESS_FLUKEORGLISTVIEW_INVALIDARRAYORSELECTION))
                        .show(fm, "org_select_error_dialog");
            } else {
                OrganizationList.Item item = mOrganizations.get(selectedIndex);
                userID = item.getUserId();
                userToken = item.getUserToken();
                mListener.onOrganizationSelection(userID, userToken);
            }
        }
    };

    public static OrgListFragment newInstance(Bundle args) {
        OrgListFragment f = new OrgListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.orglist_fragment, container, false);

        TextView tv = v.findViewById(R.id.subtitle_text);
        tv.setText(getText(R.string.FLUKEORGLISTVIEW_TABLE_HEADER));
        // The shared subtitle row's button is hidden and made unclickable; INVISIBLE keeps its
        // layout space.
        Button b = v.findViewById(R.id.subtitle_button);
        b.setVisibility(View.INVISIBLE);
        b.setClickable(false);

        b = v.findViewById(R.id.orglist_select_button);
        b.setOnClickListener(mSelectButtonListener);
        mRV = v.findViewById(R.id.recycler_view);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getContext();
        mRV.setHasFixedSize(true);

        // Define layout manager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        mRV.setLayoutManager(layoutManager);

        // Define the horizontal dividers between item rows.
        RecycleViewDividerItemDecoration divider = new RecycleViewDividerItemDecoration(context);
        mRV.addItemDecoration(divider);

        Bundle args = getArguments();
        // Needs arguments set through newInstance; with a null bundle, getSerializable would throw
        // here.
        mOrganizations = (OrganizationList) args.getSerializable(ARG_ORG_LIST);
        mRVAdapter = new TextAndCheckRecyclerViewAdapter(mOrganizations, true, true);
        mRV.setAdapter(mRVAdapter);
    }

    /**
     * A null bundle, or one without ARG_ORG_LIST, changes nothing.
     */
    public void update(Bundle args) {
        if (args == null) {
            return;
        }
        Bundle myArgs = getArguments(); // May be null

        if (args.containsKey(ARG_ORG_LIST)) {
            mOrganizations = (OrganizationList) args.getSerializable(ARG_ORG_LIST);
            // Writing the list back means a later onActivityCreated, which reads the arguments,
            // builds its adapter from this newer list.
            if (myArgs != null) {
                myArgs.putSerializable(ARG_ORG_LIST, mOrganizations);
            }
            // The adapter is null before onActivityCreated runs; in that case the list reaches the
            // view only through the arguments.
            if (mRVAdapter != null) {
                try {
                    // mOrganizations is already replaced even when updateData throws for an empty
                    // list.
                    mRVAdapter.updateData(mOrganizations);
                } catch (EmptyListException e) {
                    // An empty list is ignored.
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Implemented by the host activity to receive the selected entry's credentials.
     */
    public interface FragmentListener {
        void onOrganizationSelection(String userID, String userToken);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement FragmentListener, or attaching fails with a RuntimeException.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
