package com.obvovan.ptouch.labellink.remote;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovan.ptouch.labellink.AlertDialogFragment;
import com.obvovan.ptouch.labellink.AsyncTaskDelayedSpinner;
import com.obvovan.ptouch.labellink.CableIdList;
import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.EmptyListException;
import com.obvovan.ptouch.labellink.ProjectList;
import com.obvovan.ptouch.labellink.R;
import com.obvovan.ptouch.labellink.RecycleViewDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the project list and saves the cable IDs of the selected projects as CSV files.
 */
public class ProjectListFragment extends Fragment {
    /**
     * These keys are shared by the bundles given to newInstance and update.
     */
    public static final String ARG_PROJECT_LIST = "project_list";
    public static final String ARG_PROJECT_USER_ID = "proj_userid";
    public static final String ARG_PROJECT_USER_TOKEN = "proj_usertoken";

    public interface FragmentListener {
        /** Notify the enclosing activity that all Cable_ID's have been received and
         *    saved in .csv files.
         */
        void onCableIdsReceived();

        /** Notify the enclosing activity that the enclosing activity should
         *    ask for a new list of projects.
         */
        void onRefreshRequest(int offset);

        /** Notify the enclosing activity that the user has selected the options button
         *    and a window asking for the project list query options should appear.
         */
        void onProjListOptsRequest();
    }

    private ProjectList mAllProjects;   // The currently displayed project list.
    private List<CableIdList> mCableData = new ArrayList<>();
    private List<String> mCableDataFail = new ArrayList<>();
    private RecyclerView mRV;
    private Button mSubtitleButton;
    private TextView mSelectionCountView;
    private ImageButton mPrevButton;
    private ImageButton mNextButton;
    private Button mRefreshButton;
    private Button mDownloadButton;
    private CheckAndTextRecyclerViewAdapter mRVAdapter;

    private FragmentListener mListener;
    private HttpRequest mProjectDownloadTask;
    private SaveCsvTask mSaveCsvTask;

    private String mUserId;
    private String mUserToken;


    public ProjectListFragment() {
    }

    public static ProjectListFragment newInstance(Bundle args) {
        ProjectListFragment fragment = new ProjectListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.projectlist_fragment, container, false);

        ((TextView)rootView.findViewById(R.id.subtitle_text)).setText(getText(R.string.FLUKEPROJECTVIEW_TABLE_HEADER));
        mSubtitleButton = rootView.findViewById(R.id.subtitle_button);
            mSubtitleButton.setOnClickListener(mSelectAllButtonListener);
            mSubtitleButton.setText(getText(R.string.select_all));
            mSubtitleButton.setEnabled(false);
        mSelectionCountView = rootView.findViewById(R.id.selection_count);

        ImageButton projListOptsButton = rootView.findViewById(R.id.projectlist_options);
        if (projListOptsButton != null) {
            projListOptsButton.setOnClickListener(mProjListOptButtonListener);
            TooltipCompat.setTooltipText(projListOptsButton,
                    getString(R.string.FLUKEPROJECTOPTIONS_LABEL_DESCRIPTION));
        }

        mPrevButton = rootView.findViewById(R.id.prev_batch);
        if (mPrevButton != null) {
            mPrevButton.setEnabled(false);
            mPrevButton.setOnClickListener(mQueryNavButtonListener);
            TooltipCompat.setTooltipText(mPrevButton,
                    getString(R.string.project_prev_batch_tooltip));
        }

        mNextButton = rootView.findViewById(R.id.next_batch);
        if (mNextButton != null) {
            mNextButton.setEnabled(false);
            mNextButton.setOnClickListener(mQueryNavButtonListener);
            TooltipCompat.setTooltipText(mNextButton,
                    getString(R.string.project_next_batch_tooltip));
        }

        if (mRefreshButton != null) {
            mRefreshButton.setOnClickListener(mRefreshButtonListener);
        }

