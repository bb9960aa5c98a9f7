/*
 * Builds a bare WebView as the fragment's whole view and loads the "weburl" argument into it on
 * creation. Nothing is inflated and the container is not used.
 */
package org.norraren.android.snapshop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page named by the "weburl" argument.
 */
public class WebViewCtrlFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// links open in this view, not in the browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("weburl"));
		return webView;
	}
}
