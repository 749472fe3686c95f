package com.obvovan.ptouch.labellink.printer;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovan.ptouch.labellink.AlertDialogFragment;
import com.obvovan.ptouch.labellink.AsyncTaskDelayedSpinner;
import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.ItemListNetPrinter;
import com.obvovan.ptouch.labellink.ItemListSingle;
import com.obvovan.ptouch.labellink.R;
import com.obvovan.ptouch.labellink.RecycleViewDividerItemDecoration;
import com.obvovan.ptouch.labellink.TextRecyclerViewAdapter;
import com.obvovan.ptouch.sdk.NetPrinter;
import com.obvovan.ptouch.sdk.Printer;

import java.util.LinkedHashMap;
import java.util.Map;

public class PrinterSetupFragment extends Fragment implements SelectionDialogFragment.FragmentListener, AddressInputDialogFragment.FragmentListener {

	public static final String[] PRINTER_ARGS =
	{
		Common.PRINTER_INFO_TYPES.PRINTER_MODEL.name(),
		Common.PRINTER_INFO_TYPES.PRINTER_PORT.name(),
		Common.ADDRESS_TYPES.SERIAL_NUMBER.name(),
		Common.ADDRESS_TYPES.IP_ADDRESS.name(),
		Common.ADDRESS_TYPES.MAC_ADDRESS.name(),
		Common.ADDRESS_TYPES.NODE_NAME.name(),
	};

	private ItemListSingle mConnectedPrinters;
	private PrinterModels mPrinterModel;
	private Map<String, TextRecyclerViewAdapter.ViewData> mPrinterSettings;

	// Child fragment views and objects
	private RecyclerView mRV;
	private TextRecyclerViewAdapter mRVAdapter;

	// Printer search objects
	private PrinterSearchTask mSearchTask;

	// Dialog objects
	private ItemListSingle mDialogContentList;

	// Utilities
	private Toast mToastNoChoice;
	private FragmentListener mListener;

	//------------------------------
	// factory style constructor
	//------------------------------

	public static PrinterSetupFragment newInstance(final Bundle arguments) {
		// Most methods read and write getArguments(), so the Bundle passed here must be non-null.
		// Keys are the names listed in PRINTER_ARGS.
		PrinterSetupFragment fragment = new PrinterSetupFragment();	// Create new fragment
		fragment.setArguments(arguments);
		return fragment;
	}

	//------------------------------
	// Override: Fragment
	//------------------------------

