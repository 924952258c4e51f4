/*
 * Registers seven JavaScript API services in the inherited _services collection, each under the
 * name its getName returns, and supplies the two event-type names that JsApiMediator uses for this
 * bridge.
 */
package com.elretor.zombie.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator
{
    @Override
    protected String getJsApiReadyEventType()
    {
        return "ReadingAPIReady";
    }

    @Override
    protected String getJsApiActionsEventType()
    {
        return "ReadingAPIActions";
    }


    public ReadingApiMediator(WebView webView)
    {
        super(webView);

        _services.put(_readingApi.getName(), _readingApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_folioDataApi.getName(), _folioDataApi);

    }

    /**
     * ReadingApiMediator$$InjectAdapter.injectMembers fills these package-private fields by
     * assigning them directly.
     */
    @Inject
    DeviceApi _deviceApi;

    @Inject
    ConfigurationApi _configurationApi;

    @Inject
    DialogApi _dialogApi;

    @Inject
    ReadingApi _readingApi;

    @Inject
    TransactionApi _transactionApi;

    @Inject
    AnalyticsApi _analyticsApi;

    @Inject
    FolioDataApi _folioDataApi;

}
