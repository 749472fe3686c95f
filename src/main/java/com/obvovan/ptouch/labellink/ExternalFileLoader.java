package com.obvovan.ptouch.labellink;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * When the app is started, this class "attempts" to copy any files from external storage
 * to the app's private file space.
 */
public class ExternalFileLoader {
    // Asynchronous file-copy task
    private CopyExternalFileTask mCopyExtTask;

    /**
     * Starts an asynchronous task to copy files from external storage.
     * @param activity The calling activity
     */
    public ExternalFileLoader(FragmentActivity activity) {
        // Only copy files if the read permission has been granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            // Without the read permission, no task is created and no result dialog is shown.
            mCopyExtTask = new CopyExternalFileTask(activity);
            // The spinner starts with an empty title, so this sets it before the task runs.
            mCopyExtTask.setTitle(activity.getString(R.string.dialog_title_copy_ext));
            mCopyExtTask.execute();
        }
    }

    private class CopyExternalFileTask extends AsyncTaskDelayedSpinner<Void, String, Common.PassFailCount> {
        private FragmentActivity mmContext;

        /**
         * Constructs the initial state of the AsyncTask.
         * @param context The context.  This will be used to display a progress dialog box until
         * {@code onPostExecute(String)} is called.
         */
        public CopyExternalFileTask(FragmentActivity context) {
            super(context);
            mmContext = context;
        }

        /**
         * Invoked on the background thread immediately after {@code onPreExecute}
         * finishes executing.  This method is supposed to be called only once per instance.
         * @param values Zero or more Void values.  This value is never used.
         * @return A reference to a Common.PassFailCount object, which indicates the number of
         * successfully and number of un-successfully copied files.  This has to be passed to
         * onPostExecute() as a single item.
         */
        @Override
        protected Common.PassFailCount doInBackground(Void... values) {
            // Runs on the background thread and returns the pass and fail counts that
            // onPostExecute reports.
            return Common.copyExtFilesToInt(mmContext);
        }

        /**
         * Runs on the UI thread after doInBackground(...).
         * @param result An instance of Common.PassFailCount that indicates the number of
         *               successfully and un-successfully copied files.
         */
        @Override
        protected void onPostExecute(Common.PassFailCount result) {
            // The base class cancels the timer and dismisses the spinner before the result dialog
            // appears.
            super.onPostExecute(result);
            // Clears the outer reference so a finished task is not kept alive.
            mCopyExtTask = null;
            FragmentManager fm = mmContext.getSupportFragmentManager();

            Resources res = mmContext.getResources();
            String title = res.getString(R.string.TOPVIEW_OPTION_IMPORTDATABASE) + ":";
            StringBuilder dialogMessage = new StringBuilder();
            // A total of zero means nothing was found to copy, so the "no CSV" message is shown
            // instead of the counts.
            if (result.total() != 0)
            {
                dialogMessage.append(res.getString(R.string.copies_succeeded, result.mPass));
                // The failure line is added only when at least one copy failed.
                if (result.mFail != 0)
                {
                    dialogMessage.append('\n');
                    dialogMessage.append(res.getString(R.string.copies_failed, result.mFail));
                }
            }
            else
            {
                dialogMessage.append(res.getString(R.string.no_csv_to_import));
            }
            AlertDialogFragment dlg = AlertDialogFragment.newInstance(title, dialogMessage.toString());
            dlg.show(fm, "csv_copy_dialog");
        }

        @Override
        protected void onCancelled(Common.PassFailCount result) {
            // A cancelled task still stops the timer and dismisses the spinner, but shows no
            // result dialog.
            super.onPostExecute(result);
            mCopyExtTask = null;
        }
    }
}
