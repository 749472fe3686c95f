/*
 * Lists the CSV database files of one project and lets the user select, preview, delete and send
 * them to a configured printer. The project directory and printer settings live in the fragment's
 * arguments: setUserVisibleHint(true), or update() with a new project directory, runs
 * LoadCsvDirTask, and its listener stores the list and refreshes the adapter. The Send button
 * builds printer settings from the arguments and starts SendDbTask. That task connects, converts
 * each CSV to BLF (network) or PD3 (USB) in the pdb directory, transfers it, and streams progress
 * lines into a report dialog found by tag. The edit menu item switches the adapter into delete
 * mode, and deletions go through a confirmation dialog and DeleteCsvTask before the list reloads.
 * mReportDone is shared between the send task and the dialog callbacks and decides whether closing
 * the report cancels the send or dismisses the dialog.
 */
package com.obvovan.ptouch.labellink.senddb;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovan.csv2blf.LabelDataConverter;
import com.obvovan.ptouch.labellink.AlertDialogFragment;
import com.obvovan.ptouch.labellink.AsyncTaskDelayedSpinner;
import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.ConfirmationDialogFragment;
import com.obvovan.ptouch.labellink.ItemListMulti;
import com.obvovan.ptouch.labellink.ItemListNetPrinter;
import com.obvovan.ptouch.labellink.ItemListSingle;
import com.obvovan.ptouch.labellink.R;
import com.obvovan.ptouch.labellink.RecycleViewDividerItemDecoration;
import com.obvovan.ptouch.labellink.printer.PrinterModels;
import com.obvovan.ptouch.labellink.printer.PrinterSetupFragment;
import com.obvovan.ptouch.labellink.printer.SelectionDialogFragment;
import com.obvovan.ptouch.sdk.NetPrinter;
import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Implements SelectionDialogFragment.FragmentListener so the send report dialog's cancel and
 * select callbacks come back here.
 */
