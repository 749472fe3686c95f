package com.obvovan.ptouch.labellink;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovan.ptouch.labellink.printer.PrinterModels;
import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constant values, enum classes, and functions shared across Label Link
 *
 */
public class Common {
    public static final String FILEEXT_CSV = ".csv";
    public static final String FILEEXT_PDZ = ".pdz";
    public static final String FILEEXT_PD3 = ".pd3";
    public static final String FILEEXT_BLF = ".blf";

    public static final String DIRECTORY_CSV = "CSV";
    public static final String DIRECTORY_PDB = "PDB";
    public static final String DIRECTORY_HELP = "help";
    public static final String DIRECTORY_LICENSE = "license";

    public static final String [] PORTS_USB = {PrinterInfo.Port.USB.name()};
    public static final String [] PORTS_NET_USB = {PrinterInfo.Port.NET.name(), PrinterInfo.Port.USB.name() };

    public static final String [] PORTS_TEST = {"This", "That", "Other"};

    public static final String PORT_BT = PrinterInfo.Port.BLUETOOTH.name();
    public static final String PORT_NET = PrinterInfo.Port.NET.name();
    public static final String PORT_USB = PrinterInfo.Port.USB.name();

    public static final String EMPTY = "";

    public static final String PS_PT[] = {
            "W3_5",     "W6",
            "W9",       "W12",
            "W18",      "W24",
            "HS_W6",    "HS_W9",
            "HS_W12",   "HS_W18",
            "HS_W24",
    };
    public static final String PS_PT_E8[] = {
            "W3_5",     "W6",
            "W9",       "W12",
            "W18",      "W24",
            "HS_W6",    "HS_W9",
            "HS_W12",   "HS_W18",
            "HS_W24",   "W36",
            "R6_5",     "R6_0",
            "R5_0",     "R4_0",
            "R3_5",     "R3_0",
            "R2_5",     "FLE_W21H45",
    };
    public static final String PS_PT_P9[] = {
            "W3_5",     "W6",
            "W9",       "W12",
            "W18",      "W24",
            "HS_W6",    "HS_W9",
            "HS_W12",   "HS_W18",
            "HS_W24",   "W36",
            "FLE_W21H45",
    };

    public static final String [] PS_TEST = {"Small", "Medium", "Large"};

    /**
     * Error codes
     */
    public static final int NO_STATUS_CODE = 0;
    /**
     * Application-level codes are negative so they stay apart from 0, meaning no status.
     */
    public static final int ERROR_NO_PERSONAS = -1000;
    public static final int ERROR_BAD_USERIDORTOKEN = -1001;
    public static final int ERROR_NO_ORGANIZATIONS = -1002;
    public static final int ERROR_NO_PROJECTS = -1003;
    public static final int ERROR_NO_CABLEIDS = -1004;

    /**
     * Error message texts, replaced by localized resources in the constructor
     */
    public static String DUMMY = "Dummy";
    public static String UNKNOWN = "Unknown";
    public static String NO_DATA = "No data";
    public static String CHECK_CONNECTION = "Please check your internet connection";

    /**
     * JSON constants
     */
    public static final String JA_PERSONAE = "personas";
    public static final String JA_ITEMS = "items";
    public static final String JA_LABEL_SETS = "label_sets";
    public static final String JA_TEST_INFO = "test_infos";
    public static final String JF_TOKEN = "remember_token";
    public static final String JF_SUBCOUNT = "num_children";
    public static final String JF_HREF = "href";
    public static final String JF_NAME = "name";
    public static final String JF_ORGANIZATION = "organization";
    public static final String JF_CUSTOMER = "customer";
    public static final String JF_PROJECT_ID = "project_id";
    public static final String JF_ID = "id";
    public static final String JF_MEDIA = "media";
    public static final String JF_TYPE = "cable_type";
    public static final String JF_UPDATE = "updated_at";

    /** Pattern for MAC address validation */
    private final static String REGEX_MAC = "^(\\p{XDigit}{1,2}[:-]){5}(\\p{XDigit}{1,2})$";
    private static final Pattern PATTERN_MAC = Pattern.compile(REGEX_MAC);

