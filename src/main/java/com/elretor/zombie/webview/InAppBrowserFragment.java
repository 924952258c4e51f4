/*
 * Shows a URL inside the app in a WebView, with a custom action bar holding back, forward,
 * cancel/refresh and open-externally buttons. The constructor pulls the three dependencies from
 * the application graph. onCreateView builds the view once, configures zoom and the wide viewport,
 * attaches the in-app client and a chrome client, and loads the "url" extra from the hosting
 * activity's intent. Progress callbacks from the chrome client drive the progress bar, swap the
 * cancel/refresh icon and re-evaluate which navigation buttons are enabled.
 */
package com.elretor.zombie.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.web.WebViewUtils;

import javax.inject.Inject;

/**
 * Used to display a Uri inside of the App without the outside browser.
 */
public class InAppBrowserFragment extends Fragment {

	/**
	 * Filled in by the application graph from the constructor.
	 */
	@Inject WebViewUtils _webViewUtils;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject WebViewClientFactory _webViewClientFactory;

	/**
	 * Cached root view; when it is non-null, onCreateView reuses it instead of inflating again and
	 * reloading the page.
	 */
	private ViewGroup _containerView = null;
	private WebView _webView = null;

	/**
	 * The bar that lays on top of the webview showing progress on pages
	 */
	private ProgressBar _progressBar = null;

	private ImageButton _backButton = null;
	private ImageButton _forwardButton = null;
	private ImageButton _cancelRefreshButton = null;
	private ImageButton _externalButton = null;

	/**
	 * The URL read from the intent's "url" extra in onCreateView.
	 */
	private String _url = null;

	public InAppBrowserFragment() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onDestroy() {
		// Requires onCreateView to have run, since _webView is only assigned there.
		_webView.loadUrl("about:blank");
		super.onDestroy();
	}

	private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One button does both jobs: at full progress (100) the page is reloaded, and at
			// anything lower the load in flight is stopped; updateProgress swaps the icon to
			// match.
			if (_webView.getProgress() == 100) {
				_webView.reload();
			} else {
				_webView.stopLoading();
			}
		}
	};

	private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_webView.goBack();
			// History changes right after navigating, so the buttons are re-evaluated now rather
			// than on the next progress tick.
			updateNavigationButtons();
		}
	};

	private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_webView.goForward();
			updateNavigationButtons();
		}
	};

	private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The page currently shown is handed to the external handler, not the originally
			// requested _url.
			Uri externalUri = Uri.parse(_webView.getUrl());
			_externalIntentHandler.handleUri(externalUri);
		}
	};

	private final WebChromeClient _webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Every tick, e.g. 40 then 100, updates the bar and icon and also refreshes
			// back/forward, since history can change mid-load.
			updateProgress(newProgress);
			updateNavigationButtons();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// On the reuse path, the kept view is detached from its previous parent, because a view
		// can have only one parent. The page is not reloaded; only the action bar is rebuilt.
		if (_containerView != null) {
			if( _containerView.getParent() instanceof ViewGroup ) {
				((ViewGroup)_containerView.getParent()).removeView(_containerView);
			}

			updateActionBar(inflater);

			return _containerView;
		}

		this._containerView =
				(ViewGroup) inflater.inflate(R.layout.in_app_browser_fragment, null);

		this._webView = (WebView) _containerView.findViewById(R.id.wv_content);

		this._progressBar = (ProgressBar) _containerView.findViewById(R.id.pb_progress);

		// Must come after _webView is looked up, because updateActionBar reads its progress and
		// history.
		updateActionBar(inflater);

		// Viewer settings are applied first, so the settings below win wherever they overlap.
		_webViewUtils.applyViewerConfig(_webView);

		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);

		_webView.getSettings().setSupportZoom(true);
		_webView.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays enabled while the on-screen zoom controls are hidden.
		_webView.getSettings().setDisplayZoomControls(false);

		_webView.setWebViewClient( _webViewClientFactory.createInAppBrowserClient() );
		_webView.setWebChromeClient(_webChromeClient);

		// If the intent carries no extras, extras is null and getString throws
		// NullPointerException.
		Bundle extras = this.getActivity().getIntent().getExtras();
		_url = extras.getString("url");
		_webView.loadUrl(_url);

		return _containerView;
	}

	/**
	 * <p>
	 * This is all the custom back and forward and cancel/refresh buttons in the actionbar.
	 * </p>
	 */
	private void updateActionBar(LayoutInflater inflater) {
		// Each call installs a freshly inflated custom view, so the buttons are replaced and their
		// listeners wired again.
		ActionBar actionBar = this.getActivity().getActionBar();
		// Passing 0 with a mask clears only the masked option, here the home icon and then the
		// title.
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayShowCustomEnabled(true);

		View customActionBar = inflater.inflate(R.layout.in_app_browser_actionbar, null);
		actionBar.setCustomView(customActionBar);

		_backButton = (ImageButton) customActionBar.findViewById(R.id.ib_back);
		_backButton.setOnClickListener(_goBackClickListener);

		_forwardButton = (ImageButton) customActionBar.findViewById(R.id.ib_forward);
		_forwardButton.setOnClickListener(_goForwardClickListener);

		updateNavigationButtons();

		_cancelRefreshButton = (ImageButton) customActionBar.findViewById(R.id.ib_cancel_refresh);
		_cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);

		// Runs only after _cancelRefreshButton is assigned, because updateProgress changes its
		// icon; this syncs the new bar with any load already in progress.
		updateProgress( _webView.getProgress() );

		_externalButton = (ImageButton) customActionBar.findViewById(R.id.ib_external);
		_externalButton.setOnClickListener(_openExternalClickListener);
	}

	/**
	 * <p>
	 * Updates the enabled/disabled state of the back and forward buttons based on the webview state.
	 * </p>
	 */
	private void updateNavigationButtons() {
		// Needs both buttons set by updateActionBar; the chrome client calls this on every
		// progress tick.
		_backButton.setEnabled(_webView.canGoBack());
		_forwardButton.setEnabled(_webView.canGoForward());
	}

	private void updateProgress(int progress) {
		// This prevents us from trying to adjust buttons when this view isn't attached
		if( !this.isAdded() ) return;

		// The bar is shown and the icon switched to cancel only on the change from hidden, so
		// repeated ticks below 100 just move the bar.
		if (progress < 100 && _progressBar.getVisibility() == ProgressBar.GONE) {
			_progressBar.setVisibility(ProgressBar.VISIBLE);
			_cancelRefreshButton.setImageResource(R.drawable.ic_action_cancel);
			_cancelRefreshButton.setContentDescription( getResources().getString(R.string.action_cancel) );
		}

		_progressBar.setProgress(progress);

		// At 100 the load counts as finished: the bar is hidden and the icon goes back to refresh,
		// matching the reload branch of the listener.
		if (progress == 100) {
			_progressBar.setVisibility(ProgressBar.GONE);
			_cancelRefreshButton.setImageResource(R.drawable.ic_action_refresh);
			_cancelRefreshButton.setContentDescription( getResources().getString(R.string.action_refresh) );
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The null check covers pause or resume before onCreateView has built the WebView;
		// forwarding lets the WebView pause and resume its own work.
		if( _webView != null ) _webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if( _webView != null ) _webView.onResume();
	}
}
