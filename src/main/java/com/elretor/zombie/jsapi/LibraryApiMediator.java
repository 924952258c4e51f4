/*
 * Mediator for the library page: it responds to LibraryAPIReady and LibraryAPIActions events and
 * routes each action to one of eight services, keyed by the service's getName value.
 */
package com.elretor.zombie.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator extends JsApiMediator
{
	// Services exposed to the library page
	@Inject AnalyticsApi _analyticsApi;
	@Inject AuthenticationApi _authenticationApi;
	@Inject ConfigurationApi _configurationApi;
	@Inject DeviceApi _deviceApi;
	@Inject DialogApi _dialogApi;
	@Inject LibraryApi _libraryApi;
	@Inject SettingsApi _settingsApi;
	@Inject TransactionApi _transactionApi;
	
	public LibraryApiMediator(WebView webView)
	{
		// The superclass constructor performs the injection, so the service fields are non-null
		// only after this call.
		super(webView);
		
		// The insertion order of this linked map sets the order of entries in the _initialize
		// message. A duplicate name would replace the earlier service.
		_services.put(_authenticationApi.getName(), _authenticationApi);
		_services.put(_libraryApi.getName(), _libraryApi);
		_services.put(_transactionApi.getName(), _transactionApi);
		_services.put(_dialogApi.getName(), _dialogApi);
		_services.put(_deviceApi.getName(), _deviceApi);
		_services.put(_configurationApi.getName(), _configurationApi);
		_services.put(_analyticsApi.getName(), _analyticsApi);
		_services.put(_settingsApi.getName(), _settingsApi);
		
	}

	@Override
	protected String getJsApiReadyEventType()
	{
		return "LibraryAPIReady";
	}
	
	@Override
	protected String getJsApiActionsEventType()
	{
		return "LibraryAPIActions";
	}
}