    /** Enumeration of possible values for address */
    public static enum ADDRESS_TYPES {
        IP_ADDRESS(R.string.printer_ip_label, R.string.valid_ipadrs_required, "printer_ip_dialog", true) {
            @Override
            public boolean validate(String test) {
                // Accepts both IPv4 and IPv6 literals.
                return InetAddressValidator.getInstance().isValid(test);
            }
        },
        MAC_ADDRESS(R.string.printer_mac_label, R.string.valid_macadrs_required, "printer_mac_dialog", true) {
            @Override
            public boolean validate(String test) {
                return PATTERN_MAC.matcher(test).matches();
            }
        },
        /**
         * Serial number and node name are not editable and accept any value.
         */
        SERIAL_NUMBER(R.string.printer_serno_label, R.string.EMPTY, "", false) {
            @Override
            public boolean validate(String test) {
                return true;
            }
        },
        NODE_NAME(R.string.printer_node_label, R.string.EMPTY, "", false) {
            @Override
            public boolean validate(String test) {
                return true;
            }
        };

        /**
         * Set once when the enum class initializes, after all constants exist.
         */
        private static int mCount = ADDRESS_TYPES.values().length;

        private final int mLabelId;
        private final int mInvalidEntryMsgId;
        private final String mDialogTag;
        private final boolean mEditable;

        ADDRESS_TYPES(int labelId, int invalidEntryMsgId, String dialogTag, boolean editable) {
            mLabelId = labelId;
            mInvalidEntryMsgId = invalidEntryMsgId;
            mDialogTag = dialogTag;
            mEditable = editable;
        }

        public int labelId() {
            return mLabelId;
        }
        public int invalidEntryMsgId() {
            return mInvalidEntryMsgId;
        }

        /**
         * Every address type shares the same default value resource.
         */
        public int defaultValueId() {
            return R.string.UNKNOWN;
        }

        public String dialogTag() {
            return mDialogTag;
        }

        public boolean editable() {
            return mEditable;
        }

        public static int count() {
            return mCount;
        }

        public abstract boolean validate(String test);
    }

    /** Enumeration of possible values for printer info item */
    public static enum PRINTER_INFO_TYPES {
        PRINTER_MODEL(R.string.printer_model_label, R.string.printer_model_none, "dialog_printer_model"),
        PRINTER_PORT(R.string.printer_port_label, R.string.printer_port_none, "dialog_printer_port");

        private static int mCount = PRINTER_INFO_TYPES.values().length;

        private final int mLabelId;
        private final int mDefaultValueId;
        private final String mDialogTag;

        PRINTER_INFO_TYPES(int labelId, int defaultValueId, String dialogTag) {
            mLabelId = labelId;
            mDefaultValueId = defaultValueId;
            mDialogTag = dialogTag;
        }

        public int labelId() {
            return mLabelId;
        }

        public int defaultValueId() {
            return mDefaultValueId;
        }

        public String dialogTag() {
            return mDialogTag;
        }

        /**
         * Model and port are always editable.
         */
        public boolean editable() {
            return true;
        }

        public static int count() {
            return mCount;
        }
    }

    /** Countries whose help files are named by both language and country */
    private static final List<String> mCountryList = Arrays.asList("GB", "CA", "BR", "CN", "SG", "US");
    /**
     * Countries in this set get "LANG+COUNTRY.html" files. SG is reached only for languages other
     * than Chinese, for example en_SG gives "EN+SG.html".
     */
    private static final Set<String> mCountrySet = new HashSet<>(mCountryList);

    /**
     * Public Constructor - gets essential resources
     */
    public Common(Context context) {
        // Overwrites the shared static messages with localized strings. Until the first
        // construction they hold the English defaults, and each construction replaces them for the
        // whole process.
        Resources resources = context.getResources();

        DUMMY = resources.getString(R.string.DUMMY);
        UNKNOWN = resources.getString(R.string.UNKNOWN);
        NO_DATA = resources.getString(R.string.NO_DATA);
        CHECK_CONNECTION = resources.getString(R.string.check_internet);
    }

    /**
     * Quote a list of quotable items to be suitable for CSV file
     * @param items List of items to be made quotable, in the form ("String1", "String2", ...)
     * @return String of quoted items - i.e. ("String1","String2",...)
     */
    public static String quote (String ... items) {
        // Each item is wrapped in double quotes, with any quote inside doubled, and followed by a
        // comma; the trailing comma is removed afterwards. quote("A", "B") gives "A","B"; no items
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            sb.append ('"');
            sb.append((item != null) ? item.replace("\"", "\"\"") : null);
            sb.append ("\",");
        }

