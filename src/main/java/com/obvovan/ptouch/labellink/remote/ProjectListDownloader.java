package com.obvovan.ptouch.labellink.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obvovan.ptouch.labellink.AlertDialogFragment;
import com.obvovan.ptouch.labellink.AsyncTaskDelayedSpinner;
import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.ProjectList;
import com.obvovan.ptouch.labellink.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Class to handle downloading the top-level project list and sub-project lists.
 *
 * There can be multiple instances of this class per activity (or fragment).
 */

public class ProjectListDownloader
{
    //----------------------------------------------------------------------------------------------

    // Interface for handling incoming ProjectList
    public interface OnProjectListReceivedListener
    {
        /**
         * Called for both the top-level list and sub-project lists, with the same ProjectList that
         * was passed in to receive the data.
         */
        void onProjectListReceived(ProjectList list);
    }

    // Interface for managing the task reference. releaseTask() must be called when the task
    // is done or canceled.
    public interface Control
    {
        /**
         * The default control uses extraTag as the spinner's title and may return the task it
         * already holds.
         */
        HttpRequest getTask(@Nullable String extraTag);

        void releaseTask();
    }

    //----------------------------------------------------------------------------------------------

    private FragmentActivity mActivity;
    private OnProjectListReceivedListener mListener;
    private SharedPreferences mPrefs;

    private Control mControl;
    /**
     * This holds the request returned by mControl.getTask. The default control clears it on
     * release.
     */
    private HttpRequest mProjectTask;

    private final HttpRequest.ProjectListCallbacks mProjectListCallbacks = new HttpRequest
                                                                                   .ProjectListCallbacks()
    {
        @Override
        public void getProjectListFailureWithError( Exception error, int statusCode, boolean run )
        {
            // After cancel() there is no control, and nothing else happens.
            if ( mControl == null ) { return; }
            // Releasing first clears the task, so a new download started from the dialog or
            // listener gets a fresh task.
            mControl.releaseTask();
            String message = null;

            String errorMessage = ( error == null ) ? null : error.getLocalizedMessage();
            String title = getString( R.string.ALERT_TITLE_ERROR );

            switch ( statusCode )
            {
            case Common.ERROR_NO_PROJECTS:
                message = getString( R.string.MESS_PROJECTLISTFAILURE_NOPROJECTS );
                break;
            // With status 0 and exception text present, message stays null, so the dialog shows
            // only that text. Example: status 500 with text "timeout" gives the formatted status
            // line, a newline, then "timeout".
            case Common.NO_STATUS_CODE:
                // For 0, default to status code message if the exception provides nothing
                if ( errorMessage != null ) { break; }
                // ...else FALLTHROUGH
            default:
                message = String.format( getString( R.string
                                                            .MESS_PROJECTLISTFAILURE_ADDSTATUSCODE ), statusCode );
                break;
            }

            // For added details, tack it on
            if ( message != null )
            { message = ( errorMessage != null ) ? ( message + "\n" + errorMessage ) : message; }
            else { message = errorMessage; }

            // Show an error dialog
            final FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            final AlertDialogFragment alertDialog = AlertDialogFragment.newInstance( title, message );
            // The fixed tag means every error from this class shares one dialog tag.
            alertDialog.show( fragmentManager, "projlistdl_err_dialog" );
        }

        @Override
        public void getProjectListSuccessWithDataArray( ProjectList projectList, boolean run )
        {
            // After cancel() there is no control, and nothing else happens.
            if ( mControl == null ) { return; }
            // Pass the data to the listener
            mControl.releaseTask();
            // The listener runs after the release, so it may start another download right away.
            mListener.onProjectListReceived( projectList );
        }
    };

    private final HttpRequest.ProjectListCallbacks mSubprojectListCallbacks = new HttpRequest
                                                                                      .ProjectListCallbacks()
    {
        @Override
        public void getProjectListFailureWithError( Exception error, int statusCode, boolean run )
        {
            // The sub-project failure shows no dialog and releases the task only when run is
            // false. When run is true, the task reference and any spinner are kept.
            if ( mControl == null ) { return; }
            if ( !run )
            {
                mControl.releaseTask();
            }
        }

        @Override
        public void getProjectListSuccessWithDataArray( ProjectList projectList, boolean run )
        {
            // As in the failure path, release happens only when run is false, but the listener is
            // called either way, unless cancel() came first.
            if ( mControl == null ) { return; }
            if ( !run )
            {
                mControl.releaseTask();
            }

            // Pass the data to the listener
            mListener.onProjectListReceived( projectList );
        }
    };

