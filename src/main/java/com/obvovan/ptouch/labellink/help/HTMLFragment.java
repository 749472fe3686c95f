/*
 * Shows an HTML page in a WebView. The URL comes from the hosting context's getInfoPath when that
 * returns one, otherwise from the ARG_PATH argument. The host must implement FragmentListener,
 * which onAttach checks and onDetach clears. onCreate reads the argument into mPath,
 * onActivityCreated sets up the WebView and loads the first URL, and onResume reloads only when
 * the listener reports a path different from mPath.
 */
package com.obvovan.ptouch.labellink.help;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obvovan.ptouch.labellink.R;

public class HTMLFragment extends Fragment {

    public interface FragmentListener
    {
        @Nullable
        String getInfoPath();
    }

    public static final String ARG_PATH = "path-to-html";

    private FragmentListener mListener;
    /**
     * URL last selected for display; it starts as the argument value and is replaced by any
     * differing listener path.
     */
    private String mPath = null;
    private WebView mWebView = null;

    public HTMLFragment() {
    }

    /**
     * The arguments should carry the URL under ARG_PATH; setArguments stores them so onCreate can
     * read them.
     */
    public static HTMLFragment newInstance(Bundle arguments) {
        HTMLFragment fragment = new HTMLFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mPath = args.getString(ARG_PATH);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.html_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mWebView = getActivity().findViewById(R.id.html_container);
        WebSettings settings = mWebView.getSettings();
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Returning false from both overloads lets the WebView load each clicked link itself
        // instead of passing it to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        // Use the path from the listener if given and remember it as the current one.
        String path = null;
        if (mListener != null) {
            path = mListener.getInfoPath();
        }
        if (path != null) {
            if (!path.equals(mPath)) {
                mPath = path;
            }
        }
        // The listener's path, else the argument's; null only when neither gave one.
        mWebView.loadUrl(mPath);
    }

    @Override
    public void onResume() {
        String path = null;
        if (mListener != null) {
            path = mListener.getInfoPath();
        }

        // If the fragment was resumed with a different path than the currently loaded one, assume
        // that it should be changed.
        if (mWebView != null && path != null) {
            // For example, with mPath "a.html", a listener value "b.html" loads b.html, while
            // "a.html" or null reloads nothing.
            if (!path.equals(mPath)) {
                mPath = path;
                mWebView.loadUrl(path);
            }
        }
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host is not a FragmentListener, so mListener is set whenever the
        // fragment is attached.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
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
