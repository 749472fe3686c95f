package com.obvovan.ptouch.labellink;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * This class provides a specialized interface for AsyncTask that allows the developer to
 * conditionally display a spinner to indicate progress.
 */
public abstract class AsyncTaskDelayedSpinner<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * With this delay, a task that finishes within 750 ms never shows its timer-driven display of
     * the spinner.
     */
    public static final long DEFAULT_START_DELAY = 750L; /* delay in milliseconds */

    /**
     * A spinner dialog box that can be added to or removed from an activity.
     */
    public static class Spinner extends ProgressDialog {
        private static final String LOGTAG = "Spinner";

        private TextView mTitleView;      // The text view that displays the title.
        /**
         * Once false, setTitle and show(String) do nothing, so a late delayed show cannot bring
         * back a dismissed spinner.
         */
        private boolean  mEnabled;

        /**
         * Creates an instance of the spinner.  An instance has to be created, started, and
         * dismissed to add or remove it from the activity.
         * @param context The calling Activity.
         * @param title The title of the spinner.  This can be null, and it can be changed while the
         *              spinner is active using {@link #setTitle}.
         * @return If successful, the new Spinner instance; otherwise, null.  (This should happen
         * only if the context is invalid.)
         */
        @Nullable
        public static Spinner createSpinner(@NonNull Context context, @Nullable String title) {
            // The only way to build a Spinner; a null context yields null instead of an exception.
            return (context != null)? new Spinner(context, title) : null;
        }

        // The private constructor should ONLY be called from createSpinner().
        private Spinner(@NonNull Context context, @Nullable String title) {
            super(context);

            // Throw the exception if the code is being called at the wrong time.
            try {
                // The dialog is shown before its content is set, so a context with no valid window
                // fails here at construction.
                this.show();
            } catch (WindowManager.BadTokenException e) {
                Log.w(LOGTAG, "BadTokenException");
                // The exception is logged and rethrown, so the caller gets no half-built spinner.
                throw e;
            }

            // Set the dialog's background and contents.
            if (getWindow() != null) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            setContentView(R.layout.spinner);
            // With cancelling and outside touches disabled, only dismissSpinner can remove it.
            setCancelable(false);
            setCanceledOnTouchOutside(false);

            // Get the title-view and set its initial value.
            mTitleView = findViewById(R.id.title);
            mEnabled = true;
            setTitle(title);
        }

        /**
         * Changes the title of the dialog to the specified text.
         * @param title The title text to use for the dialog.  If this is null, the title is
         *              cleared.
         */
        synchronized public void setTitle(@Nullable String title) {
            if (mEnabled) {
                mTitleView.setText((title != null)? title : "");
            }
        }

        /**
         * Changes the title of the spinner before making it visible.  The caller is given
         * an opportunity to update the title and "re-show" the dialog at some arbitrary time.
         * @param title The title text to use for the dialog.  If this is null, the title is
         *              cleared.
         */
        synchronized public void show(@Nullable String title) {
            if (mEnabled) {
                setTitle(title);
                show();
            }
        }

        /**
         * Disables the dialog because it will be dismissed.  This method is called in lieu
         * of "removing" the reference to the dialog because this allows the caller to avoid
         * having to use a lock to protect the reference.
         */
        synchronized public void disable() {
            mEnabled = false;
        }
    }

    private Spinner mSpinner;
    private final CountDownTimer mTimer;

    /**
     * Constructs the initial state of the AsyncTask. This version of the constructor starts a
     * timer that will display the spinner if the process takes longer that a fixed amount of
     * time, expressed as {@link #DEFAULT_START_DELAY} (750ms).
     * @param context The context.  This will be used to display a progress dialog box until
     * {@code onPostExecute} is called.
     */
    protected AsyncTaskDelayedSpinner(Context context) {
        this(context, DEFAULT_START_DELAY);
    }

    /**
     * Constructs the initial state of the AsyncTask. This version of the constructor starts a
     * timer that will display the spinner if the process takes longer that the specified time.
     * @param context The context.  This will be used to display a progress dialog box until
     * {@code onPostExecute} is called.
     * @param timeout Sets the timeout in milliseconds.  If the process takes longer than this
     *                time, the spinner will be displayed.  If the timeout is set to zero, the
     *                spinner will be displayed right away.
     */
    protected AsyncTaskDelayedSpinner(Context context, long timeout) {
        // A new Spinner is already shown by its constructor; the timer below only calls show again
        // when it finishes.
        mSpinner = Spinner.createSpinner(context, "");
        // Zero or negative timeouts create no timer, so onPostExecute must tolerate mTimer being
        // null.
        if (timeout <= 0) {
            mTimer = null;
            mSpinner.show();
        } else {
            mTimer = createCountDownTimer(timeout);
            mTimer.start();
        }
    }

    /**
     * Updates the title of the dialog.
     * @param title The text to set as the title.
     */
    public void setTitle(String title) {
        // After onPostExecute, mSpinner is null, so this must not be called once the task has
        // finished.
        mSpinner.setTitle(title);
    }

    /**
     * Updates the title of the dialog.  This method can only be called from the UI thread.
     * @param progress The text to set as the title.  This parameter cannot be null.  An empty
     *                 string should be used to clear the title.
     */
    @Override
    @SafeVarargs
    protected final void onProgressUpdate(Progress... progress) {
        // Requires Progress to be String and at least one value; otherwise the cast or the index
        // throws.
        mSpinner.setTitle((String) progress[0]);
    }

    /**
     * Invoked on the UI thread after the background computation finishes. The result of the
     * background computation is passed to this step as a parameter. If a spinner was previously
     * created and displayed, the spinner is dismissed and removed from the caller's context.
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object)
     */
    @Override
    protected void onPostExecute(Result result) {
        if (mTimer != null) {
            mTimer.cancel();
        }
        // dismissSpinner always returns null, so the task drops its spinner reference here.
        mSpinner = dismissSpinner(mSpinner);
    }

    /**
     * Creates a timer that displays the spinner once it finishes.
     * @param millis The timeout in milliseconds.
     * @return The timer object.
     */
    private CountDownTimer createCountDownTimer(long millis) {
        // An interval twice the duration means no tick falls before the finish; for 750 ms the
        // interval is 1500 ms.
        return new CountDownTimer(millis, millis*2) {
            @Override
            public void onFinish() {
                // If we get this far, we need to display the spinner.
                mSpinner.show();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // We don't care how much time has elapsed.
            }
        };
    }

    /**
     * Displays a spinner dialog box in the calling activity at some future time.  The caller sets
     * the "start delay" from the current execution context.  This is useful for code that does
     * not support the {@link AsyncTaskDelayedSpinner} framework.
     *
     * <i>This method MUST be called from the UI thread!</i>
     * @param context The context in which the spinner should be attached.
     * @param spinner A previously created spinner to display after the delay.  If this value
     *                is not-null, the spinner will be made visible.
     * @param title The title of the spinner.  This can be null, but if it is not null, the
     *              spinner title is updated.
     * @param delayMillis The number of milliseconds from the current execution context to delay
     *                    displaying the spinner.  This value can be zero (implying no delay),
     *                    but it cannot be negative.  (A negative value is interpreted as zero.)
     * @return When {@code spinner} is null, this method creates a new spinner dialog box, shows
     * it, and returns a reference to the new dialog.  However, if {@code spinner} is non-null,
     * spinner is shown and spinner is returned to the caller.  (In either case, if {@code title}
     * is non-null, the dialog box title is updated before the spinner is show to the user.
     */
    @Nullable
    public static Spinner showSpinner(@Nullable Context context, @Nullable Spinner spinner,
                                      @Nullable String title, long delayMillis) {
        // If no spinner was provided, create one.
        if (spinner == null) {
            spinner = (context != null)? Spinner.createSpinner(context, title) : null;
        }

        // If a spinner is available, conditionally show it once the start-delay has elapsed.
        if (spinner != null) {
            final Spinner finalSpinner = spinner;
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs after the delay; if the spinner was disabled meanwhile, this call does
                    // nothing.
                    finalSpinner.show((title != null) ? title : finalSpinner.mTitleView.getText().toString());
                }
            }, delayMillis);
        }

        return spinner;
    }

    /**
     * Dismisses a spinner dialog box that's associated with the specified activity.  This works
     * whether the dialog was created by this class or anywhere else.
     *
     * <i>This method MUST be called from the UI thread!</i>
     * @param spinner The dialog box to dismiss.
     * @return It's often useful for the caller to have this method automatically set the "spinner"
     * to null.  Therefore, this method sets spinner to null and returns the result.
     */
    @Nullable
    public static Spinner dismissSpinner(@Nullable Spinner spinner) {
        if (spinner != null) {
            // Disabled before dismissal so any pending delayed show has no effect.
            spinner.disable();
            spinner.dismiss();
        }
        return null;
    }
}
