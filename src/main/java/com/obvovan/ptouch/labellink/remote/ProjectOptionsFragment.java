/*
 * Edits the query options for a remote project list: status, sort field, order, keywords and batch
 * size. update() loads values from an argument Bundle into the mSaved fields and pushes them into
 * the spinners and text inputs. saveValues() reads the widgets back and compares them with the
 * mSaved fields, and when any differ it writes all five to the activity's private preferences. The
 * host activity must implement FragmentListener: Cancel and Apply call onOptionsAction, and hiding
 * the fragment after it was shown saves pending edits and calls onRefreshRequest when something
 * changed. update() must run before any save, because saveValues() calls equals on the mSaved
 * strings.
 */
package com.obvovan.ptouch.labellink.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obvovan.ptouch.labellink.R;

public class ProjectOptionsFragment extends Fragment
{
	public static final String ARG_POL_STATUS="queryStatus";
	public static final String ARG_POL_SORTBY="querySortBy";
	public static final String ARG_POL_ORDER="queryOrder";
	public static final String ARG_POL_KEYWORDS="queryKeywords";
	public static final String ARG_POL_BATCHSIZE="queryBatchSize";

	/**
	 * Last loaded or saved values; saveValues() compares the widgets against these to decide
	 * whether anything changed.
	 */
	private String mSavedStatus;
	private String mSavedSortBy;
	private String mSavedOrder;
	private String mSavedKeywords;
	private int mSavedBatchSize;
	/**
	 * Set when the fragment becomes visible and consumed when it is hidden, so edits are saved
	 * once on hide; Cancel and Apply clear it.
	 */
	private boolean mCheckValues;
	/**
	 * Set by Apply when values changed, and delivered as onRefreshRequest the next time the
	 * fragment is hidden.
	 */
	private boolean mRefreshRequested;

	/**
	 * Keys whose values are strings, as opposed to PROJLIST_INT_ARGS; the nonpersistent list below
	 * names only the keywords key.
	 */
	public final static String[] PROJLIST_STR_ARGS = {
			ARG_POL_STATUS,
			ARG_POL_SORTBY,
			ARG_POL_ORDER,
			ARG_POL_KEYWORDS
	};
	public final static String[] PROJLIST_INT_ARGS = {
			ARG_POL_BATCHSIZE
	};
	public final static String[] PROJLIST_NONPERSISTENT_STR_ARGS = {
			ARG_POL_KEYWORDS
	};

	/**
	 * Maps an option key to the string resource holding its default; keywords and any unknown key
	 * both map to R.string.EMPTY.
	 */
	public static int getDefault_StringResID(String arg) {
		switch(arg) {
			case ARG_POL_STATUS:  return R.string.FLUKEPROJECTOPTIONS_STATUS_ALL;
			case ARG_POL_SORTBY:  return R.string.FLUKEPROJECTOPTIONS_SORTBY_LASTUPDATED;
			case ARG_POL_ORDER:   return R.string.FLUKEPROJECTOPTIONS_ORDER_ASCENDING;
			case ARG_POL_KEYWORDS: return R.string.EMPTY;
		}
		return R.string.EMPTY;
	}

	/**
	 * Only the batch size key has an integer default (25); every other key yields 0.
	 */
	public static int getDefault_Int(String arg) {
		switch(arg) {
			case ARG_POL_BATCHSIZE: return getDefaultBatchSize();
		}
		return 0;
	}

	public static int getDefaultBatchSize() { return DEFAULT_POL_BATCHSIZE; }
	public static int getDefaultBatchOffset() { return DEFAULT_PROJECT_QUERY_OFFSET; }
	private static final int DEFAULT_PROJECT_QUERY_OFFSET = 0;
	private static final int DEFAULT_POL_BATCHSIZE = 25;

	private TextView mBatchSize;
	private Spinner mStatus;
	private Spinner mSortBy;
	private Spinner mOrder;
	private TextView mKeywords;
	private SpinnerAdapter mStatusAdapter;
	private SpinnerAdapter mSortByAdapter;
	private SpinnerAdapter mOrderAdapter;

	private FragmentListener mListener;

	public ProjectOptionsFragment() {
		// Required empty public constructor
	}

