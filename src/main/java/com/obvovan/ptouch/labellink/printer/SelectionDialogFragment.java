/*
 * Shows a dialog with a title, a list built from an ItemListSingle through
 * TextAndCheckRecyclerViewAdapter, and OK and cancel buttons, and reports the user's choice to a
 * host listener. newInstance stores the options in the arguments bundle and onCreateView reads
 * them back to build the views. The listener comes from the hosting context or the parent fragment
 * in onAttach and is cleared in onDetach. Button clicks pass the fragment's tag to the listener so
 * one host can tell several dialogs apart. update swaps in a new list through the adapter and
 * writes it back into the arguments.
 */
package com.obvovan.ptouch.labellink.printer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.EmptyListException;
import com.obvovan.ptouch.labellink.ItemListSingle;
import com.obvovan.ptouch.labellink.R;
import com.obvovan.ptouch.labellink.RecycleViewDividerItemDecoration;
import com.obvovan.ptouch.labellink.TextAndCheckRecyclerViewAdapter;

/*
 * SelectionDialogFragment.java の概要
 *
 * 項目の選択を促す
 */

public class SelectionDialogFragment extends DialogFragment{

    public static SelectionDialogFragment newInstance(@NonNull String title, @Nullable ItemListSingle content,
                                                      boolean selectable, boolean showCancelButton, boolean cancelback, boolean one_line){
        SelectionDialogFragment fragment = new SelectionDialogFragment();
        // The 4 is only an initial capacity; up to six keys can be put.
        Bundle args = new Bundle(4);
        args.putString(ARG_TITLE, title);
        if(content != null)
            args.putSerializable(ARG_CONTENT, content);
        // Only flags that differ from their defaults are stored. The getBoolean defaults in
        // onCreateView (selectable true, cancel button false, cancel back true, one line true)
        // fill in the rest, so the two places must stay in step.
        if(!selectable)
            args.putBoolean(ARG_SELECTABLE, selectable);
        if(showCancelButton)
            args.putBoolean(ARG_CANCELBUTTON, showCancelButton);
        if(!cancelback)
            args.putBoolean(ARG_CANCELBACK, cancelback);
        if(!one_line)
            args.putBoolean(ARG_ONE_LINE, one_line);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses a selectable list, no cancel button, back and outside-touch cancelling, and one line
     * per item.
     */
    public static SelectionDialogFragment newInstance(@NonNull String title, @NonNull ItemListSingle content) {
        return newInstance(title, content, true, false, true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        Dialog dialog = getDialog();

        // The dialog's own title bar is removed because the layout has its own title view;
        // getDialog is null when the fragment is not shown as a dialog.
        if(dialog != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View result = inf.inflate(R.layout.selection_dialog, parent, false);
        TextView title = result.findViewById(R.id.title);
        String titleStr = Common.UNKNOWN;
        // These defaults hold when there are no arguments; in that case the title and list are
        // never set up and mContent stays null.
        boolean bSelectable = true, bShowCancelButton = false, bCancelBack = true, one_line = true;
        if(args != null){
            titleStr = args.getString(ARG_TITLE, Common.UNKNOWN);
            mContent = (ItemListSingle) args.getSerializable(ARG_CONTENT);
            bSelectable = args.getBoolean(ARG_SELECTABLE, true);
            bShowCancelButton = args.getBoolean(ARG_CANCELBUTTON, false);
            bCancelBack = args.getBoolean(ARG_CANCELBACK, true);
            one_line = args.getBoolean(ARG_ONE_LINE, true);

            if (title != null)
                title.setText(titleStr);
            RecyclerView list = result.findViewById(R.id.recycler_view);
            Context context = this.getContext();

            if (list != null) {
                list.setHasFixedSize(bSelectable);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                list.setLayoutManager(layoutManager);

                list.addItemDecoration(new RecycleViewDividerItemDecoration(context));

                // mContent may be null here when newInstance was given no content.
                mRVAdapter = new TextAndCheckRecyclerViewAdapter(mContent, bSelectable, one_line);
                list.setAdapter(mRVAdapter);
            }
        }

        View.OnClickListener listener;
        mButtonCancel = result.findViewById(R.id.cancel_button);
        if(mButtonCancel != null){
            // Without a cancel button, its background container is hidden as well and the button
            // gets no click listener.
            if(bShowCancelButton) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onSelectionCanceled(getTag());
                        // Disabling the button after the first report stops repeated taps from
                        // cancelling twice; setCancelButtonEnabled can enable it again.
                        v.setEnabled(false);
                    }
                };
                mButtonCancel.setOnClickListener(listener);
            } else {
                View background = result.findViewById(R.id.cancel_button_background);
                if(background != null) background.setVisibility(View.GONE);
            }
        }

        mButtonOK = result.findViewById(R.id.ok_button);
        if(mButtonOK != null){
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mContent is read at click time, so a list replaced through update is the one
                    // reported. A dialog without a list reports no position.
                    mListener.onItemSelected(getTag(), (mContent != null) ? mContent.getSelectedPosition() : RecyclerView.NO_POSITION);
                }
            };
            mButtonOK.setOnClickListener(listener);
            // The OK button starts enabled only when back cancelling is allowed; otherwise the
            // host must call setOkButtonEnabled(true) before the user can confirm.
            mButtonOK.setEnabled(bCancelBack);
        }
        // The one flag controls both the back key and touches outside the dialog.
        setCancelable(bCancelBack);
        getDialog().setCanceledOnTouchOutside(bCancelBack);
        return result;
    }

    /**
     * Only a bundle holding ARG_CONTENT changes anything. If the adapter rejects the new list as
     * empty, the method returns and the old list and arguments stay in place. If the view has not
     * been created yet, the list is stored without that check.
     */
    public synchronized void update(Bundle bundle){
        if(bundle == null)
            return;
        if(bundle.containsKey(ARG_CONTENT)) {
            ItemListSingle content = (ItemListSingle) bundle.getSerializable(ARG_CONTENT);
            if(mRVAdapter != null){
                try{
                    mRVAdapter.updateData(content);
                }catch (EmptyListException ex){
                    // 空リストの場合は何もしない
                    return;
                }
            }
            mContent = content;
            Bundle args = getArguments();
            if(args == null)
                args = new Bundle(1);
            // Storing the list in the arguments lets a recreated view show it instead of the list
            // first passed to newInstance.
            args.putSerializable(ARG_CONTENT, mContent);
        }
    }

    /**
     * Returns the state the button had before the call, or false when the button is missing
     * because the view is not built yet or the layout lacks it; setEnabled is called only when the
     * state actually changes.
     */
    private boolean setEnabled(Button b, boolean enabled){
        if(b == null)
            return false;
        final boolean current = b.isEnabled();
        if(enabled != current)
            b.setEnabled(enabled);
        return current;
    }

    public boolean setCancelButtonEnabled(boolean enabled){
        return setEnabled(mButtonCancel, enabled);
    }

    public boolean setOkButtonEnabled(boolean enabled){
        return setEnabled(mButtonOK, enabled);
    }

    /**
     * onItemSelected receives the tag and the selected position, or RecyclerView.NO_POSITION when
     * there is no list; onSelectionCanceled receives only the tag.
     */
    public interface FragmentListener {
        void onItemSelected(String tag, int pos);
        void onSelectionCanceled(String tag);
    }
    private FragmentListener mListener;
    private ItemListSingle mContent;
    private TextAndCheckRecyclerViewAdapter mRVAdapter;
    private Button mButtonOK, mButtonCancel;


    private static final String ARG_TITLE = "selection_tag_dialog_title";
    /**
     * Public so callers can build the bundle they pass to update.
     */
    public static final String ARG_CONTENT = "selection_tag_dialog_content";
    private static final String ARG_SELECTABLE = "selection_tag_dialog_selectable";
    private static final String ARG_CANCELBUTTON = "selection_tag_dialog_cancel_button";
    private static final String ARG_CANCELBACK = "selection_tag_dialog_cancel_back";
    private static final String ARG_ONE_LINE = "selection_tag_dialog_one_line";

    @Override
    public void onAttach(Context context) {
        // The host activity's context takes precedence over the parent fragment. Failing both, the
        // method throws, so a host without a listener is caught when the dialog is attached and
        // not at the first click.
        super.onAttach(context);

        // context が FragmentListener であればそのまま
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            // FragmentListener でなければ, "親Fragment" が FragmentListener なら, それ
            Fragment parent = getParentFragment();
            if ((parent != null) && (parent instanceof FragmentListener))
                mListener = (FragmentListener) parent;
            else
                throw new RuntimeException(context.toString()
                        + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
