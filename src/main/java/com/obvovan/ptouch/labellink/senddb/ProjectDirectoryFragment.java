/*
 * Lists the project directories under the CSV directory and lets the user pick one, handing the
 * chosen name to the host activity through FragmentListener. Each time the fragment becomes
 * visible to the user, a background task scans the directory, moves each plain file that passes
 * the CSV filter into a self-named directory, and returns the project names in sorted order. The
 * task's listener stores that list, refreshes the adapter if one exists, and then sets the
 * subtitle and the select button. The adapter is only built in onActivityCreated, so a listing
 * that arrives earlier is picked up from mProjectDirectories at that point.
 */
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
import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.EmptyListException;
import com.obvovan.ptouch.labellink.ItemListSingle;
import com.obvovan.ptouch.labellink.R;
import com.obvovan.ptouch.labellink.RecycleViewDividerItemDecoration;
import com.obvovan.ptouch.labellink.TextAndCheckRecyclerViewAdapter;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class ProjectDirectoryFragment extends Fragment {
    private TextAndCheckRecyclerViewAdapter mRVAdapter;
    private FragmentListener mListener;
    /**
     * Null until the first listing completes; setUIPerProjectCount, the adapter construction and
     * the click handler all read it, and each of them copes with null.
     */
    private ItemListSingle mProjectDirectories;
    private TextView mSubtitleText;
    private Button mSelectButton;
    /**
     * Holds the running listing task; both the completion callback and the cancel callback reset
     * it to null, while setUserVisibleHint replaces it on each visible event.
     */
    private LoadCsvDirTask mLoadCsvDirTask;
    private RecyclerView mRV;

    /** Callback when a project directory has been selected.
     */
    public interface FragmentListener {
        public void onProjectDirectorySelection(String projectName);
    }

    public static ProjectDirectoryFragment newInstance(Bundle fragmentArguments) {
        ProjectDirectoryFragment fragment = new ProjectDirectoryFragment();
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout from XML and return the View.
        View view = inflater.inflate(R.layout.orglist_fragment, container, false);
        mSubtitleText = view.findViewById(R.id.subtitle_text);

        // On first creation mSelectButton is still unassigned here, so only the subtitle changes;
        // the button is then forced to disabled below and is enabled only when a listing with
        // entries arrives.
        setUIPerProjectCount();

        Button subtitle_button = view.findViewById(R.id.subtitle_button); // not used for this Activity
        subtitle_button.setVisibility(View.INVISIBLE);
        subtitle_button.setClickable(false);

        mSelectButton = view.findViewById(R.id.orglist_select_button);
        mSelectButton.setOnClickListener(mSelectButtonListener);
        mSelectButton.setEnabled(false);

        // Recycler View as list container
        mRV = view.findViewById(R.id.recycler_view);
        return view;
    }

    /**
	 * Do any initialization which requires valid fragment arguments here.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Set the adapter of the recycler view
		Context context = this.getContext();
        mRV.setHasFixedSize(true);
        RecyclerView.LayoutManager llm = new LinearLayoutManager(context);
        mRV.setLayoutManager(llm);
        mRV.addItemDecoration(new RecycleViewDividerItemDecoration(context));
        // Uses the same lock as the completion callback, so the adapter cannot be replaced while
        // that callback is feeding it new data.
        synchronized (this) {
            // Make access to mRVAdapter thread-safe.
            mRVAdapter = new TextAndCheckRecyclerViewAdapter(mProjectDirectories, true, true);
            mRV.setAdapter(mRVAdapter);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedinstancestate) {
        super.onSaveInstanceState(savedinstancestate);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time rather than at the first click, because the select handler calls
        // mListener without any further check.
        if (!(context instanceof FragmentListener)) {
            throw new RuntimeException(context.toString() + " must implement FragmentListener");
        }
        mListener = (FragmentListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible it starts a fresh scan, so project files added
        // since the last visit are moved and listed.
        if (isVisibleToUser) {
            // Load the directory listing in a background task.
            Context context=getContext();
            String dialog_title = getString(R.string.dialog_title_loading);
            File project_directory_path = Common.getDir(context, Common.DIRECTORY_CSV);
            mLoadCsvDirTask = new LoadCsvDirTask(context, dialog_title, project_directory_path, mAsyncListener);
            mLoadCsvDirTask.execute();
        }
    }

    private final LoadCsvDirTask.AsyncListener mAsyncListener = new LoadCsvDirTask.AsyncListener() {
        @Override
        public void onAsyncTaskComplete(ItemListSingle projects) {
            // The task reference is cleared first, so it is gone even when the fragment has lost
            // its activity.
            mLoadCsvDirTask = null;
            mProjectDirectories = projects;
            // A fragment whose activity has gone updates no view.
            if (getActivity() == null) {
                // The list has already been stored, so a later onActivityCreated builds its
                // adapter from it even though no view is touched now.
                return;
            }
            synchronized (ProjectDirectoryFragment.this) {
                // Make access to mRVAdapter thread-safe. Before onActivityCreated there is no
                // adapter yet, and it is then built from mProjectDirectories.
                try {
                    // The adapter is null before onActivityCreated; an empty list throws
                    // EmptyListException and leaves the adapter's previous contents in place.
                    if (mRVAdapter != null) mRVAdapter.updateData(projects);
                } catch (EmptyListException e) {
                    // ignore return on empty list, nothing to display
                }
            }
            setUIPerProjectCount();
        }

        @Override
        public void onAsyncTaskCanceled() {
            mLoadCsvDirTask = null;
        }
    };

    private void setUIPerProjectCount() {
        // For example, a null list or one of size 0 gives the no-files header and a disabled
        // button, while 3 projects give the table header and an enabled button.
        boolean projectsFound = mProjectDirectories != null && mProjectDirectories.size() != 0;
        if (mSubtitleText != null) {
            int id = projectsFound ?
                    R.string.SENDDATABASETOPVIEW_TABLE_HEADER :
                    R.string.SENDDATABASETOPVIEW_TABLE_HEADER_NO_FILES;
            mSubtitleText.setText(getText(id));
        }
        if (mSelectButton != null) {
            mSelectButton.setEnabled(projectsFound);
        }
    }

    private final View.OnClickListener mSelectButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            int pos = mRVAdapter.getSelectionIndex();
            // Any index outside 0..size-1, or the absence of a listing, shows an error dialog
            // instead of calling the listener; with 2 projects, for example, index 2 is rejected.
            if (mProjectDirectories != null && pos >= 0 && pos < mProjectDirectories.size())
            {
                ItemListSingle.Item item = mProjectDirectories.get(pos);
                mListener.onProjectDirectorySelection(item.getName());
            } else {
                FragmentManager fm = getFragmentManager();
                AlertDialogFragment.newInstance(
                        getString(R.string.MESS_FLUKEORGLISTVIEW_TITLE_ERROR),
                        getString(R.string.MESS_FLUKEORGLISTVIEW_INVALIDARRAYORSELECTION)
                ).show(fm, "org_select_error_dialog");
            }
        }
    };

    /** The task on a background thread which does the filesystem accesses. */
    private static class LoadCsvDirTask extends AsyncTaskDelayedSpinner<Void, String, ItemListSingle> {
        /**
         * The task is static and reports back only through this interface, so it keeps no
         * reference to the fragment itself.
         */
        interface AsyncListener {
            public void onAsyncTaskComplete(ItemListSingle myData);
            public void onAsyncTaskCanceled();
        }
        private final String mDialogTitle;
        private final File mCsvDirectory;
        private final AsyncListener mListener;

        public LoadCsvDirTask(@NonNull Context context, String dialogTitle, File dataDirectory, AsyncListener listener) {
            super (context, 0);
            mDialogTitle = dialogTitle;
            mCsvDirectory = dataDirectory;
            mListener = listener;
        }

        @Override
        protected void onPreExecute () {
            // The title is set before super.onPreExecute runs, so it is already in place when the
            // base class carries out its pre-execute step.
            super.setTitle(mDialogTitle);
            super.onPreExecute();
        }

        @Override
        protected ItemListSingle doInBackground(final Void... values) {
            ItemListSingle project_list = new ItemListSingle();

            // Collect existing directories, and move each matching file into its own
            // self-named directory, collecting that directory.
            Set<File> project_set = new TreeSet<File>();
            for (File file : mCsvDirectory.listFiles()) {
                if (file.isDirectory()) {
                    project_set.add(file);
                } else if (file.isFile()) {
                    // Only non-null results are collected, so files that produce no directory
                    // never appear as projects.
                    File directory = Common.moveFileToSelfnamedDirectory(file, Common.csvFilenameFilter);
                    if (directory != null) {
                        project_set.add(directory);
                    }
                }
            }
            // Build the project name list from project_set.
            for (Iterator<File> fsi = project_set.iterator(); fsi.hasNext();) {
                // Names are added in the set's sorted order, so selection indices in the adapter
                // match positions in this list.
                String project_name = Common.file2projectname(fsi.next().getName());
                project_list.add(project_name);
            }
            return project_list;
        }

        @Override
        protected void onPostExecute(ItemListSingle projects) {
            super.onPostExecute(projects);
            mListener.onAsyncTaskComplete(projects);
        }

        @Override
        protected void onCancelled(ItemListSingle projects) {
            super.onPostExecute(projects);
            // A cancelled scan only clears the fragment's task reference, and the previously
            // stored project list stays as it was.
            mListener.onAsyncTaskCanceled();
        }
    }
}