	/**
	 * Only stores the Bundle; the widgets and mSaved fields are filled later by update().
	 */
	public static ProjectOptionsFragment newInstance(Bundle args) {
		ProjectOptionsFragment fragment = new ProjectOptionsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.projectoptions_fragment, container, false);

		TextView subtitleText = view.findViewById(R.id.subtitle_text);
		subtitleText.setText(getText(R.string.FLUKEPROJECTOPTIONS_LABEL_DESCRIPTION));

		Button subtitleBtn = view.findViewById(R.id.subtitle_button);
		subtitleBtn.setVisibility(View.GONE);
		subtitleBtn.setClickable(false);

		mStatus = view.findViewById(R.id.plo_status_spinner);
		mSortBy = view.findViewById(R.id.plo_stortby_spinner);
		mOrder = view.findViewById(R.id.plo_order_spinner);
		mKeywords = view.findViewById(R.id.plo_keyword_input);
		mBatchSize = view.findViewById(R.id.plo_batchsize_input);

		// Adapters are captured once here so setSelectionByValue can search their items; a missing
		// spinner leaves its adapter null and selection calls then skip it.
		mStatusAdapter = (mStatus != null) ? mStatus.getAdapter() : null;
		mSortByAdapter = (mSortBy != null) ? mSortBy.getAdapter() : null;
		mOrderAdapter  = (mOrder  != null) ? mOrder.getAdapter() : null;