        int len = sb.length();
        if (len > 0) {
            len--;
            sb.deleteCharAt(len);
        }
        return sb.toString();
    }

    /**
     * Translate the project name, possibly containing "/" characters, into a usable filename
     * @param projectName Project name possibly containing "/" characters
     * @return Usable filename
     */
    private static final char mSlashSubstitute = 0x01;
    /**
     * Replaces '/' with the control character 0x01 so a project name stays a single path segment.
     * file2projectname reverses this; the round trip is exact only when the name held no 0x01 to
     * begin with.
     */
    public static String project2filename(@NonNull String projectName) {
        return projectName.replace ('/', mSlashSubstitute);
    }
    public static String file2projectname(@NonNull String fileName) {
        return fileName.replace (mSlashSubstitute, '/');
    }

    /**
     * Set or reset the text of a view from a bundle, but only if no text is currently connected.
     * Generally usable when the view is passed in one case - such as from a lambda expression
     * @param view TextView to be set
     * @param arguments Bundle containing the text
     * @param keyName Name of the key within the bundle whose value in "" is undefined
     * @param contentDescription Text to be used for both view.text and view.ContentDescription if the view is currently defined as ""
     * @return The TextView that has been set
     */
    public static View setViewTextFromArgs(@Nullable TextView view, @Nullable Bundle arguments, @Nullable String keyName, @Nullable String contentDescription) {
        // Text already present is left alone. A missing key sets empty text, and a null
        // contentDescription copies the new text.
        if (arguments != null && view != null && view.getText().toString().equals(EMPTY)) {
            String title = arguments.getString(keyName, EMPTY);
            view.setText(title);
            view.setContentDescription(contentDescription == null ? view.getText().toString() : contentDescription);
        }

        return view;
    }

    /**
     * Set or reset the text of a view with a list of names, but only if no text is currently connected.
     * Generally usable when the view is passed in one case - such as from a lambda expression
     * @param view TextView to be set
     * @param contentDescription Description to be used if the label is currently blank
     * @param arguments Bundle containing the text of the format
     * @param keyFormat Name of the key within the bundle whose value, if "" is undefined
     * @param names Array of names to fill with the format
     * @return The TextView that has been set
     */
    public static View setViewTextFromArgs(@Nullable TextView view, @Nullable String contentDescription, @Nullable Bundle arguments,
                                           @Nullable String keyFormat, @Nullable String ... names) {
        @Nullable
        String[] sNames = names == null ? new String[]{EMPTY} : names;

        if (arguments != null && view != null && view.getText().toString().equals(EMPTY)) {
            StringBuilder title = new StringBuilder(EMPTY);
            int togo = sNames.length;
            int count = 0;
            for (String item : sNames) {
                // Every name, including the first, is preceded by a newline, so the title always
                // starts with a line break.
                title.append ('\n');
                title.append(item);
                count++;
                togo--;
                // At most ten names are listed before the summary line. With 10 or fewer names all
                // are listed; with 11 the loop stops after 8 and appends "and 3 more"; with 13 it
                // shows 10 then "and 3 more"; with 14 it shows 10 then "and 4 more".
                if ( (count > 9 && togo > 3) || (togo == 3 && count > 7)) {
                    title.append("\nand ");
                    title.append(togo);
                    title.append(" more");
                    break;
                }
            }

            // When keyFormat is absent the title is passed through "%s" unchanged. Only one
            // argument is supplied, so a stored format that references a second argument throws
            // when formatted.
            view.setText(String.format(arguments.getString(keyFormat, "%s"), title.toString()));
            view.setContentDescription(contentDescription == null ? view.getText().toString() : contentDescription);
        }

        return view;
    }

    /**
     * Get a JSON Array from a JSONAObject
     * @param object JSONOBject from which the array is to be extracted
     * @param arrayName Name of the array within the object
     * @return JSONA Array requested or null if not present or other error
     */
    public static JSONArray getArray(JSONObject object, String arrayName) {
        JSONArray array = null;

        try {
            // Null when the key is missing or does not hold an array.
            array = object.getJSONArray(arrayName);
        } catch (JSONException ignored) {
        }

        return array;
    }

    /**
     * Get a JSON Object from a JSONAArray
     * @param array JSONArray from which the object is to be extracted
     * @param index Position in the array of the object
     * @return JSONAObject requested or null if not present or other error
     */
    public static JSONObject getObject(JSONArray array, int index) {
        JSONObject object = null;

        try {
            // Null when the index is out of range or the element is not an object.
            object = array.getJSONObject(index);
        } catch (JSONException ignored) {
        }

        return object;
    }

    /**
     * Fast pull of a String from a JSONObject using optString() not binding
     * @param object JSONObject to be checked
     * @param key Item key to be pulled
     * @return String value from the object
     */
    @Nullable
    public static String getString(@NonNull JSONObject object, @NonNull String key) {
        return getString(object, key, null);
    }

    @Nullable
    public static String getString(@NonNull JSONObject object, @NonNull String key, @Nullable String fallback) {
        // isNull is true both for an absent key and for JSON null, so both give fallback. Other
        // values such as numbers come back in their string form.
        return object.isNull(key) ? fallback : object.optString(key, fallback);
    }

    /**
     * Fast pull of an Int from a JSONObject using optInt() not binding
     * @param object JSONObject to be checked
     * @param key Item key to be pulled
     * @param fallback Value to be returned if the item is null
     * @return Int value from the object
     */
    public static int getInt(@NonNull JSONObject object, @NonNull String key, int fallback) {
        // optInt also converts numeric strings; a value that cannot be read as a number returns
        // fallback.
        return object.isNull(key) ? fallback : object.optInt(key, fallback);
    }

    /**
     * Get an array of strings with the names of the PrinterModels values available
     * @return the array of Strings
     */
    public static String [] printerModelNames() {
        PrinterModels [] modelValues = PrinterModels.values();
        String [] modelNames = new String[modelValues.length];

        for (int ixModel = 0; ixModel < modelValues.length; ixModel++) {
            modelNames[ixModel] = modelValues[ixModel].modelName();
        }
        return modelNames;
    }

    /**
     * Returns the device the SDK reports whether or not permission has been granted yet. Callers
     * that need access wait with waitPendingUsbPermissionRequest from a worker thread.
     * Synchronized so two callers cannot register and request at the same time.
     */
    public static synchronized UsbDevice getUsbPrinter(Context context) {
        Printer sdkPrinter = new Printer();
        Context userAppContext = context.getApplicationContext();
        UsbManager usbManager = (UsbManager) userAppContext.getSystemService(Context.USB_SERVICE);

        UsbDevice usbDevice = sdkPrinter.getUsbDevice(usbManager);
        if (usbDevice != null) {
            PendingIntent permissionIntent;
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            permissionIntent = PendingIntent.getBroadcast(userAppContext, 0, intent, 0);

            // register BroadcastReceiver
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

            // When permission is already held no request is made, no receiver is registered and
            // the pending flag is left unchanged.
            if (!usbManager.hasPermission(usbDevice)) {
                // Registered on the application context so it outlives the calling activity; the
                // receiver unregisters itself when the permission broadcast arrives.
                userAppContext.registerReceiver(mUsbReceiver, filter);
                // The flag is raised before the request, so a later call to
                // waitPendingUsbPermissionRequest blocks until the broadcast arrives.
                mUsbRequestPending = true;

                usbManager.requestPermission(usbDevice, permissionIntent);
            }
        }

        return usbDevice;
    }

    /**
     * Wait for any pending USB Printer permission request to be resolved
     * NOT to be called on main UI thread
     */
    public static void waitPendingUsbPermissionRequest() {
        // Blocks until the permission broadcast clears the flag. The receiver is registered
        // without a handler, so it runs on the main thread; waiting there would stop that
        // broadcast from ever being handled.
        synchronized (USB_PERMISSION_LOCK) {
            while (mUsbRequestPending) {
                try {
                    USB_PERMISSION_LOCK.wait();
                } catch (InterruptedException e) {
                    // An interrupt is treated as the request being resolved, so the loop exits
                    // without the broadcast having arrived.
                    mUsbRequestPending = false;
                }
            }
        }
    }

    private static final Object USB_PERMISSION_LOCK = new Object();
    private static boolean mUsbRequestPending = false;
    private static final String ACTION_USB_PERMISSION = "com.obvovan.ptouch.linklabel.USB_PERMISSION";
    /**
     * One static receiver serves every registration and reacts only to the permission action.
     */
    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_USB_PERMISSION)) {
                releaseUsbPermissionLock();
                context.unregisterReceiver(mUsbReceiver);
            }
        }
    };

    private static void releaseUsbPermissionLock() {
        // Early exit without the lock; the flag is cleared and a waiter woken only while holding
        // the lock.
        if (!mUsbRequestPending) return;

        synchronized (USB_PERMISSION_LOCK) {
            mUsbRequestPending = false;
            USB_PERMISSION_LOCK.notify();
        }
    }

    /**
     * Utility to return simple list of names of assets in a folder
     * @param assetManager Provided context assets manager
     * @param directory Asset directory to be checked
     * @return Array of file names, empty if the directory is null or cannot be listed
     */
    @Nullable
    private static String[] getAssetsInDir (@NonNull AssetManager assetManager, @Nullable String directory) {
        // Starts empty so that a null directory or a listing failure returns an empty array.
        String[] list = {};

        try {
            if (directory != null) {
                list = assetManager.list (directory);
            }
        } catch (IOException ignored) {}

        return list;
    }

    private static final String ASSETS_PATH = "file:///android_asset/";
    public static String getAssetsPath (String directory, String htmlName) {
        return ASSETS_PATH + directory + File.separator + htmlName;
    }

    public static File getDir(Context context, String name) {
        // Private application directory, created if it does not yet exist.
        return context.getDir(name, Context.MODE_PRIVATE);
    }

    /**
     * Make a list from a given file directory
     * @param directoryFile File containing the directory whose files are to be listed
     * @param fileNameFilter Filename filter to select what files to be included
     * @return List containing files
     */
    @NonNull
    public static List<File> listFiles (@Nullable File directoryFile, @Nullable FilenameFilter fileNameFilter) {
        List<File> files = new ArrayList<>();

        // A null, missing or non-directory argument gives an empty list, never null. Order follows
        // File.listFiles and is not sorted.
        if (directoryFile != null && directoryFile.isDirectory()){
            File[] fileList = directoryFile.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    if (fileNameFilter == null || fileNameFilter.accept (directoryFile, file.getName())) {
                        files.add(file);
                    }
                }
            }
        }

        return files;
    }

    /**
     * Count of pass/fail status with total
     */
    public static class PassFailCount {
        public int mPass;
        public int mFail;

        public int total() {
            return mPass + mFail;
        }

        /**
         * Accumulates another count into this one, as done for each copied file.
         */
        public void add (PassFailCount passFail) {
            mPass += passFail.mPass;
            mFail += passFail.mFail;
        }
    }

    /**
     * Copy all bundled CSV assets to the internal CSV directory
     * Files already present in the internal directory are not overwritten
     * @param context Calling Activity's context
     * @return passFailCount Number of files passed and failed
     */
    public static PassFailCount copyAssetsToInt (@NonNull Context context) {
        PassFailCount passFailCount = new PassFailCount();
        // Files already copied are skipped, so running this again only adds missing ones.
        String internalPath = getDir(context, DIRECTORY_CSV).getPath();
        AssetManager assetManager = context.getAssets();
        String[] assets = getAssetsInDir(assetManager, DIRECTORY_CSV);
        // Also guards against the asset listing returning null.
        if (assets != null) {
            for (String asset : assets) {
                passFailCount.add(copyToInt(assetManager, DIRECTORY_CSV, asset, internalPath));
            }
        }

        return passFailCount;
    }

    /**
     * Copy all external CSV files to the internal CSV directory
     * Filename filter to catch only CSV files
     * @param context Calling Activity's context
     * @return passFailCount Number of files passed and failed
     */
    public static PassFailCount copyExtFilesToInt (@NonNull Context context) {
        PassFailCount passFailCount = new PassFailCount();

        File[] files = null;
        // Nothing is copied when external storage is not mounted; a null listing also counts as no
        // files.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            files = Environment.getExternalStoragePublicDirectory(DIRECTORY_CSV).listFiles(csvFilenameFilter);
        }

        String internalPath = getDir(context, DIRECTORY_CSV).getPath();
        for (File file : files != null ? files : new File[0]) {
            passFailCount.add(copyToInt(null, FilenameUtils.getFullPath(file.getPath()), file.getName(), internalPath));
        }

        return passFailCount;
    }

    /**
     * CSV filename filter filters out all but CSV files
     */
    public static FilenameFilter csvFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // Case-insensitive suffix test, so "list.CSV" matches; the directory is ignored.
            return name.toLowerCase().endsWith(FILEEXT_CSV);
        }
    };

    /**
     * Copy a file within Asset or External to internal
     * @param assetManager Asset manager to read the source from, or null to read it from the file system
     * @param sourcePath Path source file
     * @param sourceName Name of source file, also used as the destination name
     * @param internalPath Destination path in internal
     * @return Empty count if the destination already exists, otherwise one pass or one fail
     */
    private static PassFailCount copyToInt (@Nullable AssetManager assetManager, @NonNull String sourcePath,
                                            @NonNull String sourceName, @NonNull String internalPath) {
        // An existing destination is never overwritten and yields a count of zero; otherwise
        // exactly one of pass or fail is incremented.
        InputStream in = null;
        FileOutputStream out = null;
        IOException exception = null;
        String sourceFullPath = FilenameUtils.concat(sourcePath, sourceName);
        String destFullPath = FilenameUtils.concat(internalPath, sourceName);
        PassFailCount passFailCount = new PassFailCount();

        File destFile = new File (destFullPath);
        if (destFile.exists()) {
            return passFailCount;
        }

        try {
            if (assetManager != null) {
                in = assetManager.open(sourceFullPath);
            } else {
                in = new FileInputStream(sourceFullPath);
            }
            out = new FileOutputStream(destFile);
            IOUtils.copy(in, out);
        } catch (IOException e) {
            exception = e;
        } catch (Exception e) {
            exception = new IOException("Non-IO Exception: " + e.getLocalizedMessage());
        } finally {
            // The output is flushed and closed before the input is closed, and the first exception
            // in that order is kept. A copy failure followed by a close failure reports the copy
            // failure.
            exception = closeStream (in, closeStream (out, flushStream (out, exception)));
            if (exception != null) {
                passFailCount.mFail++;
                // A partial copy is removed, so a later run copies the file again.
                destFile.delete();
            } else {
                passFailCount.mPass++;
            }
        }

        return passFailCount;
    }

    /**
     * Move a file into a sub-directory named after the file without its extension
     * Note: Files rejected by the filter are ignored - they are not moved
     * @param externalDirFile File to be moved
     * @param whichFileNameFilter Filter to select the files to be moved, or null to move any file
     * @return Directory into which the file was moved or null if no move possible / needed
     */
    @Nullable
    public static File moveFileToSelfnamedDirectory (@NonNull File externalDirFile, @Nullable FilenameFilter whichFileNameFilter) {
        // "/ext/Proj.pd3" is moved to "/ext/Proj/Proj.pd3" and "/ext/Proj" is returned.
        String  fileNamePath = externalDirFile.getPath();
        String  fileName = externalDirFile.getName();

        File newDirectoryFile = null;

        // The filter receives the file itself as its directory argument and the full path as the
        // name. The filters shown here test only the name's suffix.
        if ((whichFileNameFilter == null) || whichFileNameFilter.accept(externalDirFile, fileNamePath)) {
            newDirectoryFile = new File (FilenameUtils.removeExtension(fileNamePath));

            if (newDirectoryFile.isDirectory() || newDirectoryFile.mkdir()) {
                File newNameFile = new File(newDirectoryFile, fileName);

                // An existing file of the same name blocks the move. Null is then returned even
                // though the directory may already have been created.
                if (!newNameFile.isFile() && externalDirFile.renameTo(newNameFile)) {
                    return newDirectoryFile;
                }
            }
        }

        return null;
    }

    /**
     * Write a Cable ID list to given directory and project file
     * @param context Calling Activity's context
     * @param projectName Name of project directory to write the CSV file
     * @param cableCsvFile Name of the CSV file within the given project
     * @param cableIdList List of the Cable IDs to write
     * @return false if an exception occurred, true otherwise
     */
    public static boolean writeCableIdCsvFile(Context context, String projectName, String cableCsvFile, CableIdList cableIdList) {
        // Only the project directory is created here; its parent comes from getDir.
        File csvFileDir = new File(getDir(context, Common.DIRECTORY_CSV), project2filename(projectName));
        if (!csvFileDir.isDirectory()) {
            if (!csvFileDir.mkdir()) {
                return false;
            }
        }

        // The header and each row go through quote, one record per line ending in "\n", encoded as
        // UTF-8. An existing file of the same name is replaced.
        StringBuilder csvHeader = new StringBuilder(quote("Cable ID", "Cable Media", "Cable Type", "Updated At") + "\n");
        List<CableIdList.Item> items = cableIdList.getAll();
        File csvFile = new File (csvFileDir, project2filename(cableCsvFile));
        FileOutputStream outputStream = null;
        IOException exception = null;

        try {
            outputStream = new FileOutputStream(csvFile);
            outputStream.write(csvHeader.toString().getBytes(StandardCharsets.UTF_8));
            for (CableIdList.Item item : items) {
                outputStream.write((quote(item.asArray()) + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            exception = e;
        } catch (Exception e) {
            exception = new IOException("Non-IO Exception: " + e.getLocalizedMessage());
        } finally {
            exception = closeStream(outputStream, flushStream(outputStream, exception));
        }

        // True only if every write, the flush and the close all succeeded.
        return exception == null;
    }

    /**
     * Read the CSV file from the given project into the Cable ID List given
     * @param context Calling Activity's context
     * @param projectName Name of project directory from which the CSV file should be read.
     * @param cableCsvFile Name of the CSV file within the given project to be read
     * @param headerData Recipient of the header information
     * @param cableIdList Recipient of the data OR null to read only header data
     * @return passFailCount Number of Cable IDs read into the List
     */
    public static PassFailCount readCableIdCsvFile(@NonNull Context context, @NonNull String projectName, @NonNull String cableCsvFile,
                                                   @Nullable CableIdList.Item headerData, @Nullable CableIdList cableIdList) {
        InputStreamReader reader = null;
        File csvFileDir = new File(getDir(context, Common.DIRECTORY_CSV), project2filename(projectName));
        File csvFile = new File (csvFileDir, project2filename(cableCsvFile));
        PassFailCount passFailCount = new PassFailCount();
        IOException exception = null;

        try {
            // A throwaway header item is used when the caller passes none.
            if (headerData == null) headerData = new CableIdList.Item("", "", "", "");

            reader = new InputStreamReader(new FileInputStream(csvFile), StandardCharsets.UTF_8);
            CSVParser csvParser = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader);
            // The column names looked up in each record are whatever headerData holds after taking
            // the parsed header map.
            headerData.setHeaderData(csvParser.getHeaderMap());

            String[] headerNames = headerData.asArray();
            // One array is refilled and passed to add for every record.
            String[] csvItemData = new String[headerNames.length];

            for (CSVRecord csvRecord : csvParser) {
                for (int ix = 0; ix < headerNames.length; ix++) {
                    // A name missing from the file's header makes get throw. That is caught as a
                    // non-IO error, leaving the records read so far counted as passes and adding
                    // one fail.
                    csvItemData[ix] = csvRecord.get(headerNames[ix]);
                }
                if (cableIdList != null) cableIdList.add(csvItemData);
                passFailCount.mPass++;
            }
        } catch (IOException e) {
            exception = e;
        } catch (Exception e) {
            exception = new IOException("Non-IO Exception: " + e.getLocalizedMessage());
        } finally {
            // mFail ends at most 1. A missing file gives 0 passes and 1 fail.
            if (closeStream(reader, exception) != null) passFailCount.mFail++;
        }

        return passFailCount;
    }

    /**
     * PD3 filename filter filters out all but PD3 files
     */
    public static FilenameFilter pd3FilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(FILEEXT_PD3);
        }
    };

    /**
     * BLF filename filter filters out all but BLF files
     */
    public static FilenameFilter blfFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(FILEEXT_BLF);
        }
    };

    /**
     * Create a zip file out of a given source
     * @param sourcePath Full path to the file to be zipped
     * @param targetZipPath Full path name including the zip file name of the zipped file
     * @param entryName Entry name to be used within the zip
     * @return null if no problem, IOException's localizedMessage otherwise
     */
    public static String zipIt(@NonNull String sourcePath, @NonNull String targetZipPath, @NonNull String entryName ) {
        ZipOutputStream outputStream = null;
        FileInputStream in = null;
        IOException exception = null;

        // Returns null on success, otherwise the message of the first exception.
        try {
            outputStream = new ZipOutputStream(new FileOutputStream(targetZipPath));
            outputStream.putNextEntry(new ZipEntry(entryName));
            in = new FileInputStream (sourcePath);
            IOUtils.copy (in, outputStream);
        } catch (IOException e) {
            exception = e;
        } catch (Exception e) {
            exception = new IOException("Non-IO Exception: " + e.getLocalizedMessage());
        } finally {
            // The zip stream is flushed and closed before the source. Closing the ZipOutputStream
            // finishes the archive, so a failure there is reported as an error.
            exception = flushStream (outputStream, exception);
            exception = closeStream (in, closeStream (outputStream, exception));
        }

        return exception != null ? exception.getLocalizedMessage() : null;
    }

    /**
     * Mutable boolean holder
     */
    static public class MutableBoolean {
        public boolean value;
    }

    /**
     * Flush a stream and return given error if previously set
     * @param flushable Object that possibly has been opened for writing
     * @param priorException Exception to be returned if it exists
     * @return Returned exception (possibly prior) or any generated by flush()
     */
    @Nullable
    private static IOException flushStream(@Nullable Flushable flushable, @Nullable IOException priorException) {
        // The prior exception always wins, so calls can be chained and report the earliest
        // failure; a null stream passes the prior value through.
        if (flushable != null) try {
            flushable.flush();
        } catch (IOException e) {
            if (priorException == null) priorException = e;
        }

        return priorException;
    }

    /**
     * Close an open stream and return given error if previously set
     * @param closeable Object that possibly has been opened for reading
     * @param priorException Exception to be returned if it exists
     * @return Returned exception (possibly prior) or any generated by close()
     */
    @Nullable
    private static IOException closeStream(@Nullable Closeable closeable, @Nullable IOException priorException) {
        // Same rule as flushStream: a close failure is reported only if nothing failed before it.
        if (closeable != null) try {
            closeable.close();
        } catch (IOException e) {
            if (priorException == null) priorException = e;
        }

        return priorException;
    }

    /**
     * Select an HTML file for the help system based on the district and the given file name
     * @param configuration Configuration with the Locale - language and country
     * @param defaultHelpFileName Name to be used if the district requires nothing fancy
     * @return Returned file name based on given parameters
     */
    public static String getHelpFileName(Configuration configuration, String defaultHelpFileName) {
        // Codes are upper-cased before comparison. en_US uses the default name, zh_SG maps to
        // "ZH+CN.html", fr_CA gives "FR+CA.html", and de_DE gives "DE.html".
        String helpFileName;
        String languageCode = configuration.locale.getLanguage().toUpperCase();
        String countryCode = configuration.locale.getCountry().toUpperCase();

        if (languageCode.equals("EN") && countryCode.equals("US")) {
            helpFileName = defaultHelpFileName;
        } else if (languageCode.equals("ZH") && countryCode.equals("SG")) {
            helpFileName = "ZH+CN.html";
        } else if (mCountrySet.contains(countryCode)) {
            helpFileName = languageCode + "+" + countryCode + ".html";
        } else {
            helpFileName = languageCode + ".html";
        }

        return helpFileName;
    }

    /**
     * See if a .htm or .html assets file exists and is can be read
     * @param context Application or Activity context
     * @param path Path to the .htm or .html help file
     * @param helpFileName Name of the file including extension as requested by getHelpFileName
     * @return TRUE if the named asset exists or FALSE otherwise
     */
    public static boolean checkAssetExist(Context context, String path, String helpFileName) {
        InputStream in = null;
        IOException exception = null;

        try {
            in = context.getAssets().open(path + File.separatorChar + helpFileName);
        } catch (IOException e) {
            exception = e;
        } finally {
            exception = closeStream(in, exception);
        }

        // The asset is opened only to test for it. The result is true only if it opened and closed
        // without error.
        return in != null && exception == null;
    }
}
