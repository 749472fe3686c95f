/*
 * Shows a username and password login form, checks the input, sends an HTTP authentication request
 * and reports each outcome to the host activity through FragmentListener. onAttach binds the
 * listener. onCreateView and onActivityCreated capture the views, wire the sign-in button, the
 * password editor action and the keep-signed-in checkbox, then pre-fill from the arguments.
 * handleLogin validates the fields and stores the request in mAuthTask, which also marks an
 * attempt in flight. The failure and organization-list callbacks clear it and restore the form;
 * the user-ID success path instead hands mControl to the listener, which ends the attempt through
 * releaseTask. A contacts loader can fill the username dropdown with email addresses once the
 * READ_CONTACTS permission check passes.
 */
package com.obvovan.ptouch.labellink.remote;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obvovan.ptouch.labellink.AlertDialogFragment;
import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.MainActivity;
import com.obvovan.ptouch.labellink.OrganizationList;
import com.obvovan.ptouch.labellink.PermissionRequest;
import com.obvovan.ptouch.labellink.R;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument keys: initViews reads ARG_USER_NAME to pre-fill the username field and
     * ARG_KEEP_SIGN_IN to set the checkbox.
     */
    public static final String ARG_KEEP_SIGN_IN = "keepSignIn";
    public static final String ARG_USER_ID = "userID";
    public static final String ARG_USER_NAME = "userName";
    public static final String ARG_USER_TOKEN = "userToken";
    public static final String[] STRING_ARGS =
            new String[] { ARG_USER_NAME, ARG_USER_ID, ARG_USER_TOKEN };

    /**
     * Non-null only between onAttach and onDetach.
     */
    private FragmentListener mListener;
    private InputMethodManager mIMM;
    /**
     * Request in flight. While it is non-null, handleLogin ignores new attempts; it is cleared by
     * realOnError, by the organization-list success callback or by mControl.releaseTask.
     */
    private HttpRequest mAuthTask;
    // UI references.
    private AutoCompleteTextView mUsernameView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    private CheckBox mKeepCheckbox;
    /**
     * Reports every change of the checkbox, including the one initViews makes with setChecked,
     * because this listener is attached first.
     */
    private CompoundButton.OnCheckedChangeListener mCheckboxChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mListener.onKeepLoginChanged(isChecked);
                }
            };

    /**
     * After an error dialog closes, the keyboard reopens on the field that showKeyboard picks,
     * which is usually the field holding the error.
     */
    private AlertDialogFragment.EventListener mDialogCloseListener
            = new AlertDialogFragment.EventListener() {
                public void onDialogClosed(DialogInterface dialog) {
                    showKeyboard();
                }
            };


    /**
     * Column indexes such as ADDRESS are positions in PROJECTION; onLoadFinished reads the email
     * address at index 0.
     */
    private interface ProfileQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

        int ADDRESS = 0;
    }

    /**
     * The arguments may carry the ARG_ keys above; a null bundle leaves the form empty.
     */
    public static LoginFragment newInstance(Bundle args) {
        LoginFragment f = new LoginFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_fragment, container, false);
        getViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // The form may live in the activity's view group rather than in the view inflated here. If
        // the form found there differs from the captured one, all references are refreshed so the
        // listeners below attach to the views actually on screen.
        View vg = activity.findViewById(R.id.login_view_group);
        View loginFormView = vg.findViewById(R.id.login_form);
        if (mLoginFormView == null || loginFormView != mLoginFormView) {
            // Re-fetch the view references from the activity's view group.
            getViews(vg);
        }

        // Set up the buttons
        final Button signInButton = activity.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLogin();
            }
        });
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Enter, IME_NULL or Done on the password field acts like tapping sign in.
                // Returning true consumes the action; any other action falls through to default
                // handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE ) {
                    signInButton.performClick();
                    return true;
                }
                return false;
            }
        });
        // Attached before initViews so that a checked state taken from the arguments is reported
        // to the listener.
        mKeepCheckbox.setOnCheckedChangeListener(mCheckboxChangeListener);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is offered again each time the fragment resumes.
        showKeyboard();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * A null view leaves the existing references unchanged.
     */
    private void getViews(@Nullable View v) {
        if (v == null) {
            return;
        }

        mLoginFormView = v.findViewById(R.id.login_form);
        mProgressView = v.findViewById(R.id.login_progress);
        mUsernameView = v.findViewById(R.id.username);
        mPasswordView = v.findViewById(R.id.password);
        mKeepCheckbox = v.findViewById(R.id.keep_checkbox);
    }

    private void initViews() {
        Bundle args = getArguments();
        if (args != null) {
            Common.setViewTextFromArgs(mUsernameView, args, ARG_USER_NAME, null);
            // This only ever turns the box on: a box that is already checked stays checked, and an
            // unchecked box takes the argument value, which defaults to false.
            if (!mKeepCheckbox.isChecked()) {
                mKeepCheckbox.setChecked(args.getBoolean(ARG_KEEP_SIGN_IN, false));
            }
        }
    }

    /**
     * Picks the target field by priority: username with an error, password with an error, empty
     * username, empty password, otherwise username. For example, with username "a" and an empty
     * password and no errors, the password field gets the keyboard. The keyboard is shown only if
     * the field has focus or gains it.
     */
    public void showKeyboard() {
        View keyboardView = null;
        if (mUsernameView != null && mUsernameView.getError() != null) {
            keyboardView = mUsernameView;
        } else if (mPasswordView != null && mPasswordView.getError() != null) {
            keyboardView = mPasswordView;
        } else if (mUsernameView != null && mUsernameView.getText().length() == 0) {
            keyboardView = mUsernameView;
        } else if (mPasswordView != null && mPasswordView.getText().length() == 0) {
            keyboardView = mPasswordView;
        } else {
            keyboardView = mUsernameView;
        }
        if (keyboardView != null) {
            if (keyboardView.hasFocus() || keyboardView.requestFocus()) {
                // Fetches the input service from the activity here rather than using mIMM.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(keyboardView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public interface FragmentListener {
        void onKeepLoginChanged(boolean isChecked);
        void onLoginAttempt(@NonNull String username);
        void onLoggedIn(@NonNull String userId, @NonNull String userToken, @Nullable ProjectListDownloader.Control control);
        void onLoggedIn(@Nullable OrganizationList orgList);
        void onLoginFailed(boolean keep);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement FragmentListener, or attaching fails with a RuntimeException.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
            mIMM = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mIMM = null;
    }

    private void handleLogin() {
        // One attempt at a time: further taps are ignored until mAuthTask is cleared.
        if (mAuthTask != null) {
            return;
        }

        View focusView = null;
        // The keyboard is hidden from whichever field held focus; if neither did, nothing is
        // hidden.
        if (mUsernameView.hasFocus()) {
            focusView = mUsernameView;
        } else if (mPasswordView.hasFocus()) {
            focusView = mPasswordView;
        }

        if (focusView != null) {
            mIMM.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        Resources res = getResources();

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(res.getString(R.string.error_password_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that a username was entered.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(res.getString(R.string.error_username_required));
            focusView = mUsernameView;
            cancel = true;
        }

        // focusView is non-null here because every branch that sets cancel also assigns it.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            // The dialog uses the configured vertical offset; closing it reopens the keyboard
            // through mDialogCloseListener.
            FragmentManager fm = getFragmentManager();
            AlertDialogFragment dialog =
                    AlertDialogFragment.newInstance(
                            res.getString(R.string.ALERT_TITLE_ERROR),
                            res.getString(R.string.FLUKELOGINVIEW_ERROR_INVALIDLOGIN),
                            getContext().getResources().getInteger(R.integer.dialog_y_offset),
                            mDialogCloseListener);
            dialog.show(fm, "login_error_dialog");
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // The listener hears of the attempt first. mAuthTask is assigned before
            // getAuthentication is called, so any callback that clears it runs after the
            // assignment.
            mListener.onLoginAttempt(username);
            mAuthTask = new HttpRequest(getContext());
            mAuthTask.getAuthentication(mAuthCallbacks, username, password);
        }
    }

    /**
     * Cross-fades between the login form and the progress spinner; passing true shows the spinner
     * and passing false restores the form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views fade over config_shortAnimTime. The incoming view is made visible first
            // so that it fades in; the outgoing view is hidden when its animation ends. INVISIBLE
            // keeps its layout space.
            (show ? mProgressView : mLoginFormView).setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Sets the final visibility only after the fade finishes, so the form stays
                    // visible while its alpha drops to 0.
                    mLoginFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
                }
            });

            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            mLoginFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Callbacks from HttpRequest that end or advance the login attempt started in handleLogin.
     */
    private final HttpRequest.AuthenticationCallbacks mAuthCallbacks
            = new HttpRequest.AuthenticationCallbacks() {
        @Override
        public void authenticationFailureWithError(@Nullable Exception error, int statusCode) {
            // In TESTMODE the failure handling is posted 1000 ms later on the calling thread's
            // Looper instead of running at once.
            if (MainActivity.TESTMODE) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        realOnError(error, statusCode);
                    }
                }, 1000);
            } else {
                realOnError(error, statusCode);
            }
        }

        // Clears the in-flight request, restores the form, reports the failure with the checkbox
        // state, then shows a dialog whose text depends on the status code.
        public void realOnError(@Nullable Exception error, int statusCode) {
            mAuthTask = null;
            showProgress(false);
            mListener.onLoginFailed(mKeepCheckbox.isChecked());
            Resources res = getResources();
            String errMessage = error == null ? null : error.getLocalizedMessage();

            // Short text shown as the username field error.
            String errText = res.getString(R.string.login_failed);
            String title = res.getString(R.string.ALERT_TITLE_ERROR);
            String mess;

            // Known error codes map to fixed messages. NO_STATUS_CODE also swaps the username
            // error text for failed_to_send_request and embeds it in the message. Any other code,
            // such as 500, is formatted into MESS_AUTHFAILURE_ADDSTATUSCODE.
            switch (statusCode) {
                case Common.ERROR_NO_PERSONAS:
                    mess  = res.getString(R.string.MESS_AUTHFAILURE_NO_PERSONAS);
                    break;
                case Common.ERROR_BAD_USERIDORTOKEN:
                    mess  = res.getString(R.string.MESS_AUTHFAILURE_BAD_USERIDORTOKENS);
                    break;
                case Common.ERROR_NO_ORGANIZATIONS:
                    mess  = res.getString(R.string.MESS_AUTHFAILURE_NO_ORGANIZATIONS);
                    break;
                case Common.NO_STATUS_CODE:
                    // No HTTP response was received.
                    errText = res.getString(R.string.failed_to_send_request);
                    mess  = res.getString(R.string.MESS_AUTHFAILURE_ADDSTRING,
                            errText);
                    break;
                default:
                    mess = res.getString(R.string.MESS_AUTHFAILURE_ADDSTATUSCODE,
                            statusCode);
                    break;
            }

            // The exception's localized message, when present, is added on a new line below the
            // mapped text.
            if (errMessage != null) {
                mess += "\n" + errMessage;
            }
            FragmentManager fm = getFragmentManager();
            AlertDialogFragment dialog =
                    AlertDialogFragment.newInstance(title, mess, mDialogCloseListener);
            dialog.show(fm, "login_err_dialog");

            // With this error set, showKeyboard picks the username field when the dialog closes.
            mUsernameView.setError(errText);
            mUsernameView.requestFocus();
        }

        @Override
        public void authenticationSuccessWithUserID(String userId, String userToken) {
            mListener.onLoggedIn(userId, userToken, mControl);
        }

        @Override
        public void authenticationSuccessWithOrganizationList(@Nullable OrganizationList org) {
            mAuthTask = null;
            showProgress(false);
            mListener.onLoggedIn(org);
        }
    };

    /**
     * getTask ignores its user argument and returns the current in-flight request, which may be
     * null. releaseTask ends the attempt the same way the other callbacks do.
     */
    private final ProjectListDownloader.Control mControl =
            new ProjectListDownloader.Control() {
                @Override
                public HttpRequest getTask(@Nullable String user) {
                    return mAuthTask;
                }

                @Override
                public void releaseTask() {
                    mAuthTask = null;
                    showProgress(false);
                }
            };

    /**
     * Starts loader 0 only when the permission check returns true; otherwise
     * onRequestPermissionsResult calls this again after a grant.
     */
    private void populateAutoComplete() {
        if (mayRequestContacts(mUsernameView)) {
            getActivity().getLoaderManager().initLoader(0, null, this);
        }
    }

    private boolean mayRequestContacts(View v) {
        PermissionRequest p = new PermissionRequest(
                this, v, Manifest.permission.READ_CONTACTS,
                R.string.permission_rationale,
                PermissionRequest.REQUEST_READ_CONTACTS);
        return p.check();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // REQUEST_READ_CONTACTS is the request code used by mayRequestContacts.
        if (requestCode == PermissionRequest.REQUEST_READ_CONTACTS) {
            // Acts only when exactly one result came back and it is a grant.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateAutoComplete();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // TESTMODE queries every contacts data row; otherwise the query reads only the device
        // owner's profile data.
        Uri contactsUri = MainActivity.TESTMODE
                ? ContactsContract.Data.CONTENT_URI
                : Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        return new CursorLoader(getActivity(),
                // Retrieve email addresses from ContactsProvider.
                contactsUri,
                ProfileQuery.PROJECTION,
                // Show only the email addresses.
                ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                new String[]{ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE },
                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<>();
        // On an empty cursor, isAfterLast is already true, so the username field gets an adapter
        // with an empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(ProfileQuery.ADDRESS));
            cursor.moveToNext();
        }
        addEmailsToAutoComplete(emails);
    }

    /**
     * The email addresses were copied into a list, so nothing from the cursor is held and nothing
     * needs releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Replaces any earlier dropdown adapter on the username field.
     */
    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, emailAddressCollection);
        mUsernameView.setAdapter(adapter);
    }
}
