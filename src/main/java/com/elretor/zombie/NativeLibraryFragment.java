/*
 * Shows the library cover grid with a progress indicator, an optional info panel and an overflow
 * menu for sign-in, subscription, privacy policy, about and settings. Its fields are injected from
 * the application graph when it is constructed, and it is retained across activity re-creation.
 * onCreate adds handlers to the library-model, network and authentication signals, and onDestroy
 * removes them. Library refreshes start from onResume, from a network reconnect while an update is
 * still owed, and after a completed sign-in or subscription; every one of them goes through
 * updateLibrary, which may first ask before downloading on a metered network. Handlers post their
 * view changes through runOnUiThread.
 */
package com.elretor.zombie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.elretor.zombie.analytics.TrackerServiceUtils;
import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.auth.ISignInHandler;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.library.CoverAdapter;
import com.elretor.zombie.library.CoverGridView;
import com.elretor.zombie.library.LibraryInfoView;
import com.elretor.zombie.library.PreviewCachingStrategy;
import com.elretor.zombie.library.PreviewCachingStrategyFactory;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.model.LibraryViewModel;
import com.elretor.zombie.library.operation.LibraryUpdate;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.library.operation.OperationState;
import com.elretor.zombie.library.operation.SignIn;
import com.elretor.zombie.library.operation.SignOut;
import com.elretor.zombie.library.operation.Subscribe;
import com.elretor.zombie.library.operation.exceptions.DistributionException;
import com.elretor.zombie.library.operation.exceptions.PurchasingException;
import com.elretor.zombie.library.preview.FolioPreviewProvider;
import com.elretor.zombie.library.settings.SettingsActivity;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.placeholder.SdcardBrowserActivity;
import com.elretor.zombie.purchasing.PurchasingService;
import com.elretor.zombie.purchasing.PurchasingServiceFactory;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.AlertUtils;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.PdfUtils;
import com.elretor.zombie.utils.PreferencesService;
import com.elretor.zombie.utils.UriUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Implements ISignInHandler so the sign-in flow can call signIn here and have the library
 * refreshed once it completes.
 */
public class NativeLibraryFragment extends Fragment implements ISignInHandler {

	@Inject PreviewCachingStrategyFactory _cachingStrategyFactory;
	@Inject LibraryModel _libraryModel;
	@Inject LibraryViewModel _libraryViewModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject FolioPreviewProvider _previewProvider;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject BackgroundExecutor _executor;
    @Inject NetworkUtils _networkUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;
    @Inject TrackerServiceUtils _trackerServiceUtils;
    @Inject AlertUtils _alertUtils;

    /**
     * Exists only between onStart and onStop, where it is registered as both the adapter's data
     * set observer and the grid's scroll listener.
     */
    private PreviewCachingStrategy _cachingStrategy = null;
    /**
     * Reset to true on every onStart and cleared only when a LibraryUpdate completes; while it
     * stays true, a network reconnect triggers another update attempt.
     */
    private boolean _libraryUpdateNeeded = true;
    /**
     * Set at the end of onCreateOptionsMenu; workaroundMenuPrerendering does nothing until then.
     */
    private boolean _optionsMenuCreated = false;
    /**
     * updateLibrary posts a new metered-network dialog only while this is null; each of the three
     * dialog buttons resets it to null.
     */
    private AlertDialog _meteredAlertDialog = null;

    /**
     * Constant false, so onCreateOptionsMenu takes the branch that removes the search item.
     */
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private final boolean _folioFilterOn = false;

    @SuppressWarnings("UnusedDeclaration")
    private MenuItem _searchItem;

    private SearchView _searchView;

    public NativeLibraryFragment() {
        // Injection happens here rather than in onAttach, so every injected field is ready before
        // onCreate; a retained instance is not re-created on configuration changes, so its signal
        // registrations persist.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setRetainInstance(true);
    }

