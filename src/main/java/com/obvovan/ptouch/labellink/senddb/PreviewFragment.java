package com.obvovan.ptouch.labellink.senddb;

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
import com.obvovan.ptouch.labellink.AsyncTaskDelayedSpinner;
import com.obvovan.ptouch.labellink.CableIdList;
import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.R;
import com.obvovan.ptouch.labellink.RecycleViewDividerItemDecoration;

/**
 * Shows the records of one CSV database in a list, with the database header as subtitle and the
 * record count on a button. The database is reloaded in the background only when new arguments
 * arrive.
 */
public class PreviewFragment extends Fragment {
    public static final String ARG_PROJECT_NAME = "parent_of_database";
    public static final String ARG_SUBPROJECT_NAME = "subproject_of_database";
    public static final String ARG_DATABASE_NAME = "database_to_preview";

    private String mProjectName;
    private String mSubprojectName;
    private String mDatabaseName;
    private CableIdList mDatabase;
    private CableIdList.Item mDatabaseHeader;
    private NumberedItemRecyclerViewAdapter mRVAdapter;
    private TextView mSubtitle;
    private Button mRecordCountView;
    private LoadCsvTask mLoadCsvTask;

    public static PreviewFragment newInstance(Bundle fragmentArguments) {
        PreviewFragment fragment = new PreviewFragment();
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_fragment, container, false);
        mSubtitle = view.findViewById(R.id.preview_subtitle);
        mRecordCountView = view.findViewById(R.id.record_count);
        // set the adapter of the recycler view
        Context context = this.getContext();
        RecyclerView rv = view.findViewById(R.id.recycler_view);
        rv.setHasFixedSize(true);
        RecyclerView.LayoutManager llm = new LinearLayoutManager(context);
        rv.setLayoutManager(llm);
        rv.addItemDecoration(new RecycleViewDividerItemDecoration(context));
        // The adapter starts with no data. update() later gives it a list that is never null.
        mDatabase = null;
        mRVAdapter = new NumberedItemRecyclerViewAdapter(mDatabase);
        rv.setAdapter(mRVAdapter);

        return view;
    }

    /**
	 * Do any initialization which requires valid fragment arguments here.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Update the UI from the current member variables.
        update();
    }

    /**
     * Only keys present in arguments count as changes. Each one is also written into the
     * fragment arguments, and if any changed, the CSV is reread. Otherwise only the UI is
     * refreshed.
     */
    public synchronized void update(@Nullable Bundle arguments) {
        boolean arg_has_changed = false;
        if (arguments != null) {
            Bundle fragment_args = getArguments();
            String new_arg = replaceStringArg(arguments, fragment_args, ARG_PROJECT_NAME);
            if (new_arg != null) {
                mProjectName = new_arg;
                arg_has_changed = true;
            }
            new_arg = replaceStringArg(arguments, fragment_args, ARG_SUBPROJECT_NAME);
            if (new_arg != null) {
                mSubprojectName = new_arg;
                arg_has_changed = true;
            }
            new_arg = replaceStringArg(arguments, fragment_args, ARG_DATABASE_NAME);
            if (new_arg != null) {
                mDatabaseName = new_arg;
                arg_has_changed = true;
            }
        }

        if (arg_has_changed) {
            // A new task is created for each load and the reference is cleared when it finishes or
            // is cancelled.
            mLoadCsvTask = new LoadCsvTask(getContext());
            mLoadCsvTask.execute();
        } else {
            // no CSV file reading necessary; just update the UI elements
            update();
        }
    }

    /**
     * Copy a named string argument from one Bundle to another.
     * @param from Bundle to copy from
     * @param to Bundle to copy to
     * @param name key name of the Bundle member
     * @return new members from the from Bundle
     */
    private @Nullable String replaceStringArg(@Nullable Bundle from, @Nullable Bundle to, @Nullable String name) {
        // Returns null only when the key is absent, so the caller can tell "not supplied" from an
        // empty value.
        if (from == null || name == null || !from.containsKey(name)) {
            return null;
        }
        // A key that is present but holds no string yields "", which the caller still treats as a
        // change.
        String new_arg = from.getString(name, "");
        if (to != null) {
            to.putString(name, new_arg);
        }
        return new_arg;
    }

    /** Update the UI from the member variables. */
    private synchronized void update() {
        // Update UI
        if (mDatabaseHeader != null) {
            // The header is set only by a load. Before that, the subtitle keeps its layout text.
            mSubtitle.setText(mDatabaseHeader.asDisplayString());
        }
        // Guarantees a list for the size() call below. Before any load, this is an empty list for
        // the current project and subproject.
        if (mDatabase == null) {
            mDatabase = new CableIdList(mProjectName, mSubprojectName);
        }
        // Embed the database into the RecyclerViewAdapter
        if (mRVAdapter != null) {
            mRVAdapter.updateData(mDatabase);
        }
        // Update the number of records in the database
        String record_count_item = getString(R.string.CSVPREVIEW_TITLE_TOOLBAR_RECORDCOUNTITEM, mDatabase.size());
        if (mRecordCountView != null) {
            mRecordCountView.setText(record_count_item);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    private class LoadCsvTask extends AsyncTaskDelayedSpinner<Void, String, Common.PassFailCount> {
        private Context mmContext;
        private CableIdList.Item mmHeader;
        private CableIdList mmDatabase;
        public LoadCsvTask(Context context) {
            super(context);
            mmContext = context;
            setTitle(getString(R.string.dialog_title_loading));
        }
        @Override
        protected Common.PassFailCount doInBackground(final Void... values) {
            // A fresh header and list are read here and replace the old ones on the UI thread, so a
            // reread never appends to earlier records and the UI never sees a list being filled.
            mmHeader = new CableIdList.Item("", "", "", "");
            mmDatabase = new CableIdList(mProjectName, mSubprojectName);
            return Common.readCableIdCsvFile(mmContext, mProjectName, mDatabaseName, mmHeader, mmDatabase);
        }
        @Override
        protected void onPostExecute(Common.PassFailCount count) {
            super.onPostExecute(count);
            mDatabaseHeader = mmHeader;
            mDatabase = mmDatabase;
            // A fragment whose activity has gone updates no view.
            if (getActivity() == null) {
                mLoadCsvTask = null;
                return;
            }
            update();
            // The records that did load are already shown by update(). A nonzero fail count only
            // adds an error dialog.
            if (count.mFail != 0) {
                String title = getString(R.string.ALERT_TITLE_ERROR);
                String message = getString(R.string.load_failed) + mProjectName + " | " + mSubprojectName;
                FragmentManager fm = getFragmentManager();
                AlertDialogFragment.newInstance(title, message).show(fm, "load_csv_err_dialog");
            }
            mLoadCsvTask = null;
        }
        @Override
        protected void onCancelled(Common.PassFailCount count) {
            super.onPostExecute(count);
            // Clearing the reference lets a later update start a new load.
            mLoadCsvTask = null;
        }
    }
}