public class SendDatabaseFragment extends Fragment
        implements SelectionDialogFragment.FragmentListener {
    /**
     * Key in the arguments Bundle for the project directory name; getFileList reads it and
     * update() replaces it.
     */
    public static final String ARG_PROJECT_DIRECTORY_NAME       = "project_name";
    private static final int mMenuID                            = R.menu.senddb_fragment_menu;
    /**
     * Tag under which the send report dialog is shown in the child fragment manager, so
     * onProgressUpdate, cleanUp and doDismiss can look it up again.
     */
    private static final String mReportDialogTag                = "report_dialog_tag";

    /**
     * Re-read from the arguments on every getFileList call and null before the first one;
     * formatItemName compares item names against it.
     */
    private String mProjectDirectoryName                        = null;
    /**
     * Result of the last completed directory load; null before any load, which the send click and
     * setSubtitleTextPerDbCount treat as no files.
     */
    private ItemListMulti mDatabases                            = null;
    /**
     * Selected-item count, written by the adapter callback, by load completion and by the send
     * click; leaving edit mode uses it to decide whether Send is enabled again.
     */
    private int mSelectionCount                                 = 0;

    // Interface between SendDatabaseFragment and its host Activity
    public interface FragmentListener {
        void onPrinterSetupRequest();
        void onPreviewRequest(@NonNull String projectDirectoryName,
                              @NonNull String projectName, @NonNull String csvName);
    }
    /**
     * Set in onAttach and cleared in onDetach; the settings and preview handlers call it without a
     * null check.
     */
    private FragmentListener mListener;

    /**
     * The Bundle becomes the arguments that getFileList, getPrinterSettings and update() later
     * read and modify in place.
     */
    public static SendDatabaseFragment newInstance(Bundle args) {
        SendDatabaseFragment fragment = new SendDatabaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for the edit item.
        setHasOptionsMenu(true);
    }

    private View mSubtitleBar;
    private TextView mSubtitleText;
    private Button mSubtitleButton;
    private Button mSendButton;
    private DeletableItemRecyclerViewAdapter mRVAdapter;
    private final View.OnClickListener mSettingsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mListener.onPrinterSetupRequest();
        }
    };
    /**
     * Non-null only while a send runs; onSelectionCanceled cancels it through this reference, and
     * cleanUp clears it.
     */
    private SendDbTask mSendDbTask;
    private final View.OnClickListener mSendButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Context context = getContext();
            // -1 means no error; any other value is a string resource shown in an alert at the
            // end.
            int errorMessageId = -1;

            // Null when the arguments lack a model or port, name an unknown port, or name the
            // network port without an IP address.
            ItemListNetPrinter printer = getPrinterSettings();
            if(printer != null) {
                // The USB printer is checked here, on the UI thread, so a missing device is
                // reported before any task starts.
                if (printer.getPortName().equals(Common.PORT_USB)) {
                    if (Common.getUsbPrinter(context) == null) {
                        errorMessageId = R.string.usb_printer_not_found;
                    }
                }

                List<ItemListMulti.Item> selected = null;
                if (mDatabases != null) {
                    selected = mDatabases.getSelected();
                }
                // The selection is taken from mDatabases rather than the adapter, so three
                // selected items become a three-element array passed to the task.
                mSelectionCount = (selected != null) ? selected.size() : 0;

                // A missing USB printer shows its error and starts no send.
                if (mSelectionCount != 0 && errorMessageId == -1) {
                    // Disable Send until dialog closes.
                    // Print Preview button is still active while sending!
                    mSendButton.setEnabled(false);
                    // A new task is made per click because an AsyncTask instance can execute only
                    // once.
                    mSendDbTask = new SendDbTask(context, mProjectDirectoryName, printer);
                    mSendDbTask.execute(selected.toArray(new ItemListMulti.Item[0]));
                } else if (mSelectionCount == 0) {
                    errorMessageId = R.string.MESS_SENDDATABASEVIEW_NOSELECTEDFILES;
                }
            } else {
                errorMessageId = R.string.select_printer;
            }
            if(errorMessageId != -1) {
                String title = getString(R.string.ALERT_TITLE_ERROR);
                String message = getString(errorMessageId);
                FragmentManager fm = getChildFragmentManager();
                AlertDialogFragment dlg = AlertDialogFragment.newInstance(title, message);
                dlg.show(fm, "senddb_senderror_dialog");
            }
        }
    };

    /**
     * Select all and unselect all swap the subtitle button's label and listener, so the one button
     * toggles between the two actions.
     */
    private final View.OnClickListener mSelectAllButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mRVAdapter.forceAll(true);
            mSubtitleButton.setText(getText(R.string.unselect_all));
            mSubtitleButton.setOnClickListener(mUnselectAllButtonListener);
        }
    };
    private final View.OnClickListener mUnselectAllButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mRVAdapter.forceAll(false);
            mSubtitleButton.setText(getText(R.string.select_all));
            mSubtitleButton.setOnClickListener(mSelectAllButtonListener);
        }
    };
    /**
     * Installed on the subtitle button only while the list is in delete mode.
     */
    private final View.OnClickListener mDeleteAllButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mRVAdapter.deleteAll();
        }
    };
    /**
     * Keeps the subtitle and Send buttons in step with the adapter's item and selection counts.
     */
    private final DeletableItemRecyclerViewAdapter.EventListener mAdapterEventListener = new DeletableItemRecyclerViewAdapter.EventListener() {
        @Override
        public void onItemCountChanged(int countDatabases) {
            if (mSubtitleButton != null) {
                // An empty list disables the subtitle button, for example after the last item has
                // been deleted.
                mSubtitleButton.setEnabled(countDatabases != 0);
            }
        }

        @Override
        public void onSelectionCountChanged(int countSelected) {
            // Stored so that leaving edit mode can restore Send to match the current selection.
            mSelectionCount = countSelected;
            if(mSendButton != null) {
                mSendButton.setEnabled(countSelected != 0);
            }
        }

        @Override
        public void onPreviewItem(ItemListMulti.Item item) {
            // The item name is mapped to its file name, the extension is stripped and the result
            // is mapped back to a project name; the unchanged item name goes along as csvName.
            String projectName = Common.file2projectname(FilenameUtils.getBaseName(Common.project2filename(item.mmName)));
            mListener.onPreviewRequest(mProjectDirectoryName, projectName, item.mmName);
        }

        @Override
        public void onDeleteItemsRequest(String... items) {
            // The item names pass through the confirmation dialog and come back as the arguments
            // of mConfirmationDialogListener.onOK.
            FragmentManager fm = getFragmentManager();
            String title = getString(R.string.dialog_title_confirm_delete);
            String message = getString(R.string.dialog_message_confirm_delete);
            ConfirmationDialogFragment.newInstance(title, mConfirmationDialogListener, message, items).show(fm, "confirm_delete_dialog");
        }

        // Returns the display text and sets the bold flag. For project directory "Shop": "Shop"
        // stays "Shop", not bold; "Shop.csv" becomes "Shop", bold and not indented; "Prices.csv"
        // becomes "    Prices", bold and indented by four spaces.
        @Override
        @Nullable
        public String formatItemName(@NonNull String item, @Nullable Common.MutableBoolean bold) {
            boolean isProject = item.equals(mProjectDirectoryName);

            if (bold != null) {
                bold.value = !isProject;
            }

            if(!isProject) {
                item = FilenameUtils.removeExtension(item);
                if(!item.equals(mProjectDirectoryName)) {
                    item = "    " + item;
                }
            }
            return item;
        }
    };

    private DeleteCsvTask mDeleteCsvTask;
    /**
     * Only OK starts a deletion, and it deletes exactly the names confirmed; closing or cancelling
     * the dialog leaves the list untouched.
     */
    private final ConfirmationDialogFragment.EventListener mConfirmationDialogListener = new ConfirmationDialogFragment.EventListener() {
        @Override
        public void onOK(String... objects) {
            Context context = getContext();
            String title = getString(R.string.dialog_title_deleting);
            mDeleteCsvTask = new DeleteCsvTask(context, title, mProjectDirectoryName);
            mDeleteCsvTask.execute(objects);
        }

        @Override
        public void onDialogClosed(DialogInterface dialog) { }

        @Override
        public void onCancel() { }
    };

    /**
     * Non-null while a directory load runs; both listener callbacks clear it.
     */
    private LoadCsvDirTask mLoadCsvDirTask;
    private final LoadCsvDirTask.AsyncListener mAsyncListener = new LoadCsvDirTask.AsyncListener() {
        @Override
        public void onAsyncTaskComplete(ItemListMulti result) {
            mLoadCsvDirTask = null;
            mDatabases = result;
            // The subtitle is updated from mDatabases, which must already hold the new result.
            setSubtitleTextPerDbCount();
            mSelectionCount = result.getSelected().size();
            synchronized(SendDatabaseFragment.this) {
                mRVAdapter.updateData(result);
            }
            // Invalidating the menu re-runs onPrepareOptionsMenu, so the edit item's enabled state
            // follows the new item count.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onAsyncTaskCanceled() {
            mLoadCsvDirTask = null;
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.senddb_fragment, container, false);

        mSubtitleBar = view.findViewById(R.id.subtitle_bar);
        mSubtitleText = view.findViewById(R.id.subtitle_text);
        // If the view is being recreated, mDatabases may still hold an earlier load; otherwise
        // this shows the no-files header.
        setSubtitleTextPerDbCount();

        mSubtitleButton = view.findViewById(R.id.subtitle_button);
        mSubtitleButton.setOnClickListener(mSelectAllButtonListener);
        mSubtitleButton.setText(getText(R.string.select_all));
        // The subtitle and Send buttons both start disabled; the adapter callbacks enable them
        // once items and a selection exist.
        mSubtitleButton.setEnabled(false);

        ImageButton settingsButton = view.findViewById(R.id.printer_setup);
        settingsButton.setOnClickListener(mSettingsButtonListener);

        mSendButton = view.findViewById(R.id.senddb_button);
        mSendButton.setOnClickListener(mSendButtonListener);
        mSendButton.setEnabled(false);

        Context context = getContext();
        RecyclerView rvFileList =
                view.findViewById(R.id.recycler_view);
        rvFileList.setHasFixedSize(true);
        rvFileList.setLayoutManager(new LinearLayoutManager(context));
        rvFileList.addItemDecoration(new RecycleViewDividerItemDecoration(context));
        // The adapter reports counts, previews and delete requests back through
        // mAdapterEventListener.
        mRVAdapter = new DeletableItemRecyclerViewAdapter(mAdapterEventListener);
        rvFileList.setAdapter(mRVAdapter);

        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override public void onCreateOptionsMenu(
            @NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(mMenuID, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The edit item stays enabled while in delete mode even after everything is deleted, so
        // the user can always leave that mode.
        boolean handled =
            mRVAdapter != null && (mRVAdapter.deletable() || mRVAdapter.getItemCount() != 0);

        MenuItem item;
        item = menu.findItem(R.id.action_edit_dblist);
        if(item != null) {
            // The title is set to Done only in delete mode; otherwise the title from the menu
            // resource stays.
            if(isDeletable()) {
                item.setTitle(R.string.SENDDATABASEVIEW_BTNEDIT_DONE);
            }
            item.setEnabled(handled);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_edit_dblist: {
                // The count is taken before toggling so that both branches and the final enable
                // step see the same value.
                int count = (mRVAdapter != null) ? mRVAdapter.getItemCount() : 0;

                // A true result is handled as entering delete mode; a null adapter gives false and
                // takes the leave branch.
                if (toggleDeletable()) {
                    item.setTitle(R.string.SENDDATABASEVIEW_BTNEDIT_DONE);
                    // Sending is blocked while in delete mode; the subtitle bar turns red and its
                    // button becomes Delete all.
                    mSendButton.setEnabled(false);
                    mSubtitleText.setText(getText(R.string.senddb_delete_header));
                    mSubtitleBar.setBackgroundResource(R.color.colorRed_full);
                    mSubtitleButton.setText(R.string.delete_all);
                    mSubtitleButton.setOnClickListener(mDeleteAllButtonListener);
                } else {
                    item.setTitle(R.string.SENDDATABASEVIEW_BTNEDIT_EDIT);

                    // Deleted all
                    if (count == 0) {
                        // After the last item is deleted, the menu is refreshed so the edit item
                        // turns disabled, and the stale selection count is reset.
                        getActivity().invalidateOptionsMenu();
                        mSelectionCount = 0;
                        mSubtitleButton.setEnabled(false);
                    }

                    mSendButton.setEnabled(mSelectionCount != 0);
                    setSubtitleTextPerDbCount();
                    mSubtitleBar.setBackgroundResource(R.color.colorSubtitle);
                    mSubtitleButton.setText(R.string.select_all);
                    mSubtitleButton.setOnClickListener(mSelectAllButtonListener);
                }
                // Runs after either branch; for example, entering delete mode with zero items
                // leaves Delete all disabled.
                mSubtitleButton.setEnabled(count != 0);
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    private void getFileList() {
        Context context = getContext();
        String title = getString(R.string.dialog_title_loading);
        // The project directory is re-read from the arguments on each call, so a value replaced by
        // update() takes effect on the next load.
        mProjectDirectoryName = getArguments().getString(ARG_PROJECT_DIRECTORY_NAME);
        mLoadCsvDirTask = new LoadCsvDirTask(context, title, mProjectDirectoryName, mAsyncListener);
        mLoadCsvDirTask.execute();
    }

    // Update fragment in-place
    public void update(Bundle arguments) {
        Bundle myArgs = getArguments();

        for(String argId : PrinterSetupFragment.PRINTER_ARGS) {
            replaceStringArg(myArgs, arguments, argId, true);
        }
        if(replaceStringArg(myArgs, arguments,ARG_PROJECT_DIRECTORY_NAME, false)) {
            getFileList();
        }
    }

    // Returns true if the content changed.
    private boolean replaceStringArg(
            @NonNull Bundle dest, @NonNull Bundle src,
            @NonNull String key, boolean removeIfNull) {

        String destValue = dest.getString(key);
        String srcValue = src.getString(key);

        boolean changed = false;
        if(srcValue == null) {
            if(removeIfNull && (destValue != null)) {
                changed = true;
                dest.remove(key);
            }
        } else {
            if(!srcValue.equals(destValue)) {
                changed = true;
                dest.putString(key, srcValue);
            }
        }
        return changed;
    }

    /**
     * Nothing extra is saved here; the persistent state is kept in the arguments Bundle.
     */
    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The list is reloaded from disk every time the fragment becomes visible, not only the first
     * time.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            getFileList();
        }
    }

    private void setSubtitleTextPerDbCount() {
        // A null or empty list selects the no-files header.
        int resourceId = (mDatabases != null) && (mDatabases.size() != 0)
                ? R.string.SENDDATABASEVIEW_TABLE_HEADER
                : R.string.SENDDATABASEVIEW_TABLE_HEADER_NO_FILES;
        mSubtitleText.setText(getText(resourceId));
    }

    /**
     * Null-safe wrapper: reports false until the adapter exists.
     */
    private boolean isDeletable() {
        return (mRVAdapter != null) && mRVAdapter.deletable();
    }

    private boolean toggleDeletable() {
        return (mRVAdapter != null) && mRVAdapter.toggleDeletable();
    }

    /**
     * Inner, non-static class, so it uses the fragment's getString, child fragment manager,
     * mSendButton and mReportDone. mmReport is the report dialog's content and is pushed to the
     * dialog on every progress update.
     */
    private class SendDbTask extends AsyncTask<ItemListMulti.Item, Void, Common.PassFailCount> {
        private final File mmCsvDir;
        private final File mmPdbDir;
        private final File mmCache;
        private Context mmContext;
        private ItemListNetPrinter mmPrinterSettings;
        private String mmErrorString;
        private final ItemListSingle mmReport;

        public SendDbTask(@NonNull Context context,
                @NonNull String projectName, @NonNull ItemListNetPrinter printerSettings) {
            mmContext = context;
            mmPrinterSettings = printerSettings;
            // The project's own subfolder of the CSV directory is the source; the pdb directory
            // receives the converted files and is emptied in cleanUp.
            mmCsvDir = new File(Common.getDir(mmContext, Common.DIRECTORY_CSV), Common.project2filename(projectName));
            mmPdbDir = Common.getDir(mmContext, Common.DIRECTORY_PDB);
            mmCache = mmContext.getCacheDir();
            mmReport = new ItemListSingle();
        }

        @Override
        protected void onPreExecute() {
            // While mReportDone is false, closing the report cancels the send instead of
            // dismissing the dialog.
            mReportDone = false;
            mmErrorString = null;
            SelectionDialogFragment report = SelectionDialogFragment.newInstance(
                    getString(R.string.TOPVIEW_OPTION_SENDDATABASE), null, false, true, false, false);
            report.show(getChildFragmentManager(), mReportDialogTag);
            // OK stays disabled until cleanUp enables it when the send ends.
            report.setOkButtonEnabled(false);
        }

        @Override
        protected Common.PassFailCount doInBackground(ItemListMulti.Item... items) {
            Common.PassFailCount result = new Common.PassFailCount();
            PrinterModels printerModel = getPrinterModel();
            Printer printer = connect(printerModel);
            String portPath = mmPrinterSettings.getPortName();
            // After a connection attempt, this drops the connecting line that connect() added, so
            // item lines follow directly.
            mmReport.deleteLast();

            // Without a connection or a port name, no item is processed and the result stays at
            // zero passes and zero fails. cleanUp then shows whatever mmErrorString was set.
            if (printer != null
                    && portPath != null && portPath.length() != 0) {

                boolean cancelled = false;
                for(ItemListMulti.Item item: items){
                    String csv = (item != null) ? item.mmName : null;
                    // The CSV name without its extension is both the report label and the base
                    // name of the converted file.
                    String pdb = FilenameUtils.removeExtension(csv);
                    if(cancelled) {
                        mmReport.add(pdb, getString(R.string.item_canceled));
                        result.mFail++;
                    } else {
                        mmReport.add(pdb, getString(R.string.item_converting));
                        // The line object is kept so that its status column can be rewritten in
                        // place as the item moves on.
                        ItemListSingle.Item line = mmReport.get(mmReport.size() - 1);
                        publishProgress();

                        // convert() returns a positive value on success; otherwise it has already
                        // put the reason into mmErrorString, which becomes the line's status.
                        int status = convert(csv, pdb, printerModel, portPath);
                        if (status <= 0) {
                            result.mFail++;
                            line.mmData[1] = mmErrorString;
                        } else {
                            line.mmData[1] = getString(R.string.item_sending);
                            publishProgress();

                            // Same extension rule as convert(): the network port uses BLF and USB
                            // uses PD3, so transfer opens the file that convert() wrote.
                            String pdbFilename = Common.project2filename(pdb + (
                                    portPath.equals(Common.PORT_NET) ? Common.FILEEXT_BLF
                                            : portPath.equals(Common.PORT_USB) ? Common.FILEEXT_PD3
                                            : ""));
                            String pdbPath = new File(mmPdbDir, pdbFilename).getPath();

                            PrinterStatus printerStatus = printer.transfer(pdbPath);
                            if (printerStatus.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                                result.mFail++;
                                // The SDK error code's enum name is shown as the line's status.
                                line.mmData[1] = printerStatus.errorCode.name();
                            } else {
                                result.mPass++;
                                // An empty status marks a successful item.
                                line.mmData[1] = "";
                            }
                        }

                        // cancel(false) does not interrupt, so the item in flight finishes first,
                        // whether it was sent or failed. This drops the last line, which is
                        // expected to be the "canceling" line from reportCanceling. Every later
                        // item is listed as canceled and counted as a failure.
                        if (isCancelled()) {
                            mmReport.deleteLast();
                            cancelled = true;
                        }
                    }
                }
                // cleanUp later renames this disconnecting line to the sent summary.
                mmReport.add(getString(R.string.dialog_title_disconnecting));
                publishProgress();
                printer.endCommunication();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... param) {
            SelectionDialogFragment report = (SelectionDialogFragment)
                    getChildFragmentManager().findFragmentByTag(mReportDialogTag);
            if(report != null) {
                Bundle args = new Bundle(1);
                args.putSerializable(SelectionDialogFragment.ARG_CONTENT, mmReport.clone());
                report.update(args);
            }
        }

        /**
         * Called from onSelectionCanceled on the UI thread; doInBackground drops the line added
         * here once the current item finishes.
         */
        private synchronized void reportCanceling() {
            mmReport.add(getString(R.string.canceling));
            onProgressUpdate();
        }

        @Override
        protected void onPostExecute(Common.PassFailCount result) {
            cleanUp(result);
        }

        @Override
        protected void onCancelled(Common.PassFailCount result) {
            cleanUp(result);
        }

        /**
         * Shared end of both the normal and the cancelled path. An empty report shows only the
         * error. Otherwise the last line is renamed to the sent message; for example, 2 passes and
         * 1 failure gives the arguments 2 and result.total().
         */
        private synchronized void cleanUp(Common.PassFailCount result) {
            if(mmReport.size() == 0) {
                mmReport.add(mmErrorString);
            } else {
                ItemListSingle.Item line = mmReport.get(mmReport.size() - 1);
                line.setName(getString(
                        R.string.dialog_message_sent, result.mPass, result.total()));
            }
            onProgressUpdate();

            try {
                // Converted files are deleted after every send; a failure to clear the directory
                // is ignored.
                FileUtils.cleanDirectory(mmPdbDir);
            } catch(IOException e) { }

            SelectionDialogFragment report = (SelectionDialogFragment)
                    getChildFragmentManager().findFragmentByTag(mReportDialogTag);
            if(report != null) {
                report.setCancelButtonEnabled(false);
                report.setOkButtonEnabled(true);
            }

            mSendButton.setEnabled(true);
            mSendDbTask = null;
            // From now on, cancel or select in the report dismisses it; Send is enabled again and
            // the task reference is cleared.
            mReportDone = true;
        }

        /**
         * Looks up the model by the saved printer name; when no model is found, mmErrorString asks
         * the user to select a printer.
         */
        private PrinterModels getPrinterModel() {
            PrinterModels result = null;
            mmErrorString = null;

            if (mmPrinterSettings != null) {
                result = PrinterModels.byModelName(mmPrinterSettings.getName());
            }
            if (result == null) {
                mmErrorString = getString(R.string.select_printer);
            }
            return result;
        }

        /**
         * Configures an SDK Printer with the cache directory as its work path, the model, the port
         * and, for the network port only, the IP address. It returns null with mmErrorString set
         * when the connection cannot be started.
         */
        @Nullable
        private Printer connect(@Nullable PrinterModels printerModel) {
            Printer result = null;
            if (printerModel == null) {
                return result;
            }

            mmErrorString = null;
            Printer printer = new Printer();
            PrinterInfo printerInfo = printer.getPrinterInfo();
            printerInfo.workPath = mmContext.getCacheDir().getPath();
            printerInfo.printerModel = printerModel.sdkModel();
            // The saved port name must equal a PrinterInfo.Port constant name, because it is
            // parsed with valueOf.
            PrinterInfo.Port port = PrinterInfo.Port.valueOf(mmPrinterSettings.getPortName());
            printerInfo.port = port;
            if(port == PrinterInfo.Port.NET) {
                printerInfo.ipAddress = mmPrinterSettings.getIpAddress();
            }
            printer.setPrinterInfo(printerInfo);
            mmReport.add(getString(R.string.dialog_title_connecting, mmPrinterSettings.getName()));
            publishProgress();

            if (port == PrinterInfo.Port.USB) {
                // For USB, any pending permission request is waited for before startCommunication
                // runs.
                Common.waitPendingUsbPermissionRequest();
            }
            if (!printer.startCommunication()) {
                mmErrorString = getString(R.string.error_could_not_connect);
            } else {
                result = printer;
            }
            return result;
        }

        /**
         * Returns the converter's result. Below zero means a conversion error and zero means no
         * valid records; both fail the item. An unknown port keeps -1 with the no-valid-port
         * message, and a null name or missing file gives -1 with file not found.
         */
        private int convert(@Nullable String csv, @Nullable String pdb,
                @NonNull PrinterModels printerModel, @NonNull String portPath) {
            int result = -1;
            if (csv != null && pdb != null) {
                File csvFile = new File(mmCsvDir, Common.project2filename(csv));
                if (csvFile.exists()) {
                    int errorStringId = 0;
                    String csvPath = csvFile.getPath();

                    if (portPath.equals(Common.PORT_NET)) {
                        String pdbFilename = Common.project2filename(pdb + Common.FILEEXT_BLF);
                        String pdbPath = new File(mmPdbDir, pdbFilename).getPath();
                        result = LabelDataConverter.Csv2Blf(printerModel.modelName(),
                                csvPath, pdbPath, mmCache.getPath());
                    } else if (portPath.equals(Common.PORT_USB)) {
                        String pdbFilename = Common.project2filename(pdb + Common.FILEEXT_PD3);
                        String pdbPath = new File(mmPdbDir, pdbFilename).getPath();
                        result = LabelDataConverter.Csv2Pd3(printerModel.modelName(), csvPath, pdbPath);
                    } else {
                        errorStringId = R.string.error_no_valid_port_selected;
                    }
                    if(errorStringId == 0) {
                        if (result < 0) {
                            errorStringId = R.string.error_database_conversion;
                        } else if (result == 0) {
                            errorStringId = R.string.error_no_valid_records;
                        }
                    }
                    if(errorStringId == 0) {
                        mmErrorString = null;
                    } else {
                        mmErrorString = mmContext.getString(errorStringId);
                    }
                    return result;
                }
            }
            mmErrorString = mmContext.getString(R.string.error_file_not_found);
            return -1;
        }
    }

    /**
     * Static task that lists the project's CSV files, orders them and builds the selectable list
     * handed to the AsyncListener.
     */
    private static class LoadCsvDirTask extends AsyncTaskDelayedSpinner<Void, String, ItemListMulti> {

        private final File mProjectCsvDirectory;
        private final String mProjectName;
        private final AsyncListener mListener;
        private final String mDialogTitle;

        public LoadCsvDirTask(@NonNull Context context, @Nullable String dialogTitle,
                @Nullable String projectName, @NonNull AsyncListener listener) {
            super(context, 0);
            File baseCsvDir = Common.getDir(context, Common.DIRECTORY_CSV);
            // Kept in file-name form, so it compares directly with file base names in the
            // comparator.
            mProjectName = Common.project2filename(projectName);
            mProjectCsvDirectory = new File(baseCsvDir, mProjectName);
            mDialogTitle = dialogTitle;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.setTitle(mDialogTitle);
            super.onPreExecute();
        }

        @Override
        protected ItemListMulti doInBackground(Void... voids) {
            ItemListMulti result = new ItemListMulti();
            List<File> fileList = Common.listFiles(mProjectCsvDirectory, Common.csvFilenameFilter);
            // Files "Zoo", "apple" and "Apple" in project "Zoo" sort as Zoo, Apple, apple: the
            // project file first, then case-insensitive order, with ties broken case-sensitively
            // so uppercase comes first.
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    String s1 = FilenameUtils.removeExtension(f1.getName());
                    String s2 = FilenameUtils.removeExtension(f2.getName());

                    // 1) Project name comes first
                    if(s1.equals(mProjectName)) {
                        return -1;
                    } else if(s2.equals(mProjectName)) {
                        return 1;
                    }

                    // 2) Sort alphabetically (case insensitive)
                    int result = s1.toLowerCase().compareTo(s2.toLowerCase());
                    if(result == 0) {
                        // Names differing only in case, such as "Foo" "foo" "FOO",
                        // are ordered case-sensitively.
                        result = s1.compareTo(s2);
                    }
                    return result;
                }
            });

            // If the project has no CSV of its own, an entry for the project is inserted at the
            // top. That entry has no extension, unlike the file entries added below; an empty
            // directory gets no entry at all.
            if(!fileList.isEmpty()) {
                File csv = fileList.get(0);
                String pt = FilenameUtils.removeExtension(csv.getName());
                if(!mProjectName.equals(pt)) {
                    // First file is a database.  Add project as an empty database.
                    result.add(Common.file2projectname(mProjectName));
                }
            }

            for (File databasePath : fileList) {
                String databaseName = databasePath.getName();
                result.add(Common.file2projectname(databaseName));
            }
            return result;
        }

        @Override
        protected void onPostExecute(ItemListMulti result) {
            super.onPostExecute(result);
            mListener.onAsyncTaskComplete(result);
        }

        @Override
        protected void onCancelled(ItemListMulti result) {
            // Runs the base class's onPostExecute, then reports cancellation so the fragment
            // clears mLoadCsvDirTask.
            super.onPostExecute(result);
            mListener.onAsyncTaskCanceled();
        }

        interface AsyncListener {
            void onAsyncTaskComplete(ItemListMulti result);
            void onAsyncTaskCanceled();
        }
    }

    /**
     * Inner class, so it can reload the list through getFileList and clear mDeleteCsvTask when it
     * ends.
     */
    private class DeleteCsvTask extends AsyncTaskDelayedSpinner<String, String, Common.PassFailCount> {

        private final File mProjectCsvDirectory;
        private final String mDialogTitle;
        /**
         * After a partial failure, the list reloads only when the error alert is closed, so the
         * list then shows what remains on disk.
         */
        private final AlertDialogFragment.EventListener mmDialogCloseListener = new AlertDialogFragment.EventListener() {
            @Override
            public void onDialogClosed(DialogInterface dialog) {
                getFileList();
            }
        };

        public DeleteCsvTask(Context context, @Nullable String dialogTitle, @Nullable String projectName) {
            super(context);
            File baseCsvDir = Common.getDir(context, Common.DIRECTORY_CSV);
            mProjectCsvDirectory = new File(baseCsvDir, Common.project2filename(projectName));
            mDialogTitle = dialogTitle;
        }

        @Override
        protected void onPreExecute() {
            super.setTitle(mDialogTitle);
            super.onPreExecute();
        }

        @Override
        protected Common.PassFailCount doInBackground(String... databases) {
            Common.PassFailCount result = new Common.PassFailCount();
            for (String database : databases) {
                // Each name is resolved inside the project's CSV folder; each deletion counts as
                // one pass or one fail.
                File fileToDelete = new File(mProjectCsvDirectory, Common.project2filename(database));
                if (fileToDelete.delete()) {
                    result.mPass++;
                } else {
                    result.mFail++;
                }
            }
            // File.delete fails on a non-empty directory, so the project folder is removed only
            // once all its files are gone; the result is not checked.
            mProjectCsvDirectory.delete();
            return result;
        }

        @Override
        protected void onPostExecute(Common.PassFailCount result) {
            super.onPostExecute(result);
            mDeleteCsvTask = null;
            // Any failure shows an alert with the failure count and defers the reload; full
            // success reloads at once.
            if (result.mFail != 0) {
                String title = getString(R.string.ALERT_TITLE_ERROR);
                String message = getString(R.string.delete_failed, result.mFail);
                FragmentManager fm = getFragmentManager();
                AlertDialogFragment.newInstance(title, message, mmDialogCloseListener).show(fm,
                        "delete_csv_err_dialog");
            } else {
                getFileList();
            }
        }

        @Override
        protected void onCancelled(Common.PassFailCount result) {
            // A cancelled deletion clears the reference but does not reload the list.
            super.onPostExecute(result);
            mDeleteCsvTask = null;
        }
    }

    private void doDismiss(String tag) {
        SelectionDialogFragment dlg = (SelectionDialogFragment)
                getChildFragmentManager().findFragmentByTag(tag);
        if(dlg != null) {
            dlg.dismiss();
        }
    }

    /**
     * During a send, this cancels without interrupting and adds a canceling line to the report.
     * After the send ends, mSendDbTask is null and the dialog is just dismissed.
     */
    @Override public void onSelectionCanceled(String tag) {
        if(mSendDbTask != null) {
            mSendDbTask.cancel(false);
            if(!mReportDone)  {
                mSendDbTask.reportCanceling();
            }
        }
        if(mReportDone) {
            doDismiss(tag);
        }
    }

    @Override
    public void onItemSelected(String tag, int position) {
        // Selecting in the report dismisses it only after the send has finished.
        if(mReportDone) {
            doDismiss(tag);
        }
    }

    /**
     * False from SendDbTask.onPreExecute until cleanUp; it decides whether report callbacks cancel
     * or dismiss.
     */
    private boolean mReportDone;

    /**
     * Builds the printer from the arguments. Returns null when the model or port is missing, when
     * the port is neither network nor USB, or when the network port has no IP address. MAC
     * address, serial number and node name default to "".
     */
    private @Nullable ItemListNetPrinter getPrinterSettings() {
        NetPrinter printer = new NetPrinter();
        Bundle args = getArguments();
        printer.modelName = args.getString(Common.PRINTER_INFO_TYPES.PRINTER_MODEL.name());
        if(printer.modelName == null) {
            return null;
        }

        String portName = args.getString(Common.PRINTER_INFO_TYPES.PRINTER_PORT.name());
        if(portName == null) {
            return null;
        }
        printer.ipAddress = args.getString(Common.ADDRESS_TYPES.IP_ADDRESS.name());
        if(portName.equals(Common.PORT_NET)) {
            if(printer.ipAddress == null) {
                return null;
            }
        } else if(!portName.equals(Common.PORT_USB)) {
            return null;
        }

        printer.macAddress = args.getString(Common.ADDRESS_TYPES.MAC_ADDRESS.name(), "");
        printer.serNo = args.getString(Common.ADDRESS_TYPES.SERIAL_NUMBER.name(), "");
        printer.nodeName = args.getString(Common.ADDRESS_TYPES.NODE_NAME.name(), "");

        ItemListNetPrinter result = new ItemListNetPrinter();
        result.add(printer, portName);
        return result;
    }

    /**
     * Lets callers find out which menu resource this fragment inflates.
     */
    public static int menuID() { return mMenuID; }

}