    //----------------------------------------------------------------------------------------------

    private final List<String> PROJECT_LIST_STATUS_VALUES; // Top-level view project status values
    private final List<String> PROJECT_LIST_SORTBY_VALUES; // Top-level view sort-by values
    private final List<String> PROJECT_LIST_ORDER_VALUES;  // Top-level view order by values
    private final List<String> PROJECT_QUERY_STATUS_VALUES; // Query params status values
    private final List<String> PROJECT_QUERY_SORTBY_VALUES; // Query params sort-by values
    private final List<String> PROJECT_QUERY_ORDER_VALUES;  // Query params order by values

    private final String PROJECT_QUERY_KEYWORD; // Base server project query string
    private final String PROJECT_QUERY_OFFSET_KEYWORD; // Query parameter to offset list getting
    private final String PROJECT_QUERY_LIMIT_KEYWORD;  // Query parameter to limit number of
                                                       // incoming entries
    private final String PROJECT_QUERY_STATUS_KEYWORD; // Query paramater to query project status
    private final String PROJECT_QUERY_ORDER_KEYWORD;  // Query parameter to specify sort by and
                                                       // sort order
    private final String PROJECT_QUERY_SEARCH_KEYWORD; // Query parameter to search for name

    //----------------------------------------------------------------------------------------------