        mDownloadButton = rootView.findViewById(R.id.projectlist_download_button);
        if (mDownloadButton != null) {
            mDownloadButton.setOnClickListener(mDownloadButtonListener);
            mDownloadButton.setEnabled(false);
            TooltipCompat.setTooltipText(mDownloadButton,
                    getString(R.string.project_download_button_tooltip));
        }

        mRV = rootView.findViewById(R.id.recycler_view);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getContext();
        mRV.setHasFixedSize(true);
        mRV.setLayoutManager(new LinearLayoutManager(context));
        mRV.addItemDecoration(new RecycleViewDividerItemDecoration(context));

        Bundle args = getArguments();
        mUserId = args.getString(ARG_PROJECT_USER_ID);
        mUserToken = args.getString(ARG_PROJECT_USER_TOKEN);
        mAllProjects = (ProjectList)args.getSerializable(ARG_PROJECT_LIST);
        mRVAdapter = new CheckAndTextRecyclerViewAdapter(mAllProjects, mAdapterEventListener,
                getString(R.string.project_item_tooltip));
        mRV.setAdapter(mRVAdapter);

        if (mSelectionCountView != null) {
            mSelectionCountView.setText(getString(R.string.selection_count_add_count, 0));
        }
    }

    public void update(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        Bundle args = getArguments();   // Get our initial args
        // Only keys present in the bundle are changed. Each new value is also written back into
        // the arguments, which onActivityCreated reads, so a recreated view starts from the latest
        // values.
        if (bundle.containsKey(ARG_PROJECT_USER_ID)) {
            mUserId = bundle.getString(ARG_PROJECT_USER_ID);
            if (args != null) {
                args.putString(ARG_PROJECT_USER_ID, mUserId);
            }
        }
        if (bundle.containsKey(ARG_PROJECT_USER_TOKEN)) {
            mUserToken = bundle.getString(ARG_PROJECT_USER_TOKEN);
            if (args != null) {
                args.putString(ARG_PROJECT_USER_TOKEN, mUserToken);
            }
        }
        if (bundle.containsKey(ARG_PROJECT_LIST)) {
            mAllProjects = (ProjectList)bundle.getSerializable(ARG_PROJECT_LIST);
            if (args != null) {
                args.putSerializable(ARG_PROJECT_LIST, mAllProjects);
            }
          // Update the enable/disable state of the navigation buttons.
            checkEnableNavButtons();
          // Adapter saves mData reference so we need to update it separately.
            if (mRVAdapter != null) {
                try {
                    mRVAdapter.updateData(mAllProjects);
                }
                catch (EmptyListException e) {
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // The selection count is re-sent so the download button and count label match the adapter
        // after the fragment returns.
        if (mRVAdapter != null && mAdapterEventListener != null) {
            int selectionCount = mRVAdapter.getSelectionCount();
            mAdapterEventListener.onSelectionCountChanged(selectionCount);
        }
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The nav buttons are refreshed whenever the page becomes visible, since the list may have
        // changed while it was hidden.
        if (isVisibleToUser) {
          // Enable the navigation buttons as necessary.
            checkEnableNavButtons();
        }
    }

    private void checkEnableNavButtons() {
        if (mAllProjects != null) {
            if (mPrevButton != null) {
                // Previous is enabled unless this is the first batch, at offset 0.
                mPrevButton.setEnabled(mAllProjects.getSectionOffset() != 0);
            }
            if (mNextButton != null) {
                // Next is enabled only when the batch came back full. With a section size of 50, a
                // list of 50 allows paging on, while a list of 37 is taken as the last batch.
                mNextButton.setEnabled(mAllProjects.size() == getSectionSize());
            }
        }
    }

    /**
     * The size falls back from the list's own section size, to the list length, to the default
     * batch size.
     */
    private int getSectionSize() {
        if (mAllProjects != null) {
            if (mAllProjects.getSectionSize() != 0) {
                return mAllProjects.getSectionSize();
            }
            else if (mAllProjects.size() != 0) {
                return mAllProjects.size();
            }
        }
        return ProjectOptionsFragment.getDefaultBatchSize();
    }

    private int getSectionOffset() {
        if (mAllProjects != null) {
            return mAllProjects.getSectionOffset();
        }
        return ProjectOptionsFragment.getDefaultBatchOffset();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentListener, otherwise attaching throws.
        if (context instanceof ProjectListFragment.FragmentListener) {
            mListener = (ProjectListFragment.FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mListener is null from here until the next attach.
        mListener = null;
    }

    private final View.OnClickListener mSelectAllButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Make all visible items selected.
            mRVAdapter.forceAll(true);
          // Change the display button so it now unselects all items.
            mSubtitleButton.setText(getText(R.string.unselect_all));
            // The same button toggles by swapping its listener, so its text and action always
            // match.
            mSubtitleButton.setOnClickListener(mUnselectAllButtonListener);

          // Go through all items, and if any do not have a sublist then
          //   start downloading its sublist.
            downloadAllSubprojectLists();
        }
    };

    private void downloadAllSubprojectLists() {
      // Download all available project children lists since we are selecting all projects.
        if (mAllProjects != null && mAllProjects.size() != 0) {
            // One downloader is shared across the whole loop. Each call returns the downloader it
            // used, so the first item that needs a download creates it and later items reuse it.
            // It stays null if no item needs one.
            ProjectListDownloader plDL = null;
            for (ProjectList.Item item : mAllProjects.getAll()) {
                // The item's own name is passed as the parent name of its sublist.
                plDL = downloadSubprojectList(item, item.mmName, plDL);
            }
        }
    }

    private final View.OnClickListener mUnselectAllButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Deselect all items and make sure none are selected.
            mRVAdapter.forceAll(false);
          // Change the button info so it now selects all items.
            mSubtitleButton.setText(getText(R.string.select_all));
            // Because kept sublists remain attached, a later download still includes their
            // subprojects.
            mSubtitleButton.setOnClickListener(mSelectAllButtonListener);
          // The downloaded sub-lists are left in place.
        }
    };

    private final View.OnClickListener mProjListOptButtonListener =
            new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Notify the enclosing activity that a project list options window should
          //   be made available.
            mListener.onProjListOptsRequest();
        }
    };

    private final View.OnClickListener mQueryNavButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int sectionOffset = getSectionOffset();
            int sectionSize = getSectionSize();
            int newOffset = 0;
            switch (v.getId()) {
                case R.id.next_batch:
                    newOffset = sectionOffset + sectionSize;
                    break;
                case R.id.prev_batch:
                    newOffset = sectionOffset - sectionSize;
                    break;
                default:
                    // Clicks from any other view are ignored.
                    return;
            }

            // The offset is clamped at 0. An offset of 20 with a batch size of 50 gives -30 for
            // the previous batch, which becomes 0.
            mListener.onRefreshRequest(Math.max(newOffset, 0));
        }
    };

  // Does nothing.
    private final View.OnClickListener mRefreshButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private final View.OnClickListener mDownloadButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clear previous queries.
            mCableData.clear();
            mCableDataFail.clear();

          // If there are selected items,
          //   (1) go through list of projects and download each corresponding list of cable IDs
          //   (2) save each project as a *.csv file
            List<ProjectList.Item> selectedList = mAllProjects.getSelected();
            if (selectedList.size() != 0) {
                // The button is re-enabled only when the save task finishes or is cancelled.
                mDownloadButton.setEnabled(false);  // Disable download button while
                                                    //   we are saving the file.
              // Create the task that saves the CSV files.
                Context context = getContext();
                mSaveCsvTask = new SaveCsvTask(context);
                mSaveCsvTask.setTitle(getString(R.string.dialog_title_downloading));
                // A single request object issues every query, and the callbacks learn of the last
                // one through moreToQuery.
                mProjectDownloadTask = new HttpRequest(context);
              // Make a separate request for each project and its subproject children.
                for (ProjectList.Item proj : selectedList) {
                    mProjectDownloadTask.getCableIDs(mCableIdCallbacks,
                            mUserId, mUserToken,
                        new CableIdList(proj.mmId, proj.mmName));
                  // Go through all the subprojects and download their lists as well.
                    ProjectList subproj = proj.getSubList();
                    if (subproj != null) {
                        for (ProjectList.Item p : subproj.getAll()) {
                            mProjectDownloadTask.getCableIDs(mCableIdCallbacks,
                                    mUserId, mUserToken,
                                    new CableIdList(p.mmId, proj.mmName, p.mmName));
                        }
                    }
                }
            }
            else {
                FragmentManager fragmentManager = getFragmentManager();
                DialogFragment errorDialog = AlertDialogFragment.newInstance(
                        getString(R.string.MESS_FLUKEPROJECTVIEW_TITLE_ERROR),
                        getString(R.string.MESS_FLUKEPROJECTVIEW_NOSELECTEDPROJECTS));
                errorDialog.show(fragmentManager, "project_select_error_dialog");
            }
        }
    };

    /***************************************************************
     * Adapter callback methods
     */
    private final CheckAndTextRecyclerViewAdapter.EventListener mAdapterEventListener =
            new CheckAndTextRecyclerViewAdapter.EventListener() {
        /** This will be called when the number of list items is about to be changed.
         */
        @Override
        public void onItemCountChanged(int changeToSize) {
          // Select-all is only available for a non-empty list.
            if (mSubtitleButton != null) {
                mSubtitleButton.setEnabled(changeToSize != 0);
            }
        }

        /** This will be called when the number of selected items changes.
         *  \a subtotalSelected is the new number of selected items.
         */
        @Override
        public void onSelectionCountChanged(int subtotalSelected) {
            if (mDownloadButton != null) {
              // Only enable the download button if at least one item is checked and no download
              //   is still being saved.
                mDownloadButton.setEnabled(subtotalSelected != 0 && mSaveCsvTask == null);
            }
          // Set selection count
            if (mSelectionCountView != null) {
                String subtotal = getString(R.string.selection_count_add_count, subtotalSelected);
                mSelectionCountView.setText(subtotal);
            }
        }

        @Override
        public void onItemSelectionChanged(ProjectList.Item item, boolean selected) {
          // Check if there are any sublists to download.
            if (selected && item.getSubList() == null && item.mmSubcount != 0) {
              // There is a non-empty subproject list so start trying to download that List.
                downloadOnlyOneSubprojectList(item);
            }
        }
    };

    private void downloadOnlyOneSubprojectList(@NonNull ProjectList.Item item) {
      // Start looking for a sublist.
        downloadSubprojectList(item, null, null);
    }

    private ProjectListDownloader downloadSubprojectList(@NonNull ProjectList.Item item,
                                                         @Nullable String parentName,
                                                         @Nullable ProjectListDownloader plDL) {
        // Nothing is started if the item already has a sublist or reports no children. Setting an
        // empty sublist before the download begins means re-selecting the item, or select-all,
        // never starts a second download for it.
        if (item.getSubList() == null && item.mmSubcount != 0) {
          // Reuse the given downloader if there is one.
            if (plDL == null) {
                plDL = new ProjectListDownloader(getActivity(), mSubprojectReceivedListener,
                        null);
            }
          // We need to make a new empty ProjectList item so plDL will know where to put
          //   the downloaded items, with the parent id set.
            ProjectList subProjList = new ProjectList(mAllProjects.getAuthId(),
                    mAllProjects.getToken());
            subProjList.setParentId(item.mmId);
            item.setSubList(subProjList);

            plDL.downloadSubprojectList(parentName, subProjList);
        }
        return plDL;
    }

    private final ProjectListDownloader.OnProjectListReceivedListener
            mSubprojectReceivedListener = new ProjectListDownloader.OnProjectListReceivedListener() {
                @Override
                public void onProjectListReceived(ProjectList projectList) {
                  // At the moment, there is no need to do anything.
                }
            };

  /**
   * Handles the responses back from the server when download the
   *   CableID data associated with each user project.
   */
    private final HttpRequest.CableIdCallbacks mCableIdCallbacks = new HttpRequest.CableIdCallbacks() {
        @Override
        public void getCableIDSuccessWithDataArray(CableIdList cableIdList, boolean moreToQuery) {
            mCableData.add(cableIdList);
            // Both this path and the failure path finish only when the response says no queries
            // remain.
            if (!moreToQuery) {
              // Finished all requests so finish up by saving the data to CSV files.
                finishCableDownload(cableIdList.projectName());
            }
        }

        @Override
        public void getCableIDFailureWithError(@Nullable Exception ex, int httpResponseCode,
                                               @NonNull CableIdList cableIds,
                                               boolean moreToQuery) {
          // Get a description of the error that occurred. A fragment whose activity has gone
          //   reports none, and its downloaded data is still saved.
            String failureDesc = (getActivity() != null) ? recordFailure(ex, httpResponseCode, cableIds) : null;
          // Add the error report to our list. If failureDesc is missing
          //   then be quiet about it.
            if (failureDesc != null) {
                mCableDataFail.add(failureDesc);
            }

          // First check if there are other queries left.
            if (!moreToQuery) {
                finishCableDownload(cableIds.projectName());
            }
        }
    };

    @Nullable
    private String recordFailure(@Nullable Exception ex, int httpResponseCode,
                                 @NonNull CableIdList cableIds) {
        String failureDesc = null;
        boolean projectNameFormat = false;
        String exceptionDesc = (ex == null) ? null : ex.getLocalizedMessage();
        boolean isSubProject = (cableIds.subprojectName() != null);
        String hrefName = isSubProject ? cableIds.subprojectName() : cableIds.projectName();
        // For ERROR_NO_CABLEIDS a subproject gets no status message. For NO_STATUS_CODE the status
        // message is used only when there is no exception message. Any other code always gets the
        // status message.
        switch (httpResponseCode) {
            case Common.ERROR_NO_CABLEIDS:
              // Locally defined code: only reported for a main project, not a subproject.
                if (!isSubProject) {
                    failureDesc = getString(R.string.MESS_CABLEIDFAILURE_NOCABLEIDERROR_ADDPROJECTNAME, hrefName);
                }
                break;
            case Common.NO_STATUS_CODE:
              // No status code; report it only if there is no exception message.
                projectNameFormat = (exceptionDesc == null);
                break;
            default:
                projectNameFormat = true;
                break;
        }

        if (projectNameFormat) {
            failureDesc = getString(R.string.MESS_CABLEIDFAILURE_ADDPROJECTNAMEANDSTATUSCODE,
                    hrefName, httpResponseCode);
        }

        // An exception message is either appended on its own line to the status message or
        // formatted alone with the name. A null result means the failure goes unreported.
        if (exceptionDesc != null) {
            String localizedDesc;
            if (failureDesc == null) {
                localizedDesc = getString(R.string.MESS_CABLEIDFAILURE_ADDPROJECTNAMEANDLOCALIZEDDESCRIPTION,
                        hrefName, exceptionDesc);
            }
            else {
                localizedDesc = failureDesc + '\n' + exceptionDesc;
            }
            failureDesc = localizedDesc;
        }
        return failureDesc;
    }

    private void finishCableDownload(String projectName) {
      // Done with the project download.
        mProjectDownloadTask = null;

      // First alert user if there were any errors, while the activity is still there.
        if (!mCableDataFail.isEmpty() && getActivity() != null) {
            StringBuilder failStr = new StringBuilder();
            for (String s : mCableDataFail) {
                failStr.append(s);
                failStr.append('\n');
            }
          // Remove the last new line character.
            failStr.setLength(failStr.length() - 1);
            // Failures are cleared once they are shown so they are not repeated by a later
            // download.
            mCableDataFail.clear();
            String errorTitle = getString(R.string.MESS_CABLEIDFAILURE, projectName);
            String errorMessages = failStr.toString();
            FragmentManager fragmentManager = getFragmentManager();
            DialogFragment errorDialog = AlertDialogFragment.newInstance(errorTitle, errorMessages);
            errorDialog.show(fragmentManager, "cable_dl_err_dialog");
        }

      // Save any downloaded Cable ID data, otherwise cancel the save task.
        if (!mCableData.isEmpty()) {
            // Every list collected so far is saved, including those received before or after a
            // failure. Failures only add to the error dialog shown above.
            mSaveCsvTask.execute(mCableData.toArray(new CableIdList[0]));
        }
        else {
            // With nothing to save, the task is cancelled instead of executed.
            mSaveCsvTask.cancel(true);
        }
    }

    private class SaveCsvTask
            extends AsyncTaskDelayedSpinner<CableIdList, String, List<String>> {
        private Context mmContext;
        private String mmProjectName;

        public SaveCsvTask(@NonNull Context context) {
          // Keep the context for writing the CSV files.
            super(context);
            mmContext = context;
        }

        @Override
      // There is one CableIdList for each sub-project in a project.
        protected List<String> doInBackground(CableIdList ... projects) {
            // The spinner title switches to saving once the downloaded lists are being written.
            publishProgress(mmContext.getString(R.string.dialog_title_saving));

          // Go through the CableIdList info and try to write (as CSV) the projects info.
            List<String> saveErrList = new ArrayList<>();
            for (CableIdList subprojList : projects) {
              // The project name is used as the database name.
                String databaseName = subprojList.projectName();
                boolean isSubProject = (subprojList.subprojectName() != null);
                String hrefName = isSubProject ? subprojList.subprojectName() : subprojList.projectName();
                // The database is named after the project and the file after the subproject, or
                // the project when there is none. Project "Site" with subproject "Floor2" gives
                // database "Site" and file "Floor2.csv".
                String csvName = hrefName + Common.FILEEXT_CSV;
                int szList = subprojList.size();
                // An empty main project list is skipped silently, writing no file and reporting no
                // error. An empty subproject list, or a failed write, is reported.
                if ((szList != 0 && !Common.writeCableIdCsvFile(mmContext, databaseName,
                                csvName, subprojList))
                        || (szList == 0 && isSubProject)) {
                    // Only the last failing project name is kept, and it is used in the header of
                    // the error dialog.
                    mmProjectName = databaseName;
                    saveErrList.add(hrefName);
                }
            }

            return saveErrList;
        }

        @Override
        protected void onPostExecute(List<String> saveErrList) {
            super.onPostExecute(saveErrList);
            // A fragment whose activity has gone shows nothing; the files are saved all the same.
            if (getActivity() == null) {
                mSaveCsvTask = null;
                return;
            }
            if (saveErrList != null && saveErrList.size() != 0) {
                String errorTitle = getString(R.string.ALERT_TITLE_ERROR);
                String errorMessage = getString(R.string.save_failed, mmProjectName);
                StringBuilder failStr = new StringBuilder(errorMessage);
                for (String s : saveErrList) {
                    // Each failed name goes on its own tab-indented line below the header.
                    failStr.append("\n\t");
                    failStr.append(s);
                }
                errorMessage = failStr.toString();
                FragmentManager fragmentManager = getFragmentManager();
                DialogFragment errorDialog = AlertDialogFragment.newInstance(errorTitle, errorMessage);
                errorDialog.show(fragmentManager, "save_csv_err_dialog");
            }

            mDownloadButton.setEnabled(true);
            mSaveCsvTask = null;
            // The listener is told the download is done even when some saves failed.
            mListener.onCableIdsReceived();
        }

        @Override
        protected void onCancelled(List<String> saveErrList) {
            super.onPostExecute(saveErrList);
            // Here the listener is not notified, only the button and the task are reset.
            mDownloadButton.setEnabled(true);
            mSaveCsvTask = null;
        }
    }
}