	/**
	 * Fragment lifecycle events - order of calls
	 *  (1) onAttach(Context)
	 *  (2) onCreate(Bundle)
	 *  (3) onCreateView (LayoutInflater, ViewGroup, Bundle)
	 *  (4) onActivityCreated(Bundle)
	 *  (5) onStart()
	 *  (6) onResume()
	 *  : saved state
	 *	(7) onPause()
	 *	(8) onStop()
	 *	(9) onDestroyView()
	 * (10) onDestroy()
	 * (11) onDetach()
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.printersetup_fragment, container, false);

		TextView tv = view.findViewById(R.id.subtitle_text);
		tv.setText(this.getText(R.string.PRINTERSETUP_VIEW_HEADER));

		final Button edit_button = view.findViewById(R.id.subtitle_button);
		// INVISIBLE keeps the button's space in the layout while hiding it and blocking clicks.
		edit_button.setVisibility(View.INVISIBLE);
		edit_button.setClickable(false);

		mRV = view.findViewById(R.id.recycler_view);
		final Button search_button = view.findViewById(R.id.printer_search_button);
		search_button.setOnClickListener(mSearchButtonListener);

		Context ctx = getContext();
		mRV.setHasFixedSize(true);
		mRV.setLayoutManager(new LinearLayoutManager(ctx));
		mRV.addItemDecoration(new RecycleViewDividerItemDecoration(ctx));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Create the array of text view information
		mPrinterSettings = mapArgs();

		// Do a pass through the array to set visibility
		setVisibility();

		// Get the current printer's model descriptor
		mPrinterModel = getCurrentPrinterModel();

		// Set the adapter
		mRVAdapter = new TextRecyclerViewAdapter(mPrinterSettings, mAdapterEventListener);
		// The order above matters. The settings map must exist before setVisibility and the model
		// lookup read it.
		mRV.setAdapter(mRVAdapter);

		// Clean up
		mConnectedPrinters = null;
	}

	/**
	 * Transfers the values for the fragment arguments to the array for the custom view adpater.
	 *
	 * @return The HashMap for the custom view adapter.
	 */
	private Map<String, TextRecyclerViewAdapter.ViewData> mapArgs() {
		Bundle bundle = getArguments();
		// The map is keyed by localized label, and LinkedHashMap keeps printer info rows before
		// address rows in enum order. Two types sharing a label would collapse into one row.
		Map<String, TextRecyclerViewAdapter.ViewData> vals = new LinkedHashMap<>();

		for (Common.PRINTER_INFO_TYPES type : Common.PRINTER_INFO_TYPES.values()) {
			String label = getString(type.labelId());
			// The arguments Bundle must be non-null here. Keys absent from it show the type's
			// default text.
			String value = bundle.getString(type.name(), getString(type.defaultValueId()));
			boolean isEditable = type.editable();
			vals.put(label, new TextRecyclerViewAdapter.ViewData(label, value, isEditable, true));
		}

		for (Common.ADDRESS_TYPES type : Common.ADDRESS_TYPES.values()) {
			String label = getString(type.labelId());
			String value = bundle.getString(type.name(), getString(type.defaultValueId()));
			boolean isEditable = type.editable();
			vals.put(label, new TextRecyclerViewAdapter.ViewData(label, value, isEditable, true));
		}

		return vals;
	}

	/**
	 * Updates the array supplying values for the custom view adapter.
	 *
	 * @param vals New values for the fragment arguments.
	 */
	public void update(Bundle vals) {
		if (vals == null) {
			return;
		}

		for (Common.PRINTER_INFO_TYPES type : Common.PRINTER_INFO_TYPES.values()) {
			String val = vals.getString(type.name());
			if (val != null) {
				mPrinterSettings.get(getString(type.labelId())).mmSubtext = val;
			}
		}

		for (Common.ADDRESS_TYPES type : Common.ADDRESS_TYPES.values()) {
			String val = vals.getString(type.name());
			if (val != null) {
				// An empty address is shown as its default text. Printer info values are copied as
				// given, even when empty.
				if (val.length() == 0) {
					val = getString(type.defaultValueId());
				}
				mPrinterSettings.get(getString(type.labelId())).mmSubtext = val;
			}
		}

		// The model may have changed above, so it is looked up again. It can be null, and
		// showPrinterPortDialog handles that case.
		mPrinterModel = getCurrentPrinterModel();
		mRVAdapter.updateData(mPrinterSettings);

		// Reset the cache of connected printers
		if ((mConnectedPrinters == null) || (mConnectedPrinters.size() != 0))
			mConnectedPrinters = new ItemListNetPrinter();
	}

