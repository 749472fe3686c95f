/*
 * Shows a list of three information choices and passes the text of the tapped row to the host
 * activity through FragmentListener. The listener is captured in onAttach and cleared in onDetach,
 * so clicks reach a host only while the fragment is attached. The adapter is built in
 * onActivityCreated from string resources.
 */
package com.obvovan.ptouch.labellink.help;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.obvovan.ptouch.labellink.R;

/**
 * Lists the information pages: help, licence and other licences. The tapped entry's text is
 * forwarded to the host activity, which opens the matching page.
 */
public class InfoFragment extends ListFragment {
    /**
     * Set in onAttach and set to null in onDetach; onListItemClick relies on it being set, which
     * holds while the fragment is attached.
     */
    private FragmentListener mListener;

    public interface FragmentListener {
        /**
         * Receives the displayed string of the chosen row, not its position, so the host must
         * compare it against the same string resources.
         */
        public void onInfoSelection(String which);
    }

    /**
     * args may be null; they become the fragment arguments, which nothing in this class reads.
     */
    public static InfoFragment newInstance(@Nullable Bundle args) {
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This order is the display order, but a choice is identified by its row text, not by its
        // index.
        String[] options = {
                getString(R.string.HELPTOPVIEW_OPTION_SHOWHELP),
                getString(R.string.HELPTOPVIEW_OPTION_SHOWLICENSE),
                getString(R.string.HELPTOPVIEW_OPTION_SHOWOTHERLICENSE)
        };
        setListAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, options));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement FragmentListener, otherwise attaching fails at once.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // The adapter holds the Strings from options, so the cast holds for every row.
        mListener.onInfoSelection((String) l.getItemAtPosition(position));
    }
}