    /**
     * Watches two model properties: a new state-changing operation shows the progress bar, and a
     * subscription change rebuilds the menu.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
	    public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
	        for (PropertyChange<LibraryModel> change : changes) {
	            if (change.getPropertyName().equals("currentStateChangingOperation")) {
	                Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();
	                // Only updates, sign-outs and subscriptions get the progress bar and
	                // completion handler; other operation types, including SignIn, are ignored
	                // here.
	                if (currentOperation instanceof LibraryUpdate 
	                		|| currentOperation instanceof SignOut 
	                		|| currentOperation instanceof Subscribe) {
	                    // addOnce drops the handler after it fires, so each new operation needs
	                    // its own registration at the moment it starts.
	                    currentOperation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
	                    runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_progressBar.setVisibility(View.VISIBLE);
							}
						});
	                }
	                // A Subscribe receives both handlers on its work-done signal: one hides the
	                // progress bar, the other shows a purchasing alert.
	                if(currentOperation instanceof Subscribe) {
	                	((Subscribe) currentOperation).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
	                }
	            }
	            if (change.getPropertyName().equals("isCurrentlySubscribed")) {
	            	workaroundMenuPrerendering();
	            }
	        }
	    }
	};

	private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>() {
		public void onDispatch(Operation<Void> operation) {
			Throwable throwable = operation.getThrowable();
			// Only purchasing failures produce an alert; alert itself ignores a message id of 0.
			if (throwable instanceof PurchasingException) {
				PurchasingException pEx = (PurchasingException) throwable;
				alert(pEx.getAlertMessageId());
			}
		}
	};

	private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo info) {
			// A reconnect starts an update only while one is still owed, the network reports
			// connected and no state-changing operation is running, so it never starts a second
			// operation alongside a running one.
			if (_libraryUpdateNeeded && info != null && info.isConnected()) {
				if (_libraryModel.getCurrentStateChangingOperation() == null) {
					updateLibrary();
				}
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>() {
		public void onDispatch(Operation<Void> operation) {
			if (operation instanceof LibraryUpdate) {
	        	// A completed update settles the debt; a failure leaves the flag set so the next
	        	// reconnect retries.
	        	if (operation.getState() == OperationState.COMPLETED) {
					_libraryUpdateNeeded = false;
	        	} else {
	        		Throwable exception = operation.getThrowable();
	        		if (exception instanceof DistributionException) {
	        			DistributionException distributionException = (DistributionException) exception;
	        			// The invalid-ticket error code signs the user out; other distribution
	        			// errors are only left for a retry.
	        			boolean isInvalidTicket = distributionException.getErrorCode() == ViewerExceptionCode.INVALID_TICKET;
	        			if (isInvalidTicket) {
	        				_libraryModel.signOut();
	        			}
	        		}
	        	}
	        }
			
			// Runs for every finished operation, whatever its state, to hide the progress bar and
			// re-evaluate the info panel.
			runOnUiThread(new Runnable() {
				public void run() {
					_progressBar.setVisibility(View.INVISIBLE);
					setupLibraryInfoView();
				}
			});
		}
	};
	
	/**
	 * The sign-in menu title and the info panel both depend on authentication, so both are
	 * refreshed here.
	 */
	private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() {
		public void onDispatch(Boolean isAutenticated) {
			workaroundMenuPrerendering();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupLibraryInfoView();
				}
			});
		}
	};

	private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
	    public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
	        for (PropertyChange<LibraryModel> change : changes) {
	            if (change.getPropertyName().equals("isCurrentlySubscribed")) {
	            	workaroundMenuPrerendering();
	            }
	        }
	    }
	};

    /**
     * Added to the sign-in operation's removed signal; only a COMPLETED state refreshes the
     * library, so a failed sign-in leaves the library untouched.
     */
    private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>() {
        public void onDispatch(Operation<Void> operation) {
            if (OperationState.COMPLETED.equals(operation.getState())) {
                updateLibrary();
            }
        }
    };

	private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>() {
		public void onDispatch(Operation<Void> operation) {
			if (OperationState.COMPLETED.equals(operation.getState())) {
				updateLibrary();
			}
		}
	};

	/**
	 * The link acv:signIn opens the authentication flow; any other URL is opened with an
	 * ACTION_VIEW intent.
	 */
	private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener() {
		public void onClick(String url) {
			if (url.equals("acv:signIn")) {
				showAuthentication();
			} else {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
	};

	private LibraryInfoView _libraryInfoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Required for the fragment to receive the onCreateOptionsMenu and onPrepareOptionsMenu
		// callbacks.
		setHasOptionsMenu(true);

		_libraryModel.getChangedSignal().add(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
		_libraryModel.getChangedSignal().add(_subscribedChangeHandler);
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Removes exactly the handlers added in onCreate so the signals stop calling back into a
	    // destroyed fragment.
	    _libraryModel.getChangedSignal().remove(_libraryChangeHandler);
	    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
	    _authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
	    _libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
	    // attachToRoot is false because the fragment manager attaches the returned view itself.
	    View rootView = inflater.inflate(R.layout.remote_library_view, container, false);

	    _progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
	    _progressBar.setIndeterminate(true);

	    _gridView = (CoverGridView) rootView.findViewById(R.id.library_dock_shelf);

	    // The info panel exists only in the content-viewer configuration; setupLibraryInfoView
	    // returns early otherwise, so the null _libraryInfoView is never touched.
	    if(_settingsService.isAdobeContentViewer()) {
	        // Add the library info view to the root layout
	        FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.library_root);
	        inflater.inflate(R.layout.library_info_view, layout);
	        _libraryInfoView = (LibraryInfoView) rootView.findViewById(R.id.library_info_view);
	        _libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
	        setupLibraryInfoView();
	    }

	    // The adapter starts from the view model's current folio list; the asynchronous call that
	    // follows refreshes that list afterwards.
	    final CoverAdapter adapter = new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider, _libraryViewModel.getDisplayableFolios());
	    _libraryViewModel.updateDisplayableFoliosAsync();

	    _gridView.setAdapter(adapter);

	    return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Marks an update as owed on every start so a reconnect after returning to the screen can
		// retry.
		_libraryUpdateNeeded = true;
		// Needs _gridView and its adapter from onCreateView; onStop undoes both registrations.
		_cachingStrategy = _cachingStrategyFactory.create(_gridView);
	    _gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
	    _gridView.setOnScrollListener(_cachingStrategy);
	}

	@Override
	public void onResume() {
	    super.onResume();

	    final Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
	    // The opt-in prompt appears only when the setting is true and the preference has never
	    // been stored, that is, when its value is still null.
	    if (showOptInDialog != null && showOptInDialog == true) {
	        final Boolean wasPrompted = _preferencesService.getBoolean(R.string.preferences_analytics_enable_usage_tracker_prompt_shown);
	        final boolean showPrompt = (wasPrompted == null);
	        if (showPrompt) {
	            _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
	        }
	    }

	    // Every resume requests an update, subject to the metered-network check.
	    updateLibrary();
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // Reverses onStart first, then frees the preview memory cache and bitmap resources while
	    // the grid is not visible.
	    _gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
	    _gridView.setOnScrollListener(null);
	    _cachingStrategy = null;
	    _previewProvider.stopCachingAndClearMemoryCache();
	    _bitmapFactory.releaseResources(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.overflow_menu, menu);

	    // The sign-in entry is dropped when no integrator id is configured but an account id is.
	    if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId")) &&
	            !Strings.isNullOrEmpty(_settingsService.getString("AccountId"))) {
	        menu.removeItem(R.id.library_action_signin);
	    }

	    // showSubscription reads this same product key, so the subscribe entry is kept only when
	    // the key is configured.
	    if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription"))) {
	        menu.removeItem(R.id.library_action_subscribe);
	    }

	    final String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
	    // Keeps the privacy entry only for a valid URI that is not a file URI, which is the value
	    // onOptionsItemSelected later parses.
	    if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl)) {
	        menu.removeItem(R.id.library_action_privacy_policy);
	    }

	    // Remove the developer entries.
	    menu.removeItem(R.id.library_action_sdcard_browser);
	    // These entries are removed regardless of configuration, along with the SD card browser
	    // entry.
	    menu.removeItem(R.id.library_action_update_library);
	    menu.removeItem(R.id.library_action_toggle_engrave);
	    menu.removeItem(R.id.library_action_toggle_mupdf);

	    // Search Folio
	    if (_folioFilterOn) {
	        _searchItem = menu.findItem(R.id.library_action_search);
	        setupSearchView();
	    } else {
	        menu.removeItem(R.id.library_action_search);
	    }
	    // From now on, the signal handlers may invalidate the menu so it is rebuilt for the
	    // current state.
	    _optionsMenuCreated = true;
	}

	/**
	 * Prepare the Screen's standard options menu to be displayed.  This is
	 * called right before the menu is shown, every time it is shown.  You can
	 * use this method to efficiently enable/disable items or otherwise
	 * dynamically modify the contents.
	 *
	 * @param menu The options menu as last shown or first initialized by
	 *             onCreateOptionsMenu().
	 * @see #setHasOptionsMenu
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);

	    // Items removed in onCreateOptionsMenu are absent here, hence the null checks.
	    MenuItem signInItem = menu.findItem(R.id.library_action_signin);
	    if (signInItem != null) {
	        if (_libraryModel.isSignedIn()) {
	        	signInItem.setTitle(getResources().getString(R.string.library_menu_sign_out));
	        } else {
	        	signInItem.setTitle(getResources().getString(R.string.library_menu_sign_in));
	        }
	    }
	    final MenuItem subscribeItem = menu.findItem(R.id.library_action_subscribe);
	    if (subscribeItem != null) {
	        if (_libraryModel.isCurrentlySubscribed()) {
	            subscribeItem.setVisible(false);
	        } else {
	            subscribeItem.setVisible(true);
	        }
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The single sign-in item toggles: it signs out when the user is signed in and opens
	    // authentication otherwise, matching the title set in onPrepareOptionsMenu.
	    if (item.getItemId() == R.id.library_action_signin) {
	        if (_libraryModel.isSignedIn()) {
	            _libraryModel.signOut();
	        } else {
	            showAuthentication();
	        }
	    }
	    else if(item.getItemId() == R.id.library_action_subscribe) {
	    	showSubscription();
	    } else if (item.getItemId() == R.id.library_action_privacy_policy) {
	        final Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
	        _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
	    }
	    else if (item.getItemId() == R.id.library_action_about) {
	        showAboutDialog();
	    }
	    else if (item.getItemId() == R.id.library_action_sdcard_browser) {
	        final Intent intent = new Intent(getActivity(), SdcardBrowserActivity.class);
	        startActivityForResult(intent, 0);
	    }
	    else if (item.getItemId() == R.id.library_action_update_library) {
	        updateLibrary();
	    }
	    else if (item.getItemId() == R.id.library_action_toggle_engrave) {
	        // Flips a static flag, so the change applies across the whole process rather than to
	        // this fragment alone.
	        PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
	    }
	    else if (item.getItemId() == R.id.library_action_toggle_mupdf) {
	        PdfUtils.enableMuPDF = !PdfUtils.enableMuPDF;
	    }
	    else if (item.getItemId() == R.id.library_action_settings) {
	        final Intent intent = new Intent(getActivity(), SettingsActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        startActivityForResult(intent, 0);
	    }

	    // The superclass result is returned even for items handled above.
	    return super.onOptionsItemSelected(item);
	}

	public void showAuthentication() {
	    // Does nothing unless the hosting activity is a LibraryActivity.
	    if (getActivity() instanceof LibraryActivity) {
	        ((LibraryActivity) getActivity()).showAuthentication();
	    }
	}

	public void showSubscription() {
	    // The activity is captured on the calling thread and handed to the purchase call running
	    // on the executor.
	    final LibraryActivity activity = (LibraryActivity) getActivity();
	    _executor.execute(new Runnable() {

	        @Override
	        public void run() {
	            try {
	                final String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
	                PurchasingService.PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService().purchase(activity, productId, "");
	                // An ERROR response, meaning cancelled or failed, is only logged; any other
	                // response goes on to subscribe.
	                if (purchaseResponse.response == PurchasingService.Response.ERROR) {
	                    DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
	                    return;
	                }
	                subscribe(productId, purchaseResponse);
	            } catch (Exception e) {
	                DpsLog.i(DpsLogCategory.PURCHASING, e, "[%s] Something went wrong while purchasing a subscription %s", _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
	            }
	        }
	        
	    });
	}

	private void showAboutDialog() {
	    // Built as the app name, a blank line, then the marketing version. Next comes the client
	    // version in parentheses, or, when it is empty, the compact viewer version with a v
	    // prefix, for example (v3.1). The content-viewer configuration appends the legal text
	    // after another blank line.
	    String aboutText = getResources().getString(R.string.app_name) + "\n\n";

	    final String marketingVersion = _deviceUtils.getMarketingVersion();
	    if (!Strings.isNullOrEmpty(marketingVersion)) {
	        aboutText += marketingVersion;
	    }
	    final String clientVersion = _deviceUtils.getClientVersion();
	    if (!clientVersion.isEmpty()) {
	        aboutText += "\n(" + clientVersion + ")";
	    } else {
	        aboutText += "\n(v" + MainApplication.VIEWER_VERSION.toCompactString() + ")";
	    }

	    if (_settingsService.isAdobeContentViewer()) {
	        aboutText += "\n\n";
	        aboutText += getResources().getString(R.string.legal_copy);
	    }

	    // The dialog uses the application's current activity rather than getActivity, and logs an
	    // error when there is none.
	    final Activity currentActivity = MainApplication.getCurrentActivity();
	    if (currentActivity != null) {
	        new AlertDialog.Builder(currentActivity)
	            .setMessage(aboutText)
	            .setPositiveButton(R.string.ok, null)
	            .show();
	    } else {
	        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
	    }
	}

	/**
	 * The activity is captured on the calling thread; a messageId of 0 shows nothing.
	 */
	private void alert(final int messageId) {
	    final Activity activity = getActivity();
	    runOnUiThread(new Runnable() {
	        public void run() {
	            if (messageId != 0) {
	                new AlertDialog.Builder(activity).setMessage(messageId).setPositiveButton(R.string.ok, null).show();
	            }
	        }
	    });
	}

	/**
	 * Invalidates the options menu once it has been created, so that it is rebuilt
	 * for the current sign-in and subscription state.
	 */
	private void workaroundMenuPrerendering() {
	    // Invalidating before the menu exists is unnecessary; the posted runnable re-checks the
	    // activity because the fragment may be detached by the time it runs.
	    if (_optionsMenuCreated) {
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                //Verify the activity is available before calling invalidate.
	                if (getActivity() != null) {
	                    getActivity().invalidateOptionsMenu();
	                }
	            }
	        });
	    }
	}

	private void setupLibraryInfoView() {
	    if(!_settingsService.isAdobeContentViewer()) {
	        return;
	    }

	    // The panel is hidden when the user is authenticated or the library already has folios, so
	    // it shows only for an unauthenticated, empty library.
	    if (_authenticationProvider.isAuthenticated() 
	        		|| ! _libraryModel.getFolios().isEmpty()) {
	        _libraryInfoView.setVisibility(View.INVISIBLE);
	    } else {
	        _libraryInfoView.setVisibility(View.VISIBLE);
	    }
	}

	private void runOnUiThread(Runnable runnable) {
	    _threadUtils.runOnUiThread(runnable);
	}

	private void updateLibrary() {
	    // A preference that was never set is null and is treated as false.
	    Boolean allowMeteredDownloads = _preferencesService.getBoolean(R.string.library_download_metered_key);

	    if (allowMeteredDownloads == null) {
	        allowMeteredDownloads = false;
	    }

	    // For example, with zero folios on a metered network and no stored preference, the dialog
	    // appears; if any of those conditions fails, the update starts immediately.
	    if (_libraryModel.getFolios().size() == 0 && _networkUtils.isNetworkMetered()
	            && allowMeteredDownloads != true) {
	        if (_meteredAlertDialog == null) {
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                    builder.setTitle(R.string.alert_metered_network_title);
	                    builder.setMessage(R.string.alert_metered_network_message);
	                    // The dialog cannot be cancelled, so one of the three buttons always runs
	                    // and resets _meteredAlertDialog.
	                    builder.setCancelable(false);
	                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
	                            _libraryModel.update();
	                            _meteredAlertDialog = null;
	                            dialog.dismiss();
	                        }
	                    });
	                    // Stores the always-allow preference before updating, so later calls skip
	                    // the dialog; No only dismisses the dialog without updating.
	                    builder.setNeutralButton(R.string.yes_always, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
	                            _preferencesService.setBoolean(R.string.library_download_metered_key, true);
	                            _libraryModel.update();
	                            _meteredAlertDialog = null;
	                            dialog.dismiss();
	                        }
	                    });
	                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
	                            _meteredAlertDialog = null;
	                            dialog.dismiss();
	                        }
	                    });
	                    _meteredAlertDialog = builder.show();
	                }
	            });
	        }
	    } else {
	        _libraryModel.update();
	    }
	}

	private void setupSearchView() {
	    // The action view may be missing, in which case no listeners are set.
	    _searchView = (SearchView) _searchItem.getActionView();
	    if (_searchView != null) {
	        // Collapse the search item when it loses focus with an empty query
	        _searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View view, boolean focus) {
	                // The search item collapses only when it loses focus with an empty or null
	                // query.
	                if (!focus && (_searchView.getQuery() == null || _searchView.getQuery().length() == 0)) {
	                    _searchItem.collapseActionView();
	                    // Clear query
	                    _searchView.setQuery("", false);
	                }

	            }

	        });
	        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	            @Override
	            public boolean onQueryTextSubmit(String newText) {
	                // Submitting filters the grid and hides the soft keyboard; each text change
	                // filters the grid immediately.
	                informAdapterToProcessFilter(newText);
	                // Dismiss keyboard
	                InputMethodManager imm = (InputMethodManager) MainApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
	                return true;
	            }

	            @Override
	            public boolean onQueryTextChange(String query) {
	                informAdapterToProcessFilter(query);
	                return true;
	            }

	        });

	    }
	}

	private void informAdapterToProcessFilter(String constraint) {
	    // Then notify the CoverAdapter to process the filter
	    _libraryViewModel.setFilterConstraint(constraint);
	    ListAdapter adapter = _gridView.getAdapter();
	    if (adapter instanceof HeaderViewListAdapter) {
	        // The grid may wrap the adapter in a header adapter, so it is unwrapped before the
	        // CoverAdapter check.
	        adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
	    }
	    if (adapter instanceof CoverAdapter) {
	        ((CoverAdapter) adapter).getFilter().filter(constraint);
	    }
	}

    @Override
    public SignIn signIn(String userName, String password) {
    	// A null result from the model is returned as is and gets no finished handler.
    	SignIn operation = _libraryModel.signIn(userName, password);
        if (operation != null) {
            operation.getRemovedSignal().addOnce(_signInFinishedHandler);
        }
        
        return operation;
    }

    private Subscribe subscribe(final String productId, final PurchasingService.PurchaseResponse purchaseResponse) {
        // When the model returns null, the call retries once the current state-changing operation
        // is removed, and each retry registers again if another operation is still running. The
        // first call still returns null.
        Subscribe operation = _libraryModel.subscribe(productId, purchaseResponse);
        if (operation != null) {
            operation.getRemovedSignal().addOnce(_subscribeFinishedHandler);
        } else {
            // Retry once the current state changing operation has been removed
            _libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
                public void onDispatch(Object object) {
                    subscribe(productId, purchaseResponse);
                }
            });
        }
        return operation;
    }

    /**
     * Set in onCreateView and used by onStart, onStop and the filter code.
     */
    private CoverGridView _gridView;

    private ProgressBar _progressBar;
}