	private PrinterModels getCurrentPrinterModel() {
		String model_name = mPrinterSettings.get(getLabel_MODEL()).mmSubtext;
		return PrinterModels.byModelName(model_name);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The host activity must implement FragmentListener. Attaching to any other context
		// throws.
		if (context instanceof FragmentListener) {
			mListener = (FragmentListener)context;
		}
		else {
			throw new RuntimeException(context.toString() + " must implement FragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The listener is only set between onAttach and onDetach.
		mListener = null;
	}

	/**
	 * Supplies the static strings for the labels of the strings for the settings and
	 * the title strings for the dialogs.
	 */

	private String getLabel_MODEL()  { return getString(Common.PRINTER_INFO_TYPES.PRINTER_MODEL.labelId()); }
	private String getLabel_PORT()   { return getString(Common.PRINTER_INFO_TYPES.PRINTER_PORT.labelId()); }
	private String getLabel_IP()   	 { return getString(Common.ADDRESS_TYPES.IP_ADDRESS.labelId()); }
	private String getLabel_MAC()    { return getString(Common.ADDRESS_TYPES.MAC_ADDRESS.labelId()); }
	private String getLabel_SERNO()  { return getString(Common.ADDRESS_TYPES.SERIAL_NUMBER.labelId()); }
	private String getLabel_NODE()   { return getString(Common.ADDRESS_TYPES.NODE_NAME.labelId()); }

	private String getTitle_MODEL()  { return getString(R.string.printer_model_dialog_title); }
	private String getTitle_PORT()   { return getString(R.string.printer_port_dialog_title); }
	private String getTitle_IP()   	 { return getString(R.string.printer_ip_dialog_title); }
	private String getTitle_MAC()    { return getString(R.string.printer_mac_dialog_title); }

	private String getTitle_SELECT()	 { return getString(R.string.printer_selection_dialog_title); }

	private String getTag_MODEL()  { return Common.PRINTER_INFO_TYPES.PRINTER_MODEL.dialogTag(); }
	private String getTag_PORT()   { return Common.PRINTER_INFO_TYPES.PRINTER_PORT.dialogTag(); }
	private String getTag_IP()   	 { return Common.ADDRESS_TYPES.IP_ADDRESS.dialogTag(); }
	private String getTag_MAC()    { return Common.ADDRESS_TYPES.MAC_ADDRESS.dialogTag(); }
	/**
	 * This tag routes printer-list selections in onItemSelected.
	 */
	private String getTag_SELECT() { return "dialog_select_printer"; }

	/**
	 * Replaces the current value of the string argument with the new value.
	 *
	 * @param key String key of the bundle value.
	 * @param val New value.
	 * @param label The label string associated with the bundle value.
	 * @return True if the bundle value was replaced, false if it was the same value.
	 */
	private boolean replaceStringArg(String key, String val, String label) {
		Bundle b = getArguments();
		// A missing key reads as "", so storing "" for an absent key counts as unchanged. A null
		// val never equals oldv, so it is stored as a change.
		String oldv = b.getString(key, "");
		boolean changed = ! oldv.equals(val);
		if (changed) {
			b.putString(key, val);
			mPrinterSettings.get(label).mmSubtext = val;
		}
		return changed;
	}

	/**
	 * Removes the current value of the string argument.
	 *
	 * @param key String key of the bundle value.
	 * @param default_val Default value.
	 * @param label The label string associated with the bundle value.
	 * @return True if the bundle value was removed, false if it was not present.
	 */
	private boolean removeStringArg(String key, String default_val, String label) {
		Bundle b = getArguments();
		// Only a key that is present is removed. When the key is absent, the displayed text is
		// left as it is rather than set to default_val.
		String oldv = b.getString(key);
		boolean changed = (oldv != null);
		if (changed) {
			b.remove(key);
			mPrinterSettings.get(label).mmSubtext = default_val;
		}
		return changed;
	}

	private void popToast() {
		if (mToastNoChoice == null) {
			// One toast instance is created lazily and reused until cancelToast drops it.
			mToastNoChoice = Toast.makeText(getContext(), getString(R.string.no_choice), Toast.LENGTH_SHORT);
			mToastNoChoice.setGravity(Gravity.CENTER, 0, 0);
		}
		mToastNoChoice.show();
	}

	private void cancelToast() {
		if (mToastNoChoice != null) {
			mToastNoChoice.cancel();
			mToastNoChoice = null;
		}
	}

	private void showPrinterModelDialog() {
		String [] models = Common.printerModelNames();
		String label = getLabel_MODEL();
		String selected = mPrinterSettings.get(label).mmSubtext;

		ItemListSingle item_list = arrayToItemList(models, selected);
		String title = this.getTitle_MODEL();
		String tag = this.getTag_MODEL();
		showSelectionDialog(title, tag, item_list);
	}

	private void showPrinterPortDialog() {
		// Ports come from the model descriptor, so without a model the user is sent to choose one
		// first.
		if (mPrinterModel == null) {
			showPrinterModelDialog();
			return;
		}

		String [] ports = mPrinterModel.ports();
		String label = getLabel_PORT();
		String selected = mPrinterSettings.get(label).mmSubtext;

		ItemListSingle item_list = arrayToItemList(ports, selected);
		String title = this.getTitle_PORT();
		String tag = this.getTag_PORT();
		showSelectionDialog(title, tag, item_list);
	}

	private void showPrinterSelectionDialog() {
		ItemListSingle item_list = new ItemListSingle();

		// select(i) below moves the list's cursor to read each printer. The original selection is
		// saved here and restored at the end so the cached list's selection is unchanged.
		int selected = mConnectedPrinters.getSelectedPosition();
		ItemListNetPrinter list = (ItemListNetPrinter) mConnectedPrinters;
		int count = list.size();
		for (int i = 0; i < count; ++i) {
			list.select(i);
			String name = list.getName();
			// Each row reads "serial, ip" under the printer name.
			String info = String.format("%s, %s", list.getSerialNumber(), list.getIpAddress());
			item_list.add(name, info);
		}
		list.select(selected);

		String title = getTitle_SELECT();
		String tag = getTag_SELECT();

		// Unlike the three-argument overload, the info line is not underlined here.
		boolean show_icon = true;
		boolean show_name = true;
		boolean show_info = true;
		boolean underline_info = false;
		this.showSelectionDialog(title, tag, item_list, show_icon, show_name, show_info, underline_info);
	}

	/**
	 * Creates an ItemListSingle instance of the specified array of strings.
	 *
	 * @param items The array of strings to show.
	 * @param selected The previously selected item or the item value used to set the "selected" flag
	 *                 in the item list.
	 * @return The new item list.
	 */
	private ItemListSingle arrayToItemList(@NonNull String[]items, @NonNull String selected) {
		ItemListSingle item_list = new ItemListSingle();
		int count = items.length;
		for (int i = 0; i < count; ++i) {
			String item = items[i];
			item_list.add(item);
			// select is called on every match, so if items repeat the last match stays selected.
			// If nothing matches, nothing is selected.
			if (item.equals(selected)) {
				item_list.select(i);
			}
		}
		return item_list;
	}


	private void showSelectionDialog(String title, String tag, ItemListSingle item_list) {
		boolean show_icon = true;
		boolean show_name = true;
		boolean show_info = true;
		boolean underline_info = true;
		this.showSelectionDialog(title, tag, item_list, show_icon, show_name, show_info, underline_info);
	}

	private void showSelectionDialog(String title, String tag, ItemListSingle item_list,
									 boolean show_icon, boolean show_name, boolean show_info, @SuppressWarnings("SameParameterValue") boolean underline_info) {
		mDialogContentList = item_list;

		// With one choice or none, no dialog is shown. Index 0 goes straight to onItemSelected,
		// which ignores an empty list, and the "no choice" toast appears in both cases.
		if (mDialogContentList.size() > 1) {
			FragmentManager fm = getChildFragmentManager();
			SelectionDialogFragment dlg = SelectionDialogFragment.newInstance(title, mDialogContentList, show_icon, show_name, show_info, underline_info);
			dlg.show(fm, tag);
		}
		else {
			// Only one choice: select it directly and tell the user
			onItemSelected(tag, 0);
			popToast();
		}
	}

	private AlertDialogFragment showAlertSelectionFailed( @NonNull String errorMessage) {

		String title = getString(R.string.printer_search_error_title);

		String message = getString(R.string.printer_search_failed);
		message += "\n" + errorMessage;

		FragmentManager fm = getChildFragmentManager();
		AlertDialogFragment dlg = AlertDialogFragment.newInstance(title, message);
		dlg.show(fm, "selection_error_dialog");
		return dlg;
	}


	private SelectionDialogFragment showDialogSelectionFailed(@NonNull String errorMessage) {

		String title = getString(R.string.printer_search_error_title);

		ItemListSingle list = new ItemListSingle();
		list.add(getString(R.string.printer_search_failed), errorMessage);

		FragmentManager fm = getChildFragmentManager();

		// This dialog shows only the info text, with the error message as the single row's info.
		SelectionDialogFragment dialogFragment = SelectionDialogFragment.newInstance(title, list, false, false, true, false);
		dialogFragment.show(fm, "selection_dialog_tag");

		return dialogFragment;
	}

	private boolean showPrinterIpDialog() {
		String old_ip = mPrinterSettings.get(getLabel_IP()).mmSubtext;
		FragmentManager fm = getChildFragmentManager();
		AddressInputDialogFragment dlg = AddressInputDialogFragment.newInstance(getTitle_IP(), old_ip, Common.ADDRESS_TYPES.IP_ADDRESS);
		String tag = getTag_IP();
		dlg.show(fm, tag);
		return true;
	}

	private boolean showPrinterMacDialog() {
		String old_mac = mPrinterSettings.get(getLabel_MAC()).mmSubtext;
		FragmentManager fm = getChildFragmentManager();
		AddressInputDialogFragment dlg = AddressInputDialogFragment.newInstance(getTitle_MAC(), old_mac, Common.ADDRESS_TYPES.MAC_ADDRESS);
		String tag = getTag_MAC();
		dlg.show(fm, tag);
		return true;
	}

	/**
	 * Sets the visibility of the custom view objects based on the current state.
	 */
	private void setVisibility() {
		// Set the visibility of the IP address field
		String port;
		port = mPrinterSettings.get(getLabel_PORT()).mmSubtext;
		// A null port is treated as empty, which hides the IP field.
		if (port == null) {
			port = "";
		}
		if (port.equals(Common.PORT_NET)) {
			// Show the IP address field
			mPrinterSettings.get(getLabel_IP()).mmVisible = true;
		} else {
			// Hide the IP address field
			mPrinterSettings.get(getLabel_IP()).mmVisible = false;
		}

		// Never make these items visible
		mPrinterSettings.get(getLabel_MAC()).mmVisible = false;
		mPrinterSettings.get(getLabel_SERNO()).mmVisible = false;
		mPrinterSettings.get(getLabel_NODE()).mmVisible = false;
	}

	/**
	 * Dismisses the selection dialog with the given tag, if it is shown.
	 */
	public void doDismiss(String tag) {
		FragmentManager fm = getChildFragmentManager();
		SelectionDialogFragment dialogFragment = (SelectionDialogFragment) fm.findFragmentByTag(tag);
		if (dialogFragment != null) {
			dialogFragment.dismiss();
		}
	}

	/**
	 * SELECTION DIALOGS
	 */

	/**
	 * Callback for selection cancellation.
	 */
	@Override
	public void onSelectionCanceled(String tag) {
		doDismiss(tag);
	}

	/**
	 * Callback for item selection in a dialog.
	 *
	 * @param tag Tag of the dialog.
	 * @param position Index of the item selected in the dialog.
	 */
	@Override
	public void onItemSelected(String tag, int position) {
		doDismiss(tag);

		// The list is set only by showSelectionDialog, so a callback before any dialog was opened
		// does nothing beyond the dismiss.
		if ((mDialogContentList == null) || (mDialogContentList.size() == 0)) {
			return;
		}

		mDialogContentList.select(position);
		String selected_item_text = mDialogContentList.getSelectedItem().getName();

		if (tag.equals(getTag_MODEL())) {
			boolean successful = replaceStringArg(Common.PRINTER_INFO_TYPES.PRINTER_MODEL.name(), selected_item_text, getLabel_MODEL());
			// An unchanged model stops here, so the port is not reset and the listener is not
			// notified.
			if (!successful) {
				return;
			}

			mPrinterModel = PrinterModels.byModelName(selected_item_text);

			// Set the default port for the new label type
			removeStringArg(Common.PRINTER_INFO_TYPES.PRINTER_PORT.name(), getString(Common.PRINTER_INFO_TYPES.PRINTER_PORT.defaultValueId()), getLabel_PORT());

			// Reset visibility
			setVisibility();
		} else if (tag.equals(getTag_PORT())) {
			boolean successful = replaceStringArg(Common.PRINTER_INFO_TYPES.PRINTER_PORT.name(), selected_item_text, getLabel_PORT());
			if (!successful) {
				return;
			}

			// Reset visibility
			setVisibility();
		} else if (tag.equals(getTag_SELECT())) {
			// The result was a printer selected from the list, transfer the parameters
			int i = mDialogContentList.getSelectedPosition();
			// The dialog rows were built from mConnectedPrinters in the same order, so the row
			// index is also the printer index in the cache.
			mConnectedPrinters.select(i);
			// The return value is not used. The adapter refresh and listener notification below
			// run even when no property changed.
			storeSelectedPrinterProperties();
		} else {
			return;
		}

		mRVAdapter.updateData(mPrinterSettings);
		// The listener receives the same mutable arguments Bundle this fragment edits.
		mListener.onPrinterSettingsChanged(getArguments());
	}

	private boolean storeSelectedPrinterProperties() {
		ItemListNetPrinter list = (ItemListNetPrinter) mConnectedPrinters;
		boolean any_changed = false;
		// Set the Printer Model
		any_changed |= replaceStringArg(Common.PRINTER_INFO_TYPES.PRINTER_MODEL.name(), list.getName(), getLabel_MODEL());
		// Store the Serial Number
		any_changed |= replaceStringArg(Common.ADDRESS_TYPES.SERIAL_NUMBER.name(), list.getSerialNumber(), getLabel_SERNO());
		// Store the IP address
		any_changed |= replaceStringArg(Common.ADDRESS_TYPES.IP_ADDRESS.name(), list.getIpAddress(), getLabel_IP());
		// Store the MAC address
		any_changed |= replaceStringArg(Common.ADDRESS_TYPES.MAC_ADDRESS.name(), list.getMacAddress(), getLabel_MAC());
		// Store the NODE name
		any_changed |= replaceStringArg(Common.ADDRESS_TYPES.NODE_NAME.name(), list.getNodeName(), getLabel_NODE());
		return any_changed;
	}

	//------------------------------
	// Override: AddressInputDialogFragment.FragmentListener
	//------------------------------

	@Override
	public void onTextEntered(@NonNull String editedText, @NonNull Common.ADDRESS_TYPES labelType) {
		String key = labelType.name();
		Bundle args = getArguments();
		// The comparison uses the raw stored value. An empty entry is stored as "" in the
		// arguments, but the row shows the type's default text.
		if (editedText.equals(args.getString(key, ""))) {
			return;
		}
		args.putString(key, editedText);
		if (editedText.length() == 0) {
			editedText = getString(labelType.defaultValueId());
		}
		String label_text = getString(labelType.labelId());
		mPrinterSettings.get(label_text).mmSubtext = editedText;
		mRVAdapter.updateData(mPrinterSettings);
		mListener.onPrinterSettingsChanged(args);
	}

	//------------------------------
	// Inner classes and interfaces
	//------------------------------

	public interface FragmentListener {
		void onPrinterSettingsChanged(Bundle arguments);
	}

	//------------------------------
	// Utility private classes and instances
	//------------------------------

	/**
	 * Initiates an asynchronous task to search for network-connected printers.
	 */
	private final View.OnClickListener mSearchButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String errorMessage = null;

			String displayedPort = mPrinterSettings.get(getLabel_PORT()).mmSubtext;

			// mmSubtext must be non-null here. Only the network port starts a search.
			if (displayedPort.equals(Common.PORT_NET)) {

				// Initiate a new network task
				mSearchTask = new PrinterSearchTask(getContext(), displayedPort);
				mSearchTask.execute();

			} else if (displayedPort.equals(Common.PORT_USB)) {

				// A USB printer that is found raises no error and starts nothing from this button.
				if (Common.getUsbPrinter(getContext()) == null) {
					errorMessage = getString(R.string.usb_printer_not_found);
				}
			}
			else {
				// The displayed port can differ from the stored argument, for example when only
				// the default text is shown. In that case the port was never chosen, rather than
				// being unsupported.
				String storedPort = getArguments().getString(Common.PRINTER_INFO_TYPES.PRINTER_PORT.name(), "");

				if (!storedPort.equals(displayedPort)) {
					errorMessage = getString(R.string.port_not_selected);
				} else {
					errorMessage = getString(R.string.port_not_supported, displayedPort);
				}

			}

			if (errorMessage != null) {
				// Display a failure dialog message and display the error message
				showDialogSelectionFailed(errorMessage);
			}
		}
	};

