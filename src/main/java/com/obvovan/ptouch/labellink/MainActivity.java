/*
 * Runs the app's single screen as a stack of pages in a ViewPager. User choices add pages through
 * add, and Back or the toolbar button steps to the previous page. Fragment callbacks move the flow
 * from the operations page through login, organization and project lists, project directories,
 * databases, preview and printer setup. New pages often receive a Bundle through update after add
 * returns their position. Login state, project-list options and printer settings live in the
 * activity's private SharedPreferences, which get defaults on first run and are mirrored in fields
 * such as mUserId, mUserToken and mKeepSignIn. A page-change listener, registered only between
 * onResume and onPause, keeps the menu, title, back button and keyboard in step with the current
 * page.
 */
package com.obvovan.ptouch.labellink;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.obvovan.ptouch.labellink.help.HTMLFragment;
import com.obvovan.ptouch.labellink.help.InfoFragment;
import com.obvovan.ptouch.labellink.printer.PrinterModels;
import com.obvovan.ptouch.labellink.printer.PrinterSetupFragment;
import com.obvovan.ptouch.labellink.remote.LoginFragment;
import com.obvovan.ptouch.labellink.remote.OrgListFragment;
import com.obvovan.ptouch.labellink.remote.ProjectListDownloader;
import com.obvovan.ptouch.labellink.remote.ProjectListFragment;
import com.obvovan.ptouch.labellink.remote.ProjectOptionsFragment;
import com.obvovan.ptouch.labellink.senddb.PreviewFragment;
import com.obvovan.ptouch.labellink.senddb.ProjectDirectoryFragment;
import com.obvovan.ptouch.labellink.senddb.SendDatabaseFragment;