    /**
     * Constructor for ProjectListDownloader
     * @param activity = the calling activity
     * @param listener = the listener to receive the project list
     * @param control = the control for managing a task through its create-release cycle
     *                  (create the task to download a list, release it when the project
     *                  list arrives or on cancel); if null, a default control with a spinner is used
     */
    public ProjectListDownloader( @NonNull FragmentActivity activity,
                                  @NonNull OnProjectListReceivedListener listener,
                                  @Nullable Control control )
    {
        mActivity = activity;
        mListener = listener;
        // These are the activity's own private preferences, so the query options are read per
        // activity, not app-wide.
        mPrefs = mActivity.getPreferences( Context.MODE_PRIVATE );

        final Resources rc = activity.getResources();
        PROJECT_QUERY_KEYWORD = rc.getString( R.string.project_query_keyword );
        PROJECT_QUERY_OFFSET_KEYWORD = rc.getString( R.string.project_query_offset_keyword );
        PROJECT_QUERY_LIMIT_KEYWORD = rc.getString( R.string.project_query_limit_keyword );
        PROJECT_QUERY_STATUS_KEYWORD = rc.getString( R.string.project_query_status_keyword );
        PROJECT_QUERY_ORDER_KEYWORD = rc.getString( R.string.project_query_order_keyword );
        PROJECT_QUERY_SEARCH_KEYWORD = rc.getString( R.string.project_query_search_keyword );

        // Each *_LIST_* array pairs by index with the matching *_QUERY_* array below, as
        // getQueryValue requires.
        PROJECT_LIST_STATUS_VALUES = Arrays.asList( rc.getStringArray( R.array
                                                       .project_list_status_values ) );
        PROJECT_LIST_SORTBY_VALUES = Arrays.asList( rc.getStringArray( R.array
                                                        .project_list_sortby_values ) );
        PROJECT_LIST_ORDER_VALUES = Arrays.asList( rc.getStringArray( R.array
                                                       .project_list_order_values ) );

        PROJECT_QUERY_STATUS_VALUES = Arrays.asList( rc.getStringArray( R.array
                                                         .project_query_status_values ) );
        PROJECT_QUERY_SORTBY_VALUES = Arrays.asList( rc.getStringArray( R.array
                                                         .project_query_sortby_values ) );
        PROJECT_QUERY_ORDER_VALUES = Arrays.asList( rc.getStringArray( R.array
                                                        .project_query_order_values ) );

        // Create minimal control (just have task and release its reference)
        if ( control != null ) { mControl = control; }
        else {
            mControl = new Control()
            {
                // Spinner shown while the task runs
                private AsyncTaskDelayedSpinner.Spinner mSpinner = null;

                // If a task is still held, it is reused instead of creating a second HttpRequest.
                // The previous spinner is handed back so it is not duplicated.
                @Override
                public HttpRequest getTask( @NonNull String extraTag )
                {
                    // Show a delayed spinner while we gather project data
                    mSpinner = AsyncTaskDelayedSpinner.showSpinner( mActivity, mSpinner,
                                                                    extraTag,
                                                                    AsyncTaskDelayedSpinner.DEFAULT_START_DELAY );

                    // Return the existing task or create a new one if it doesn't exist
                    return ( mProjectTask != null ) ? mProjectTask : new HttpRequest( mActivity );
                }

                @Override
                public void releaseTask()
                {
                    // Clearing the reference makes the next getTask create a new HttpRequest.
                    mProjectTask = null;
                    // Dismiss the spinner
                    mSpinner = AsyncTaskDelayedSpinner.dismissSpinner( mSpinner );
                }
            };
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Internal function to build the project argument
     * Queries use '?' to start the parameters, and '&' between multiple parameters.
     * @param offset = offset in the list at which to retrieve the data for the section
     * @param queryBatchSize = the maximum number of entries to download for a section
     * @return Query-ready string suitable for use as a server query to get a partial project list
     */
    private String buildProjectQuery( int offset, int queryBatchSize )
    {
        // Worked example: offset 40, batch 20, no status, sort or keywords gives
        // PROJECT_QUERY_KEYWORD + "?" + offset keyword + "40" + "&" + limit keyword + "20". An
        // offset of 0 is left out.
        StringBuilder query = new StringBuilder( PROJECT_QUERY_KEYWORD ); // Base string
        char param = '?'; // First value to add is actually '?' and not '&'

        // Query to download offset
        if ( offset != 0 )
        {
            query.append( param );
            query.append( PROJECT_QUERY_OFFSET_KEYWORD );
            query.append( offset );
            param = '&';
        }

        // Query to download queryBatchSize, only limited when positive
        if ( queryBatchSize > 0 )
        {
            query.append( param );
            query.append( PROJECT_QUERY_LIMIT_KEYWORD );
            query.append( queryBatchSize );
            param = '&';
        }

        // Set the project status
        String status = getQueryValue( ProjectOptionsFragment.ARG_POL_STATUS,
                                       PROJECT_LIST_STATUS_VALUES, PROJECT_QUERY_STATUS_VALUES );
        if ( !status.equals( "" ) )
        {
            query.append( param );
            query.append( PROJECT_QUERY_STATUS_KEYWORD );
            query.append( status );
            param = '&';
        }

        // Set sort by and order (only set if sort by exists)
        String sortBy = getQueryValue( ProjectOptionsFragment.ARG_POL_SORTBY,
                                       PROJECT_LIST_SORTBY_VALUES, PROJECT_QUERY_SORTBY_VALUES );
        if ( !sortBy.equals( "" ) )
        {
            // The order value is read only when a sort-by exists. It is appended straight after
            // sortBy with no separator and may be empty.
            String order = getQueryValue( ProjectOptionsFragment.ARG_POL_ORDER,
                                          PROJECT_LIST_ORDER_VALUES, PROJECT_QUERY_ORDER_VALUES );

            query.append( param );
            query.append( PROJECT_QUERY_ORDER_KEYWORD );
            query.append( sortBy );
            query.append( order );
            param = '&';
        }

        // Set keywords to search
        String keywords = getQueryValue( ProjectOptionsFragment.ARG_POL_KEYWORDS );
        if ( !keywords.equals( "" ) )
        {
            // Only the free-text keywords are encoded. Status, sort-by and order come from
            // resource arrays and are appended as they are.
            keywords = urlEncode( keywords );

            query.append( param );
            query.append( PROJECT_QUERY_SEARCH_KEYWORD );
            // This is the last parameter, so param is not advanced.
            query.append( keywords );
        }

        return query.toString();
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Download the project lists from the Internet
     * @param projectList = existing project list, used to set the section position and to
     *                      receive the data
     * @param position = position in the list to use to get the list
     */
    public void downloadProjectList( @NonNull ProjectList projectList, int position )
    {
        // The task, and with the default control its spinner, is obtained before the query is
        // built.
        mProjectTask = mControl.getTask( getString( R.string.dialog_title_downloading_projects ) );

        int queryBatchSize = getIntPref( ProjectOptionsFragment.ARG_POL_BATCHSIZE );
        String project = buildProjectQuery( position, queryBatchSize );

        // Set the section information for display purposes
        projectList.setSectionPosition( position, queryBatchSize );

        // Finally start the get task
        mProjectTask.getProjectList( mProjectListCallbacks, project, projectList );
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Download the sub-project lists from the Internet
     * @param name : name of the parent project to show in the title, or null for a generic title
     * @param projectList : sub project list -- its parent ID is used to build the request path,
     *                      and it receives the downloaded data
     */
    public void downloadSubprojectList( @Nullable String name, @NonNull ProjectList projectList )
    {
        // Without a parent id there is nothing to download
        String parentId = projectList.getParentId();
        // A null parent id starts no task and never calls the listener.
        if ( parentId != null )
        {
            // Set title name for local progress spinner and if no name, set a generic one
            String title = ( name == null )
                           ? getString( R.string.dialog_title_downloading_subprojects )
                           : getString( R.string.dialog_title_downloading_subprojects_of, name );

            // Start the task and launch the download
            mProjectTask = mControl.getTask( title );
            // The path is relative. Example: parent id "12" gives "projects/12/sites".
            String projectPath = String.format( "projects/%s/sites", parentId );
            mProjectTask.getProjectList( mSubprojectListCallbacks, projectPath, projectList );
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Releases the current task and drops the control.
     */
    public void cancel()
    {
        // After the first call mControl is null, so calling cancel again does nothing.
        if ( mControl != null )
        {
            // Release the task
            mControl.releaseTask();
            mControl = null; // Release control so that nothing else happens
        }
    }

    //----------------------------------------------------------------------------------------------

    @NonNull
    private String getString( int messageId )
    {
        // Returns "" rather than null when there is no activity, which keeps the @NonNull
        // contract.
        return ( mActivity != null ) ? mActivity.getString( messageId ) : "";
    }

    @NonNull
    private String getString( int messageId, Object... strings )
    {
        return ( mActivity != null ) ? mActivity.getString( messageId, strings ) : "";
    }

    private int getIntPref( @NonNull String key )
    {
        // When the key is absent, the default comes from ProjectOptionsFragment. A batch size of 0
        // or less sends no limit.
        int defVal = ProjectOptionsFragment.getDefault_Int( key );
        return mPrefs.getInt( key, defVal );
    }

    @NonNull
    private String getQueryValue( @NonNull String key,
                                  @Nullable List<String> queryList,
                                  @Nullable List<String> translatedList )
    {
        // Get the shared pref key.value from the preference file
        String defVal = getString( ProjectOptionsFragment.getDefault_StringResID( key ) );
        // When nothing is stored, the default comes from ProjectOptionsFragment's string resource
        // for the same key.
        String value = mPrefs.getString( key, defVal );

        // When lists are given, translate the stored value into its query value; unknown
        // values become an empty string
        if ( queryList != null && translatedList != null )
        {
            // The two lists are paired by index: entry i of the stored-value list maps to entry i
            // of the query-value list. Both must keep the same length and order.
            int index = queryList.indexOf( value );
            value = ( index != -1 ) ? translatedList.get( index ) : "";
        }

        // A stored value that is missing or unknown gives "", which makes buildProjectQuery skip
        // that parameter.
        return ( value == null ) ? "" : value;
    }

    @NonNull
    private String getQueryValue( @NonNull String key )
    { return getQueryValue( key, null, null ); }

    // URL-encode a query part as UTF-8
    @NonNull
    private String urlEncode( @NonNull String part )
    {
        String enc = part;

        try
        {
            final String UTF8 = StandardCharsets.UTF_8.name();
            // URLEncoder applies form encoding, so "red box" becomes "red+box". UTF-8 is always
            // supported by the platform.
            enc = URLEncoder.encode( part, UTF8 );
        }
        catch ( UnsupportedEncodingException ex )
        {
            // Error occurred, return non-encoded string
        }

        return enc;
    }
}