	/**
	 * Handles clicks on the items of the printer settings list.
	 */
	private final TextRecyclerViewAdapter.EventListener mAdapterEventListener = new TextRecyclerViewAdapter.EventListener() {
		@Override
		public void onItemClicked(String label) {
			// Always cancel the toast if any item is selected, if any should be displayed,
			// they will be re-created in the appropriate "show" method.
			cancelToast();

			if (label.equals(getLabel_MODEL())) {
				showPrinterModelDialog();
			}
			else if (label.equals(getLabel_PORT())) {
				showPrinterPortDialog();
			}
			else if (label.equals(getLabel_IP())) {
				showPrinterIpDialog();
			}
			else if (label.equals(getLabel_MAC())) {
				showPrinterMacDialog();
			}
		}
	};

	/**
	 * Asynchronous task for getting a list of network-connected printers.
	 *
	 * After the list of printers is successfully created, show a dialog with the list so the
	 * operator can select one. The values are copied to the current printer settings if
	 * a selection is made.
	 *
	 */
	private class PrinterSearchTask extends AsyncTaskDelayedSpinner<Void, String, ItemListSingle> {

		private final String mPortName;

		public PrinterSearchTask(Context context, String port_name) {
			super(context);
			mPortName = port_name;
			this.setTitle(getString(R.string.dialog_title_searching));
		}