		Button cancelBtn = view.findViewById(R.id.plo_cancel_button);
		if(cancelBtn != null) {
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clearing both flags makes the following hide neither save nor refresh, so
					// the edits are dropped.
					mCheckValues = false;
					mRefreshRequested = false;
					mListener.onOptionsAction();
				}
			});
		}

		Button defaultsBtn = view.findViewById(R.id.plo_defaults_button);
		if(defaultsBtn != null) {
			defaultsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ProjectOptionsFragment.this.setDefaults();
				}
			});
		}

		Button applyBtn = view.findViewById(R.id.plo_apply_button);
		if(applyBtn != null) {
			applyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Saves immediately and clears mCheckValues so the hide does not save a second
					// time; the refresh itself waits for the hide.
					mRefreshRequested = ProjectOptionsFragment.this.saveValues();
					mCheckValues = false;
					mListener.onOptionsAction();
				}
			});
		}
		return view;
	}

	/**
	 * Becoming visible arms mCheckValues; being hidden first saves, if armed, and then fires any
	 * pending refresh, so an edit made before leaving triggers a refresh in the same call.
	 * Example: the user changes the order and swipes away, saveValues() returns true and
	 * onRefreshRequest is called.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			mCheckValues = true;
		} else {
			if (mCheckValues) {
				mCheckValues = false;
				mRefreshRequested = saveValues();
			}
			if (mRefreshRequested) {
				mRefreshRequested = false;
				mListener.onRefreshRequest();
			}
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The listener is required; attaching to a context that does not implement it throws.
		if(context instanceof FragmentListener) {
			mListener = (FragmentListener)context;
		} else {
			throw new RuntimeException(context.toString() + " must implement FragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface FragmentListener {
		void onRefreshRequest();
		void onOptionsAction();
	}

	/**
	 * A null Bundle is ignored. Keys absent from the Bundle take their defaults, for example a
	 * missing batch size becomes 25; restoreSavedValues() then shows the result in the widgets.
	 */
	public void update(Bundle args) {

		if (args == null) return;
		setArguments(args);

		mSavedStatus   = getArgOrDefault(ARG_POL_STATUS);
		mSavedSortBy   = getArgOrDefault(ARG_POL_SORTBY);
		mSavedOrder    = getArgOrDefault(ARG_POL_ORDER);
		mSavedKeywords = getArgOrDefault(ARG_POL_KEYWORDS);
		mSavedBatchSize = args.getInt(ARG_POL_BATCHSIZE, getDefaultBatchSize());
		restoreSavedValues();
	}


	private String getDefault_String(String arg) {
		return getString(getDefault_StringResID(arg), "");
	}

	/**
	 * Reads from getArguments(), which update() has just replaced with its Bundle.
	 */
	private String getArgOrDefault(String arg) {
		return getArguments().getString(arg, getDefault_String(arg));
	}

	private String getSelectedOrDefault(Spinner spn, String arg) {
		// The selected item is cast to String, so the spinner adapters must hold strings; without
		// a spinner the default is used.
		return (spn != null) ? (String)spn.getSelectedItem() : getDefault_String(arg);
	}

	/**
	 * Falls back to the default when the text does not parse, so "abc" or an empty field gives 25
	 * for the batch size; negative numbers parse and are kept.
	 */
	private int getValueOrDefault(TextView view, String arg) {
		int result = getDefault_Int(arg);
		if(view != null) {
			try {
				result = Integer.parseInt(view.getText().toString());
			} catch(NumberFormatException e) {
				result = getDefault_Int(arg);
			}
		}
		return result;
	}

	/**
	 * Linear search with equals; the first matching item is selected, and no match leaves the
	 * current selection as it was.
	 */
	private void setSelectionByValue(Spinner ctrl, SpinnerAdapter ctrlAdpt, String selection) {
		if((ctrl == null) || (ctrlAdpt == null) || (selection == null))
			return;
		final int count = ctrlAdpt.getCount();
		for(int i=0; i<count; i++) {
			if (ctrlAdpt.getItem(i).equals(selection)) {
				ctrl.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Checks all five options even after the first change so every mSaved field is updated, then
	 * writes preferences once; returns whether anything differed.
	 */
	private boolean saveValues() {

		boolean changed = false;
		String txt = getSelectedOrDefault(mStatus, ARG_POL_STATUS);
		if(!mSavedStatus.equals(txt)) {
			mSavedStatus = txt;
			changed = true;
		}

		txt = getSelectedOrDefault(mSortBy, ARG_POL_SORTBY);
		if(!mSavedSortBy.equals(txt)) {
			mSavedSortBy = txt;
			changed = true;
		}

		txt = getSelectedOrDefault(mOrder, ARG_POL_ORDER);
		if(!mSavedOrder.equals(txt)) {
			mSavedOrder = txt;
			changed = true;
		}

		txt = (mKeywords != null) ? mKeywords.getText().toString() : getDefault_String(ARG_POL_KEYWORDS);
		if(!mSavedKeywords.equals(txt)) {
			mSavedKeywords = txt;
			changed = true;
		}

		int num = getValueOrDefault(mBatchSize, ARG_POL_BATCHSIZE);
		if(mSavedBatchSize != num) {
			mSavedBatchSize = num;
			changed = true;
		}

		if(changed) writeSavedToPrefs();

		return changed;
	}

	private void restoreSavedValues()
	{
		setSelectionByValue(mStatus, mStatusAdapter, mSavedStatus);
		setSelectionByValue(mSortBy, mSortByAdapter, mSavedSortBy);
		setSelectionByValue(mOrder,  mOrderAdapter,  mSavedOrder);
		if(mBatchSize != null)
			mBatchSize.setText(String.valueOf(mSavedBatchSize));
		if(mKeywords != null)
			mKeywords.setText(mSavedKeywords);
	}

	/**
	 * Resets only the widgets; the mSaved fields and preferences change later, when Apply or a
	 * hide runs saveValues().
	 */
	private void setDefaults() {
		setSelectionByValue(mStatus, mStatusAdapter, getDefault_String(ARG_POL_STATUS));
		setSelectionByValue(mSortBy, mSortByAdapter, getDefault_String(ARG_POL_SORTBY));
		setSelectionByValue(mOrder,  mOrderAdapter,  getDefault_String(ARG_POL_ORDER));
		if(mKeywords != null)
			mKeywords.setText(getDefault_String(ARG_POL_KEYWORDS));
		if(mBatchSize != null)
			mBatchSize.setText(String.valueOf(getDefaultBatchSize()));
	}

	/**
	 * Stores all five values under the same keys used in the argument Bundle; apply() writes
	 * asynchronously. Nothing is written while the fragment has no activity.
	 */
	private void writeSavedToPrefs() {
		if(getActivity() == null) return;
		SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		if(prefs == null) return;
		prefs.edit()
				.putString(ARG_POL_STATUS, mSavedStatus)
				.putString(ARG_POL_SORTBY, mSavedSortBy)
				.putString(ARG_POL_ORDER, mSavedOrder)
				.putString(ARG_POL_KEYWORDS, mSavedKeywords)
				.putInt(ARG_POL_BATCHSIZE, mSavedBatchSize)
				.apply();
	}
}