public class MainActivity extends AppCompatActivity
        implements OperationsFragment.FragmentListener, InfoFragment.FragmentListener, HTMLFragment.FragmentListener,
                   LoginFragment.FragmentListener, OrgListFragment.FragmentListener,
                   ProjectOptionsFragment.FragmentListener,
                   ProjectListFragment.FragmentListener, ProjectListDownloader.OnProjectListReceivedListener,
                   ProjectDirectoryFragment.FragmentListener, SendDatabaseFragment.FragmentListener,
                   PrinterSetupFragment.FragmentListener {
    /**
     * True when the layout contains a right_frame view, meaning a two-pane layout; set once in
     * onCreate.
     */
    private boolean mTwoPane;
    /**
     * In two-pane mode this refers to the same ViewPager as mViewPager.
     */
    private ViewPager mLeftFrame;
    private FrameLayout mRightFrame;
    private SharedPreferences mPrefs;

    private LimitingPagerAdapter mAdapter;
    private ViewPager mViewPager;

    private Button mToolbarNavButton;
    private TextView mToolbarTitle;

    /**
     * Decides whether user name, id and token are written to preferences; the org-list and token
     * shortcuts in onDownloadProjectSelected also require it.
     */
    private boolean   mKeepSignIn;
    /**
     * Null until read from preferences and set to empty strings on sign-out;
     * onDownloadProjectSelected treats null and empty alike as having no session.
     */
    private String    mUserId = null;
    private String    mUserToken = null;
    /**
     * Organization list from the last login, reused only while mKeepSignIn holds; cleared on
     * sign-out.
     */
    private OrganizationList mOrgList = null;

    /**
     * Asset path of the last chosen help or license page; the HTML page reads it back through
     * getInfoPath.
     */
    private String mInfoPath = "";

    private CustomOnPageChangeListener mOnPageChangeListener = null;

    /**
     * Menu resource of the current page; a value of 0 or less means no menu. When mMenuIDisLocal
     * is true the page handles its own menu, so onCreateOptionsMenu inflates nothing.
     */
    private int mMenuID = -1;
    private boolean mMenuIDisLocal = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Common(this);

        setContentView(R.layout.activity_main);
        FragmentManager manager = getSupportFragmentManager();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar toolbarBar = getSupportActionBar();
        // The custom title and back button below depend on the action bar, so its absence is
        // fatal.
        if (toolbarBar == null) {
            throw new RuntimeException("Unable to create application toolbar.");
        }
        else {
            toolbarBar.setDisplayShowCustomEnabled (true);
            toolbarBar.setDisplayShowTitleEnabled (false);
            toolbarBar.setCustomView (R.layout.appbar_addin);

            mToolbarTitle = findViewById (R.id.substitute_title);
            // The first title matches the first page, OPERATIONS; later titles come from the page
            // listener.
            mToolbarTitle.setText (getResources().getText (Fragments.OPERATIONS.fullTitleID()));

            mToolbarNavButton = findViewById (R.id.navigation_button);
            // Hidden on the first page because there is nothing to go back to; the page listener
            // shows it on later pages.
            mToolbarNavButton.setVisibility (View.GONE);
            mToolbarNavButton.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    // The toolbar button behaves like Back: it steps to the previous page, or
                    // leaves the default handling to the system on page 0.
                    onBackPressed();
                }
            });
        }

        mTwoPane = null != findViewById (R.id.right_frame);

        mAdapter = new LimitingPagerAdapter (manager);
        mViewPager = findViewById (R.id.pager);
        mViewPager.setAdapter (mAdapter);

        // The pager starts with the operations page alone at position 0. mMenuID is primed here
        // because the page listener is not registered until onResume.
        mAdapter.init (Fragments.OPERATIONS, null, null);
        mViewPager.setCurrentItem (0);
        mMenuID = Fragments.OPERATIONS.menuID();

        // In two-pane mode the pager is the left pane, so the page-change listener serves both
        // modes.
        if (mTwoPane) {
            mLeftFrame = mViewPager;
            mRightFrame = findViewById (R.id.right_frame);

            // The fragment manager restores fragments after recreation, so the splash page is
            // added only when the right frame is empty, which avoids a duplicate.
            if (manager.findFragmentById (R.id.right_frame) == null) {
                Fragment info = new SplashFragment();
                manager.beginTransaction().add (R.id.right_frame, info).commit();
            }
        }
        mOnPageChangeListener = new CustomOnPageChangeListener();

        // A missing keep-sign-in key marks a first run, so every default is written before the
        // values are read back below.
        mPrefs = getPreferences (MODE_PRIVATE);
        if (!mPrefs.contains (LoginFragment.ARG_KEEP_SIGN_IN))
            initPersistentStorage();

        mKeepSignIn = mPrefs.getBoolean (LoginFragment.ARG_KEEP_SIGN_IN, false);
        mUserId = mPrefs.getString (LoginFragment.ARG_USER_ID, null);
        mUserToken = mPrefs.getString (LoginFragment.ARG_USER_TOKEN, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is active only while the activity is resumed; onPause removes the same
        // instance, so it is never registered twice.
        if (mViewPager != null && mOnPageChangeListener != null)
            mViewPager.addOnPageChangeListener (mOnPageChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mViewPager != null && mOnPageChangeListener != null)
            mViewPager.removeOnPageChangeListener (mOnPageChangeListener);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Returning false shows no menu, either because the page has none (mMenuID <= 0) or
        // because it manages its own.
        if (mMenuID > 0 && !mMenuIDisLocal) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate (mMenuID, menu);
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_info: {
                add (Fragments.INFORMATION, null);
                return true;
            }
            case R.id.action_sign_out: {
                // Sign-out clears the id and token in memory and in preferences but keeps the user
                // name and the keep-sign-in flag. It drops the cached org list, so the next
                // download goes through login, then calls trim on the adapter with position 0.
                mUserToken = mUserId = "";
                editLoginAuthPrefs (mPrefs.edit(), mUserId, mUserToken).apply();
                mOrgList = null;

                mAdapter.trim (0);

                return true;
            }
            default: {
                return super.onOptionsItemSelected (item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From page 0, or with no pager, the system default runs; otherwise the pager scrolls one
        // page back and the page listener updates the toolbar.
        int current = mViewPager == null ? 0 : mViewPager.getCurrentItem();

        if (current < 1)
            super.onBackPressed();
        else
            mViewPager.setCurrentItem (current - 1, true);
    }


    /**
     * First-run defaults: the first PrinterModels value and its first port, the example user name,
     * empty id and token, keep-sign-in off, and each project-list option from its default string
     * resource or integer.
     */
    private void initPersistentStorage() {
        PrinterModels model = PrinterModels.values()[0];
        String port = model.ports()[0];
        String defaultUsername = getResources().getString (R.string.example_username);

        SharedPreferences.Editor editor = mPrefs.edit()
            .putString (LoginFragment.ARG_USER_NAME, defaultUsername)
            .putString (LoginFragment.ARG_USER_ID, "")
            .putString (LoginFragment.ARG_USER_TOKEN, "")
            .putBoolean (LoginFragment.ARG_KEEP_SIGN_IN, false)
            .putString (Common.PRINTER_INFO_TYPES.PRINTER_MODEL.name(), model.modelName())
            .putString (Common.PRINTER_INFO_TYPES.PRINTER_PORT.name(), port);

        for (String strArg: ProjectOptionsFragment.PROJLIST_STR_ARGS) {
            int id = ProjectOptionsFragment.getDefault_StringResID (strArg);
            editor = editor.putString (strArg, getString (id, ""));
        }

        for (String intArg: ProjectOptionsFragment.PROJLIST_INT_ARGS)
            editor = editor.putInt (intArg, ProjectOptionsFragment.getDefault_Int (intArg));

        editor.apply();
    }

    /**
     * Builds the login page arguments from stored preferences, using empty strings for missing
     * string keys and false for keep-sign-in.
     */
    private Bundle getLoginFragmentArgs() {
        Bundle args = new Bundle (LoginFragment.STRING_ARGS.length);
        for (String prefName: LoginFragment.STRING_ARGS)
            args.putString (prefName, mPrefs.getString (prefName, ""));
        args.putBoolean (LoginFragment.ARG_KEEP_SIGN_IN, mPrefs.getBoolean (LoginFragment.ARG_KEEP_SIGN_IN, false));

        return args;
    }

    /**
     * Each option falls back to its default when it is absent from preferences, so the options
     * page receives a value for every listed key.
     */
    private Bundle getProjectOptionsArgs() {
        Bundle args = new Bundle (ProjectOptionsFragment.PROJLIST_STR_ARGS.length +
                                  ProjectOptionsFragment.PROJLIST_INT_ARGS.length);

        for (String prefName: ProjectOptionsFragment.PROJLIST_STR_ARGS) {
            String defValue = getString (ProjectOptionsFragment.getDefault_StringResID (prefName), "");
            args.putString (prefName, mPrefs.getString (prefName, defValue));
        }

        for (String prefName: ProjectOptionsFragment.PROJLIST_INT_ARGS) {
            int defValue = ProjectOptionsFragment.getDefault_Int (prefName);
            args.putInt (prefName, mPrefs.getInt (prefName, defValue));
        }

        return args;
    }

    /**
     * Keys without a stored value are left out of the bundle rather than set to null. The same
     * bundle feeds both the printer setup page and the send-database page.
     */
    private Bundle getPrinterSetupArgs() {
        Bundle args = new Bundle();

        for (String arg: PrinterSetupFragment.PRINTER_ARGS) {
            String value = mPrefs.getString (arg, null);
            if (value != null)
                args.putString (arg, value);
        }

        return args;
    }

    /**
     * Writes every printer key from args. A key missing from args yields null, and putString with
     * null removes that preference.
     */
    private void setPrinterSetupPrefs (Bundle args) {
        SharedPreferences.Editor editor = mPrefs.edit();

        for (String arg: PrinterSetupFragment.PRINTER_ARGS)
            editor.putString (arg, args.getString (arg));

        editor.apply();
    }

    /**
     * Adds a page of the given type and switches to it. While the listener is registered, a change
     * of position fires onPageSelected, which refreshes the toolbar. Callers use the returned
     * position with getItem to push arguments through update.
     */
    private int add (Fragments type, Bundle params) {
        int newPos = mAdapter.add (type, params);
        mViewPager.setCurrentItem (newPos);
        return newPos;
    }

    /**
     * These editor helpers only stage changes on the passed editor and return it for chaining;
     * callers must call apply. mKeepSignIn changes at once, even before apply.
     */
    private synchronized SharedPreferences.Editor editKeepSignInPref (@NonNull SharedPreferences.Editor editor, boolean val) {
        mKeepSignIn = val;
        editor.putBoolean (LoginFragment.ARG_KEEP_SIGN_IN, mKeepSignIn);
        return editor;
    }

    private synchronized SharedPreferences.Editor editLoginUIPrefs (@NonNull SharedPreferences.Editor editor, @NonNull String userName) {
        editor.putString (LoginFragment.ARG_USER_NAME, userName);
        return editor;
    }

    private synchronized SharedPreferences.Editor editLoginAuthPrefs (@NonNull SharedPreferences.Editor editor, @NonNull String userId, @NonNull String userToken) {
        editor.putString (LoginFragment.ARG_USER_ID, userId)
            .putString (LoginFragment.ARG_USER_TOKEN, userToken);
        return editor;
    }

    /**
     * This two-argument form leaves the stored id and token untouched; the four-argument form
     * below also overwrites them.
     */
    private void setLoginPrefs (boolean keepSignIn, @NonNull String userName) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editKeepSignInPref (editor, keepSignIn);
        editLoginUIPrefs (editor, userName);
        editor.apply();
    }

    private void setLoginPrefs (boolean keepSignIn, @NonNull String userName, @NonNull String userId, @NonNull String userToken) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editKeepSignInPref (editor, keepSignIn);
        editLoginUIPrefs (editor, userName);
        editLoginAuthPrefs (editor, userId, userToken);
        editor.apply();
    }

    /**
     * Acts only when no pair is cached or the new pair differs, so picking an organization with
     * the same id and token writes nothing. The pair is persisted only under keep-sign-in;
     * otherwise it lives in memory alone.
     */
    private void updateUserIdAndTokenMaybe (@NonNull String userId, @NonNull String userToken) {
        if (mUserId == null || mUserToken == null || !mUserId.equals (userId) || !mUserToken.equals (userToken)) {
            mUserId = userId;
            mUserToken = userToken;

            if (mKeepSignIn) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editLoginAuthPrefs (editor, userId, userToken).apply();
            }
        }
    }

    /**
     * Pending fragment transactions are flushed first so that earlier page changes are applied
     * before removal. The login page is removed only when keep-sign-in is on.
     */
    private boolean removeLoginFragment() {
        getSupportFragmentManager().executePendingTransactions();
        return mKeepSignIn && mAdapter.remove (Fragments.LOGIN);
    }

    /**
     * Takes the shortest path. With keep-sign-in and a cached org list it goes straight to the
     * organizations page. With keep-sign-in and a non-empty id and token it downloads projects
     * directly. Otherwise it opens the login page, which is always the case without keep-sign-in.
     */
    private void onDownloadProjectSelected() {
        boolean useExistingOrgList = mKeepSignIn && mOrgList != null;
        boolean useExistingToken = mKeepSignIn && (mUserId != null && !mUserId.equals ("")) && (mUserToken != null && !mUserToken.equals (""));

        if (useExistingOrgList)
            onLoggedIn (mOrgList);
        else
            if (useExistingToken)
                downloadProjectList (mUserId, mUserToken, ProjectOptionsFragment.getDefaultBatchOffset(), null);
            else {
                Bundle loginParams = getLoginFragmentArgs();
                add (Fragments.LOGIN, loginParams);
            }
    }

    /**
     * Resets each nonpersistent project-list option to its default and writes only keys whose
     * stored value differs. A fresh download therefore starts from default options, while refresh
     * skips this step and keeps the current ones.
     */
    private void clearNonpersistentPreferences() {
        SharedPreferences.Editor editor = mPrefs.edit();

        for (String strArg: ProjectOptionsFragment.PROJLIST_NONPERSISTENT_STR_ARGS) {
            String oldValue = mPrefs.getString (strArg, "");
            String defValue = getString (ProjectOptionsFragment.getDefault_StringResID (strArg), "");

            if (!defValue.equals (oldValue))
                editor = editor.putString (strArg, defValue);
        }

        editor.apply();
    }

    private void downloadProjectList (String userId, String userToken, int batchOffset,
                                      @Nullable ProjectListDownloader.Control control) {
        clearNonpersistentPreferences();
        downloadProjectListWithCurrentPrefs (userId, userToken, batchOffset, control);
    }

    private void downloadProjectListWithCurrentPrefs (String userId, String userToken, int batchOffset,
                                                      @Nullable ProjectListDownloader.Control control) {
        // A new downloader is built for each request, with an optional control. This activity
        // implements OnProjectListReceivedListener, and its onProjectListReceived opens the
        // projects page.
        ProjectListDownloader downloader = new ProjectListDownloader (this, this, control);
        downloader.downloadProjectList (new ProjectList (userId, userToken), batchOffset);
    }

    @Override
    public void onOperationSelection (String which) {
        Resources resources = getResources();

        // The choice arrives as display text and is matched against string resources; text that
        // matches none of them does nothing.
        if (which.equals (resources.getString (R.string.TOPVIEW_OPTION_DOWNLOADPROJECT)))
            onDownloadProjectSelected();
        else
            if (which.equals (resources.getString (R.string.TOPVIEW_OPTION_SENDDATABASE)))
                onCableIdsReceived();
            else
                if (which.equals (resources.getString (R.string.TOPVIEW_OPTION_PRINTSETUP)))
                    onPrinterSetupRequest();
    }


    /**
     * Uses the localized help file name for the current configuration when that asset exists, and
     * falls back to origFN otherwise.
     */
    private String getFileName (String dirLoc, String origFN) {
        String localizedFN = Common.getHelpFileName (getResources().getConfiguration(), origFN);
        return Common.checkAssetExist (this, dirLoc, localizedFN) ? localizedFN : origFN;
    }

    @Override
    public void onInfoSelection (String which) {
        Resources resources = getResources();

        // If which matches none of the three options, mInfoPath keeps its previous value and the
        // HTML page is still added with that path. The other-licenses page gets no localized
        // lookup.
        if (which.equals (resources.getString (R.string.HELPTOPVIEW_OPTION_SHOWHELP)))
            mInfoPath = Common.getAssetsPath (Common.DIRECTORY_HELP, getFileName (Common.DIRECTORY_HELP, "iLinkLabel.html"));
        else
            if (which.equals (resources.getString (R.string.HELPTOPVIEW_OPTION_SHOWLICENSE)))
                mInfoPath = Common.getAssetsPath (Common.DIRECTORY_LICENSE, getFileName (Common.DIRECTORY_LICENSE, "BMS_EULA.html"));
            else
                if (which.equals (resources.getString (R.string.HELPTOPVIEW_OPTION_SHOWOTHERLICENSE)))
                    mInfoPath = Common.getAssetsPath (Common.DIRECTORY_LICENSE, "OtherLicenses.html");


        Bundle args = new Bundle (1);
        args.putString (HTMLFragment.ARG_PATH, mInfoPath);

        add (Fragments.HTML, args);
    }

    @Override
    public String getInfoPath() {
        return mInfoPath;
    }


    @Override
    public void onKeepLoginChanged (boolean newValue) {
        mKeepSignIn = newValue;

        // Turning keep-sign-in off clears the stored flag, name, id and token, but only when one
        // of them is not already cleared, which avoids a redundant write. Turning it on changes
        // only memory until the next login.
        if (!mKeepSignIn && (mPrefs.getBoolean (LoginFragment.ARG_KEEP_SIGN_IN, false) ||
                             !mPrefs.getString (LoginFragment.ARG_USER_NAME,  "").equals ("") ||
                             !mPrefs.getString (LoginFragment.ARG_USER_ID, "").equals ("") ||
                             !mPrefs.getString (LoginFragment.ARG_USER_TOKEN, "").equals (""))) {
            setLoginPrefs (false, "", "", "");
        }
    }

    @Override
    public void onLoginAttempt (@NonNull String userName) {
        // Without keep-sign-in a blank user name is stored, so no name is kept; the id and token
        // are not touched.
        String userNameSetting = mKeepSignIn ? userName : "";
        setLoginPrefs (mKeepSignIn, userNameSetting);
    }

    @Override
    public void onLoginFailed (boolean keepSignIn) {
        // Clears the stored name, id and token and records the keep-sign-in flag that the login
        // page reports.
        setLoginPrefs (keepSignIn, "", "", "");
    }

    /**
     * Empty body; both public onLoggedIn overloads call it first.
     */
    private void onLoggedIn() {
    }

    @Override
    public void onLoggedIn (@NonNull String userId, @NonNull String userToken, @Nullable ProjectListDownloader.Control control) {
        onLoggedIn();

        // The id and token are always kept in memory for later refreshes and project pages, but
        // written to preferences only under keep-sign-in.
        mUserId = userId;
        mUserToken = userToken;

        if (mKeepSignIn) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editLoginAuthPrefs (editor, userId, userToken).apply();
        }

        // A fresh download resets the nonpersistent options and starts at the default batch
        // offset.
        downloadProjectList (userId, userToken,
                             ProjectOptionsFragment.getDefaultBatchOffset(), control);
    }

    @Override
    public void onLoggedIn (@Nullable OrganizationList orgList) {
        onLoggedIn();

        Bundle orgArgs = new Bundle (1);
        // The bundle is added empty and filled once add returns the position. The filled bundle is
        // then pushed with update, and the org list is cached so a later download can skip login.
        int pos = add (Fragments.ORGANIZATIONS, orgArgs);

        mOrgList = orgList;
        orgArgs.putSerializable (OrgListFragment.ARG_ORG_LIST, mOrgList);
        ((OrgListFragment) mAdapter.getItem (pos)).update (orgArgs);


        // The login page is removed only after the new page exists, which under keep-sign-in takes
        // it out of the Back path.
        removeLoginFragment();
    }

    @Override
    public void onOrganizationSelection (String userId, String userToken) {
        // Session details may change per organization, so the pair is refreshed before
        // downloading.
        updateUserIdAndTokenMaybe (userId, userToken);
        downloadProjectList (userId, userToken,
                             ProjectOptionsFragment.getDefaultBatchOffset(), null);
    }

    @Override
    public void onProjectListReceived (ProjectList projectList) {
        // Page arguments carry the cached id and token together with the received list; they are
        // pushed in through update after add.
        Bundle projArgs = new Bundle();
        projArgs.putString (ProjectListFragment.ARG_PROJECT_USER_ID, mUserId);
        projArgs.putString (ProjectListFragment.ARG_PROJECT_USER_TOKEN, mUserToken);

        int pos = add (Fragments.PROJECTS, projArgs);

        projArgs.putSerializable (ProjectListFragment.ARG_PROJECT_LIST, projectList);
        ((ProjectListFragment) mAdapter.getItem (pos)).update (projArgs);


        removeLoginFragment();
    }

    @Override
    public void onOptionsAction() {
        // Leaving the options page means stepping back one page.
        onBackPressed();
    }

    @Override
    public void onRefreshRequest() {
        onRefreshRequest (ProjectOptionsFragment.getDefaultBatchOffset());
    }

    @Override
    public void onRefreshRequest (int batchOffset) {
        // Refresh skips clearNonpersistentPreferences, so options set on the options page stay in
        // effect.
        downloadProjectListWithCurrentPrefs (mUserId, mUserToken, batchOffset, null);
    }

    @Override
    public void onProjListOptsRequest() {
        // The options page is filled from stored preferences with defaults, both at add and
        // through update.
        Bundle projOptsArgs = getProjectOptionsArgs();
        int pos = add (Fragments.PROJLISTOPTS, projOptsArgs);
        ((ProjectOptionsFragment) mAdapter.getItem (pos)).update (projOptsArgs);
    }

    @Override
    public void onCableIdsReceived() {
        // Reached from the send-database operation; opens the project directory page with no
        // arguments.
        add (Fragments.PROJECTDIR, null);
    }

    @Override
    public void onProjectDirectorySelection (String projectName) {
        // Send-database arguments are the stored printer settings plus the chosen directory name.
        Bundle sendDBArgs = getPrinterSetupArgs();
        sendDBArgs.putString (SendDatabaseFragment.ARG_PROJECT_DIRECTORY_NAME, projectName);
        int pos = add (Fragments.DATABASES, sendDBArgs);
        ((SendDatabaseFragment) mAdapter.getItem (pos)).update (sendDBArgs);
    }

    @Override
    public void onPreviewRequest (String parent, String subproject, String dbfName) {
        Bundle previewArgs = new Bundle (0);

        // The title is set after add because switching pages fires onPageSelected, which would
        // overwrite it with the page type's title. The page is added with an empty bundle, and the
        // real arguments go in through update.
        int pos = add (Fragments.PREVIEW, previewArgs);
        mToolbarTitle.setText (subproject);

        previewArgs = new Bundle (1);
        previewArgs.putString (PreviewFragment.ARG_PROJECT_NAME, parent);
        previewArgs.putString (PreviewFragment.ARG_SUBPROJECT_NAME, subproject);
        previewArgs.putString (PreviewFragment.ARG_DATABASE_NAME, dbfName);

        ((PreviewFragment) mAdapter.getItem (pos)).update (previewArgs);
    }

    @Override
    public void onPrinterSetupRequest() {
        Bundle printerSetupArgs = getPrinterSetupArgs();
        int pos = add (Fragments.PRINTERSETUP, printerSetupArgs);
        ((PrinterSetupFragment) mAdapter.getItem (pos)).update (printerSetupArgs);
    }

    @Override
    public void onPrinterSettingsChanged (Bundle args) {
        setPrinterSetupPrefs (args);

        // An open send-database page is refreshed with the new settings so it does not keep old
        // printer values; null means no such page exists.
        SendDatabaseFragment fragment = (SendDatabaseFragment) mAdapter.getFragment (Fragments.DATABASES);
        if (fragment != null)
            fragment.update (getPrinterSetupArgs());
    }

    /**
     * Keeps the toolbar, menu and keyboard in step with the current pager page.
     */
    private class CustomOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected (int position) {
            // The adapter is trimmed at the selected position before the type lookups below.
            mAdapter.trim (position);

            Fragments thisFragmentType = mAdapter.getItemType (position);
            int menuID = thisFragmentType.menuID();
            // The menu is rebuilt only when its resource changes; invalidateOptionsMenu leads to
            // onCreateOptionsMenu reading mMenuID and mMenuIDisLocal.
            if (menuID != mMenuID) {
                mMenuID = menuID;
                mMenuIDisLocal = thisFragmentType.hasLocalMenu();
                invalidateOptionsMenu();
            }

            mToolbarTitle.setText (getResources().getString (thisFragmentType.fullTitleID()));
            // Long titles shrink: more than 31 characters gives size 12 and more than 24 gives 15,
            // so a 28-character title gets 15. Shorter titles keep their current size.
            if (mToolbarTitle.length() > 31) {
                mToolbarTitle.setTextSize (12F);
            }
            else
                if (mToolbarTitle.length() > 24) {
                    mToolbarTitle.setTextSize (15F);
                }

            if (position == 0)
                mToolbarNavButton.setVisibility (View.GONE);
            else {
                // The button names the page that Back returns to, using that type's short title;
                // the thresholds here are 31 and 20 characters.
                Fragments rtnFragmentType = mAdapter.getItemType (position - 1);
                mToolbarNavButton.setText (getResources().getString (rtnFragmentType.shortTitleID()));
                if (mToolbarNavButton.length() > 31)
                    mToolbarNavButton.setTextSize (12F);
                else
                    if (mToolbarNavButton.length() > 20)
                        mToolbarNavButton.setTextSize (15F);

                mToolbarNavButton.setVisibility (View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged (int state) {
            // Acts once scrolling settles: the login page shows its keyboard, and any other page
            // hides the keyboard from the pager's window.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                Fragment item = mAdapter.getItem (mViewPager.getCurrentItem());
                if (item != null && Fragments.LOGIN.isType (item)) {
                    ((LoginFragment) item).showKeyboard();
                }
                else {
                    InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow (mViewPager.getWindowToken(), 0);
                }
            }
        }
    }


    public static boolean TESTMODE;
}