		@Override
		protected ItemListSingle doInBackground(Void... params) {
			// Get an array of available printers
			Printer printer = new Printer();
			String[] models = Common.printerModelNames();

			// The search is limited to the model names the app knows.
			NetPrinter[] netPrinters = printer.getNetPrinters(models);
			ItemListNetPrinter list = new ItemListNetPrinter();

			for (NetPrinter p : netPrinters) {
				// Cut off "Brother " from the front of the names in the popup list
				if (p.modelName.startsWith("Brother ")) {
					// substring(7) leaves the space that follows the prefix, and trim() drops it.
					// For example, "Brother AB-12" becomes " AB-12" and then "AB-12", so names in
					// the list match the short model names passed to getNetPrinters.
					p.modelName = p.modelName.substring(7).trim();
				}
				list.add(p, mPortName);
			}

			return list;
		}

		@Override
		protected void onPostExecute(@NonNull ItemListSingle results) {
			super.onPostExecute(results);
			// The reference is cleared on completion, and on cancel below, so the field holds a
			// task only while a search is running.
			mSearchTask = null;

			if (results.size() == 0) {
				String port = mPrinterSettings.get(getLabel_PORT()).mmSubtext;

				String message = getString(R.string.printer_not_found_port, port);

				showDialogSelectionFailed(message);
			}
			else {
				// The cache is replaced only by a non-empty result, so an empty search keeps the
				// earlier list.
				mConnectedPrinters = results;
				showPrinterSelectionDialog();
			}
		}

		@Override
		protected void onCancelled(@NonNull ItemListSingle results) {
			super.onPostExecute(results);
			mSearchTask = null;
		}
	}
}
