/*
 * Collects analytics events from app code and from activity lifecycle callbacks, stamps each with
 * shared app, device and current-folio properties, and queues it on a background handler thread
 * that dispatches it to the event signal, whose only listener added here is the injected default
 * tracker. Setup is lazy: each tracking call first runs checkAnalyticsEnabledAndInitIfNeeded,
 * which caches the enabled decision and, on its first positive result, starts the thread, creates
 * the signal and fills the per-app properties. Callers supply folio context through setFolio,
 * setArticleInformation and trackFolioContentView, and getBasicEvent copies that context into
 * folio-related events. A change to the analytics preference clears the cached decision,
 * re-evaluates it, and publishes the result on the enabled-status signal.
 */
package com.elretor.zombie.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.google.common.base.Strings;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ConfigurationUtils;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.PreferencesService;
import com.elretor.zombie.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracker service receives tracking calls from various modules and activity lifecycle callbacks
 * and forwards the resulting events to the event listeners on a background thread.
 */
@Singleton
public class TrackerService implements Application.ActivityLifecycleCallbacks, SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback {

    /**
     * Null until analytics is first found enabled. After that it is never replaced, so it doubles
     * as the marker that one-time setup has run.
     */
    private Handler _handler;
    private HandlerThread _thread;
    /**
     * Cached result of checkAnalyticsEnabled. Null means the decision is not made yet, and
     * setTrackerEnabled puts it back to null to force a fresh check.
     */
    private Boolean _analyticsEnabled = null;
    
    /**
     * The adapter sets these fields after the constructor returns, so the constructor itself may
     * only touch the two parameters it receives.
     */
    @Inject PreferencesService _preferenceService;
    @Inject SignalFactory _signalFactory;
    @Inject SettingsService _settingsService;
    @Inject NetworkUtils _networkUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject OmnitureTracker _defaultTracker;

    private String _trackerServer;
    private String _appVersion;
    private String _osVersions;
    private String _subscriberId;
    private String _subscriberType;
    private String _currencyCode;
    private String _charSet;
    private String _publicationId;
    private String _reportSuiteId;
    private String _segmentId;
    private String _visitorId;
    private String _viewerVersion;
    private AnalyticsMarketPlace _marketplace;
    private AnalyticsMarketPlace _distributionChannel;
    private ViewerType _viewerType;
    private String _folioId;
    private String _folioName;
    private LayoutType _folioLayoutType;
    private SupportedOrientations _folioSupportedOrientations;
    /**
     * Current screen and stack positions. getBasicEvent turns them into strings for folio events,
     * so 3 becomes "3".
     */
    private int _screenIndex;
    private int _stackIndex;
    private String _contentTitle;
    private boolean _isStackAd;
    private PurchaseType _entitlementCategory;
    private SignalFactory.SignalImpl<TrackEvent> _eventSignal;
    /**
     * Set from isChangingConfigurations when the folio activity stops, and cleared when it resumes
     * again.
     */
    private boolean _folioActivityChangingConfiguration;
    private SignalFactory.SignalImpl<Boolean> _trackerEnabledStatusSignal;

    @Inject
    public TrackerService(PreferencesService preferenceService, SignalFactory signalFactory) {
        // Registers for lifecycle callbacks of every activity at construction, before analytics is
        // known to be enabled. Each track method then decides on its own whether to record
        // anything.
        MainApplication.getApplication().registerActivityLifecycleCallbacks(this);
        _preferenceService = preferenceService;
        _preferenceService.registerOnChangedListener(this);

        _signalFactory = signalFactory;
        // Created here rather than during lazy setup, so listeners can subscribe through
        // getTrackerEnabledSignal even while analytics is disabled.
        _trackerEnabledStatusSignal = _signalFactory.createSignal();
    }

    /**
     * Returns the cached enabled decision and, the first time it is true, builds the handler
     * thread, the handler, and the event signal with the default tracker as its listener, then
     * fills the per-app properties. If analytics is disabled afterwards, the thread stays up but
     * every call returns false. Re-enabling does not rebuild anything, because _handler is already
     * set.
     */
    private boolean checkAnalyticsEnabledAndInitIfNeeded(){
        if(_analyticsEnabled == null) {
            _analyticsEnabled = checkAnalyticsEnabled();
        }

        if(_analyticsEnabled) {
            if(_handler == null) {
                DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: Starting, thread loop created.");

                // new thread loop to handle messages
                _thread = new HandlerThread("TrackerService Thread");
                _thread.start();

                //start the handler to send messages
                Looper looper = _thread.getLooper();
                // This object serves as the handler's callback, so handleMessage runs on the
                // tracker thread, not on the caller's thread.
                _handler = new Handler(looper, this);
                _eventSignal = _signalFactory.createSignal();
                _eventSignal.add(_defaultTracker);
                initTrackerServiceProperties();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String prefTrackerEnabled = MainApplication.getAppContext().getString(R.string.PREF_ANALYTICS_ENABLED);
        // Matches any changed key that contains the preference name, not only an exact match.
        if(key.contains(prefTrackerEnabled)) {
            boolean enabled = sharedPreferences.getBoolean(prefTrackerEnabled, false);
            setTrackerEnabled(enabled);
            // Sends the re-evaluated decision, which may differ from the stored preference. For
            // example, if the preference is true but the settings have no account id, the signal
            // sends false.
            _trackerEnabledStatusSignal.dispatch(getTrackerEnabled());
        }
    }

    /**
     * Returns the current enable status whenever analytics tracker is enabled or disabled.
     * @return Signal return current enable status for tracker.
     */
    public Signal<Boolean> getTrackerEnabledSignal(){
        return _trackerEnabledStatusSignal;
    }

    /**
     * Decides from preferences and settings together. When the opt-in dialog setting is true,
     * analytics needs the user preference to be exactly true, so a null or false preference gives
     * false. In every case an Analytics/AccountId setting must exist. Example: ShowOptInDialog is
     * true, the preference is unset and an account id exists, so the result is false.
     */
    private Boolean checkAnalyticsEnabled() {
        Boolean isAnalyticsEnabled = _preferenceService.getBoolean(R.string.PREF_ANALYTICS_ENABLED);
        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        if(showOptInDialog != null && showOptInDialog && (isAnalyticsEnabled == null || isAnalyticsEnabled == false)){
            return false;
        }

        String analyticsAccountId = _settingsService.getString("Analytics/AccountId");
        if (analyticsAccountId == null) {
            return false;
        }

        return true;
    }

    /**
     * Clears the cache first so the next check re-reads preferences and settings. When enabling,
     * it records an analytics-enabled event, which triggers that check and, if the check passes,
     * the lazy setup.
     */
    protected void setTrackerEnabled(boolean enabled) {
        _analyticsEnabled = null;
        if(enabled) {
            trackAnalyticsEnabled();
        }
    }

    public boolean getTrackerEnabled() {
        // The check always leaves _analyticsEnabled non-null, so the unboxing below has a value to
        // read.
        checkAnalyticsEnabledAndInitIfNeeded();
        return _analyticsEnabled.booleanValue();
    }

    /**=========================================================================================================
     * Thread message handler
     **=========================================================================================================*/
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        if(!checkAnalyticsEnabledAndInitIfNeeded()) {
            return handled;
        }

        // Every message this class posts uses code 1 with a TrackEvent as its object. Any other
        // code is reported as not handled.
        if (msg.what == 1) {
            TrackEvent event = (TrackEvent) msg.obj;
            _eventSignal.dispatch(event);
            handled = true;
        }

        return handled;
    }

    /**=========================================================================================================
     * Init tracker service static properties
     *to be sent with every event
     **=========================================================================================================*/
    private  void initTrackerServiceProperties(){

        AnalyticsMarketPlace marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
        String analyticsAccountId = _settingsService.getString("Analytics/AccountId");
        if (analyticsAccountId != null) {
            setReportSuiteId(analyticsAccountId.trim());
        }
        else{
            // An empty id makes setReportSuiteId keep only its fixed prefix.
            setReportSuiteId("");
        }

        String analyticsAdobeSegmentId = _settingsService.getString("Analytics/SegmentId");
        if(analyticsAdobeSegmentId != null){
            setSegmentId(analyticsAdobeSegmentId.trim());
        }
        Context appContext = MainApplication.getAppContext();
        String analyticsPublicationId = _settingsService.getString("Analytics/PublicationId");
        if (analyticsPublicationId == null) {
            // When no publication id is configured, the app's package name is used instead.
            analyticsPublicationId = appContext.getPackageName();
        }
        setPublicationId(analyticsPublicationId.trim());


        // The installer package name can be null, for example on sideloaded installs, and
        // getDistributionChannel receives it as it is.
        String storeName = appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
        AnalyticsMarketPlace distributionChannel = AnalyticsMarketPlace.getDistributionChannel(storeName);

        if (ConfigurationUtils.isDevelopmentBuild(appContext)) {
            setViewerType(ViewerType.DEVELOPMENT);
        } else {
            setViewerType(ViewerType.DISTRIBUTION);
        }

        setAppVersion(_deviceUtils.getMarketingVersion());
        setOsVersion(Build.VERSION.RELEASE + "");
        setDistributionChannel(distributionChannel);
        setMarketplace(marketplace);
        setViewerVersion(MainApplication.VIEWER_VERSION);
        setVisitorId(_deviceUtils.getDeviceId());
        setCharSet("UTF-8");
        // These defaults apply to every event. Purchase tracking overrides currencyCode per event.
        setCurrencyCode("USD");
        setTrackerServer("dps.sc.omtrdc.net");

    }

    /**
     * To be used to track analytics enabled event.
     */
    private boolean trackAnalyticsEnabled() {
        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean returnVal = false;
        _networkUtils.updateNetworkInfo();
        TrackEvent event = getBasicEvent(TrackEventType.ANALYTICS_ENABLED);
        event.activity = MainApplication.getCurrentActivity();
        event.activityClassName = event.activity.getLocalClassName();
        Message msg = _handler.obtainMessage(1, event);
        returnVal = _handler.sendMessage(msg);

        return returnVal;
    }

    /**
     * To be used to track activity started event
     */
    private boolean trackActivityStarted(Activity activity) {
        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean returnVal = false;
        // Refreshes network state before getBasicEvent reads isOnline. The pause and resume paths
        // skip this and use whatever state was last read.
        _networkUtils.updateNetworkInfo();
        if (activity != null) {
            TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_START);
            event.activity = activity;
            event.activityClassName = activity.getLocalClassName();
            Message msg = _handler.obtainMessage(1, event);
            returnVal = _handler.sendMessage(msg);
        }

        return returnVal;
    }

    /**
     * To be used to track activity paused event
     */
    private boolean trackActivityPaused(Activity activity) {
        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean returnVal = false;
        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_PAUSE);
        event.activity = activity;
        event.activityClassName = activity.getLocalClassName();
        Message msg = _handler.obtainMessage(1, event);
        returnVal = _handler.sendMessage(msg);

        return returnVal;
    }

    /**
     * To be used to track activity resumed event
     */
    private boolean trackActivityResumed(Activity activity) {
        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean returnVal = false;
        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_RESUME);
        event.activity = activity;
        event.activityClassName = activity.getLocalClassName();
        Message msg = _handler.obtainMessage(1, event);
        returnVal = _handler.sendMessage(msg);

        return returnVal;
    }

    /**
     * To be used to track activity stopped event
     */
    private boolean trackActivityStopped(String activityClassName, boolean isChangingConfigurations) {
        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean returnVal = false;
        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_STOP);
        event.activityClassName = activityClassName;
        event.isChangingConfigurations = isChangingConfigurations;
        Message msg = _handler.obtainMessage(1, event);
        returnVal = _handler.sendMessage(msg);

        return returnVal;
    }

    /**
     * To be used to track activity destroyed event
     */
    private boolean trackActivityDestroyed(String activityClassName, boolean isChangingConfigurations) {
        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean returnVal = false;
        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
        event.activityClassName = activityClassName;
        event.isChangingConfigurations = isChangingConfigurations;
        Message msg = _handler.obtainMessage(1, event);
        returnVal = _handler.sendMessage(msg);

        return returnVal;
    }

    /**
     * Maps the display rotation to an analytics orientation relative to the device's natural
     * orientation. Example: a device whose natural orientation is portrait, at ROTATION_90, gives
     * LANDSCAPE, or LANDSCAPE_FLIPPED when the manufacturer check below sets the flag. A device
     * whose natural orientation is landscape, at ROTATION_90, gives PORTRAIT. If the natural
     * orientation is neither, the result stays OTHER.
     */
    private AnalyticsOrientation getOrientation(Boolean isSupportedFolioOrientation){

        int currentRotation = _deviceUtils.getCurrentRotation();
        Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();
        AnalyticsOrientation analyticsOrientation =  AnalyticsOrientation.OTHER;

        boolean isTablet = false;

        // Amazon devices other than the first Kindle Fire report landscape rotations the other way round
        if (Build.MANUFACTURER.equals("Amazon") && (!(Build.MODEL.equals("Kindle Fire") || Build.MODEL.equals("KFOT")))) {
            // Despite its name, this flag only swaps the two landscape results for
            // portrait-default devices at rotations 90 and 270.
            isTablet = true;
        }

        if(defaultOrientation == Orientation.PORTRAIT) {
            switch(currentRotation) {
                case Surface.ROTATION_0:
                    analyticsOrientation = AnalyticsOrientation.PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    analyticsOrientation = isTablet ? AnalyticsOrientation.LANDSCAPE_FLIPPED :
                    AnalyticsOrientation.LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    analyticsOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;
                case Surface.ROTATION_270:
                    analyticsOrientation = isTablet ? AnalyticsOrientation.LANDSCAPE :
                            AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    break;
                default:
                    break;
            }

        } else if(defaultOrientation == Orientation.LANDSCAPE) {
            switch(currentRotation) {
                case Surface.ROTATION_0:
                    analyticsOrientation = AnalyticsOrientation.LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    analyticsOrientation = AnalyticsOrientation.PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    analyticsOrientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    break;
                case Surface.ROTATION_270:
                    analyticsOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;
                default:
                    break;
            }
        }

        // For folio events, the raw orientation is passed through the folio's supported
        // orientations, using the _folioSupportedOrientations value from the last setFolio call.
        if(isSupportedFolioOrientation){
            return AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, analyticsOrientation);
        } else {
            return analyticsOrientation;
        }

    }

    /**
     * Shared tail of the public track methods. Each of those has already run the enabled check, so
     * this second check normally just returns true. The result is whether the message was queued,
     * not whether it was delivered.
     */
    private boolean sendTrackEvent(TrackEvent event){
        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean returnVal = false;
        Message msg = _handler.obtainMessage(1, event);
        returnVal = _handler.sendMessage(msg);
        return returnVal;
    }

    /**
     * Starts every event with the app-wide properties and the live network and orientation state.
     * Only for folio-related types does it also copy the folio, article and subscriber context
     * from the setters. Callers may overwrite any of these fields afterwards.
     */
    TrackEvent getBasicEvent(TrackEventType type){
        TrackEvent event = new TrackEvent(type);
        Boolean isFolioRelatedEvent = TrackEventType.isFolioRelatedEvent(type);
        event.publicationId = _publicationId;
        event.segmentId = _segmentId;
        event.visitorId = _visitorId;
        event.viewerVersion = _viewerVersion;
        event.applicationVersion = _appVersion;
        event.osVersion = _osVersions;
        event.marketplace = _marketplace;
        event.distributionChannel = _distributionChannel;
        event.viewerType = _viewerType;
        event.currencyCode = _currencyCode;
        event.charSet = _charSet;
        event.reportSuiteId = _reportSuiteId;
        event.trackerServer = _trackerServer;
        event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
        event.orientation = getOrientation(isFolioRelatedEvent);

        if(isFolioRelatedEvent){
            event.stackId = String.valueOf(_stackIndex);
            event.folioFulfillmentId = _folioId;
            event.folioName = _folioName;
            event.screenId = String.valueOf(_screenIndex);
            event.purchaseType = _entitlementCategory;
            event.subscriberId = _subscriberId;
            event.subscriberType = _subscriberType;
            event.contentTitle = _contentTitle;
            event.folioLayoutType = _folioLayoutType;
            event.folioSupportedOrientations = _folioSupportedOrientations;
            // The content title goes into exactly one of the two title fields. Ad titles already
            // carry the "AD: " prefix added in setArticleInformation.
            if(_isStackAd){
                event.adTitle = _contentTitle;
            } else {
                event.stackTitle = _contentTitle;
            }
        }

        return event;
    }

    /**
     * Sets USER_INITIATED as the engagement type by default. trackFolioOverlayStarted overwrites
     * it with its own argument.
     */
    TrackEvent getBasicOverlayEvent(TrackEventType overlayEventType, String overlayName, OverlayType overlayType) {
        TrackEvent event = getBasicEvent(overlayEventType);
        event.overlayName = overlayName;
        event.overlayType = overlayType;
        event.engagementType = EngagementType.USER_INITIATED;
        return  event;
    }

    /**=========================================================================================================
     * Public Setters:
     * To be used to set all relevant tracking event data.
     * These will be used as part of the tracked events.
     **=========================================================================================================*/
    public void setPublicationId(String publicationId){
        _publicationId = publicationId;
    }

    public void setSegmentId(String segmentId){
        _segmentId = segmentId;
    }

    public void setVisitorId(String visitorId){
        _visitorId = visitorId;
    }

    public void setViewerVersion(Version viewerVersion){
        _viewerVersion = viewerVersion.toString();
    }

    public void setAppVersion(String appVersion){
        _appVersion = appVersion;
    }

    public void setOsVersion(String osVersions){
        _osVersions = osVersions;
    }

    public void setDistributionChannel(AnalyticsMarketPlace distributionChannel){
        _distributionChannel = distributionChannel;
    }

    public void setMarketplace(AnalyticsMarketPlace marketplace){
        _marketplace = marketplace;
    }

    public void setViewerType(ViewerType viewerType){
        _viewerType = viewerType;
    }

    public void setCharSet(String charSet){
        _charSet = charSet;
    }

    public void setCurrencyCode(String currencyCode){
        _currencyCode = currencyCode;
    }

    public void setReportSuiteId(String reportSuiteId){
        // The result always starts with the fixed literal, and a non-empty id is appended after a
        // comma. Example: "abc" gives the literal followed by ",abc", while null or "" gives the
        // literal alone.
        _reportSuiteId =  "YOUR_REPORT_SUITE_ID";
        if(reportSuiteId != null && reportSuiteId.length() > 0) {
            _reportSuiteId += "," + reportSuiteId;
        }
    }


    /**
     * Sets the Adobe tracking server host.
     */
    public void setTrackerServer(String trackerServer){
        _trackerServer = trackerServer;
    }

    /**
     * Stores folio context for later folio-related events. The values stay until the next call, so
     * events keep carrying the previous folio until it is replaced.
     */
    public void setFolio(String folioId, String folioName, PurchaseType purchaseType, String subscriberId,
                         String subscriberType, SupportedOrientations supportedOrientations){

        _folioId = folioId;
        _folioName = folioName;
        _entitlementCategory = purchaseType;
        _subscriberId = subscriberId;
        _subscriberType = subscriberType;
        _folioSupportedOrientations = supportedOrientations;
    }

    public void setArticleInformation(String title, Boolean isAd, int stackIndex, LayoutType folioLayoutType) {
        // isAd is a Boolean that gets unboxed here, so a null argument throws.
        if(isAd){
            _contentTitle = "AD: " + title;
        } else {
            _contentTitle = title;
        }

        _isStackAd = isAd;
        _stackIndex = stackIndex;
        _folioLayoutType = folioLayoutType;
    }


    /**=========================================================================================================
     * Public event tracking API's:
     * To be used for tracking all generic & non-generic events
     *
     * NOTE:
     * Do not modify or add event names directly in this class.
     * Any generic event name if needs to be modified or added has to be updated in TrackEvent class.
     *
     **=========================================================================================================*/
    /**
     * To be used to track folio content view events (including ad screen)
     */
    public boolean trackFolioContentView(int screenIndex) {
        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean toReturn = false;

        // The index is stored before getBasicEvent runs, so this event and later ones report the
        // new screen.
        _screenIndex = screenIndex;
        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);
        // Adds a second event type next to FOLIO_CONTENT_VIEW: the ad view when the current
        // article was marked as an ad, otherwise the editorial view.
        if(_isStackAd){
            event.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
        } else {
            event.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);
        }

        toReturn = sendTrackEvent(event);

        return toReturn;
    }


    /**
     * To be used to track folio purchase events
     */
    public boolean trackFolioPurchase(TrackEventType trackEventType,PurchaseType purchaseType, String productId,String folioFulfillmentId, String folioName,
                                             String formattedPrice, String priceAmountMicros, String currencyCode){
          
        // Passes null for the 13 trailing parameters: screen id, stack id, stack title, and
        // custom1 to custom10.
        return trackFolioPurchaseExtra(trackEventType,purchaseType,productId,folioFulfillmentId,folioName,formattedPrice,priceAmountMicros,currencyCode,null,null,null,null,null,null,null,null,null,null,null,null,null);
        
    }
  
  /**
   * Explicit arguments overwrite the folio fields getBasicEvent may have filled, including with
   * nulls, and they replace the default currency code.
   */
  public boolean trackFolioPurchaseExtra(TrackEventType trackEventType,PurchaseType purchaseType, String productId,String folioFulfillmentId, String folioName,
                                             String formattedPrice, String priceAmountMicros, String currencyCode, String screenId, String stackId, String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10) {


        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean toReturn = false;

        TrackEvent event = getBasicEvent(trackEventType);

        event.purchaseType = purchaseType;
        event.productId = productId;
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        event.folioFulfillmentId = folioFulfillmentId;
        event.folioName = folioName;

        // Uses the exact micros amount and its currency code only when both are non-empty.
        // Otherwise it parses both price and currency from the display string.
        if(Strings.isNullOrEmpty(priceAmountMicros) || Strings.isNullOrEmpty(currencyCode)) {
          event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(formattedPrice);
          event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(formattedPrice);
        } else {
          event.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
          event.currencyCode = currencyCode;
        }
        event.custom1 = custom1;
        event.custom2 = custom2;
        event.custom3 = custom3;
        event.custom4 = custom4;
        event.custom5 = custom5;
        event.custom6 = custom6;
        event.custom7 = custom7;
        event.custom8 = custom8;
        event.custom9 = custom9;
        event.custom10 = custom10;

        toReturn = sendTrackEvent(event);

        return toReturn;
    }

    /**
     * Unlike the purchase path, the price and currency always come from the formatted display
     * string here.
     */
    public boolean trackCustom(TrackEventType trackEventType,String productId, String folioName, String formattedPrice, String screenId, String stackId, String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10) {

        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean toReturn = false;

        TrackEvent event = getBasicEvent(trackEventType);

        event.productId = productId;
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        event.folioName = folioName;
        event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(formattedPrice);
        event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(formattedPrice);
        event.custom1 = custom1;
        event.custom2 = custom2;
        event.custom3 = custom3;
        event.custom4 = custom4;
        event.custom5 = custom5;
        event.custom6 = custom6;
        event.custom7 = custom7;
        event.custom8 = custom8;
        event.custom9 = custom9;
        event.custom10 = custom10;

        toReturn = sendTrackEvent(event);

        return toReturn;
    }

    /**
     * To be used to track folio download start
     */
    public boolean trackFolioDownloadStarted(String folioFulfillmentId, String folioName,
                                             PurchaseType purchaseType, String subscriberId, String subscriberType){
        boolean toReturn = false;

        // An empty or null fulfillment id sends nothing. The enabled check runs first, so lazy
        // setup can still happen.
        if(!checkAnalyticsEnabledAndInitIfNeeded() || folioFulfillmentId == null || folioFulfillmentId.isEmpty()) {
            return toReturn;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);
        event.folioFulfillmentId = folioFulfillmentId;
        event.folioName = folioName;
        event.purchaseType = purchaseType;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;

        toReturn = sendTrackEvent(event);

        return toReturn;
    }

    /**
     * To be used to track folio download failed
     */
    public boolean trackFolioDownloadFailed(Folio folio, final AnalyticsFolioDownloadErrorType errorType){
        boolean toReturn = false;

        if(!checkAnalyticsEnabledAndInitIfNeeded() || folio == null || errorType == null){
            return toReturn;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);
        event.folioFulfillmentId = folio.getId();
        // The folio's issue id fills the folioName field.
        event.folioName = folio.getIssueId();
        event.errorType = errorType;
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        toReturn = sendTrackEvent(event);

        return toReturn;
    }

    /**
     * To be used to track folio download failed but will recover
     */
    public boolean trackFolioDownloadRecoverableError(Folio folio, final AnalyticsFolioDownloadErrorType errorType){
        boolean toReturn = false;

        if(!checkAnalyticsEnabledAndInitIfNeeded() || folio == null || errorType == null){
            return toReturn;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR);
        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.errorType = errorType;
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        toReturn = sendTrackEvent(event);

        return toReturn;
    }

    /**
     * To be used to track folio download resume
     */
    public boolean trackFolioDownloadResume(String folioFulfillmentId){
        boolean toReturn = false;

        if(!checkAnalyticsEnabledAndInitIfNeeded() || folioFulfillmentId == null || folioFulfillmentId.isEmpty()) {
            return toReturn;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
        event.folioFulfillmentId = folioFulfillmentId;

        toReturn = sendTrackEvent(event);

        return toReturn;
    }

    /**
     * To be used to track folio download cancelled
     */
    public boolean trackFolioDownloadCancelled(Folio folio){
        boolean toReturn = false;

        if(!checkAnalyticsEnabledAndInitIfNeeded() || folio == null){
            return toReturn;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL);
        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        toReturn = sendTrackEvent(event);

        return toReturn;
    }

    /**
     * To be used to track folio download pause
     */
    public boolean trackFolioDownloadPause(Folio folio, final AnalyticsFolioDownloadPathingState downloadState){
        boolean toReturn = false;

        if(!checkAnalyticsEnabledAndInitIfNeeded() || folio == null){
            return toReturn;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE);
        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.downloadState = downloadState;
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        toReturn = sendTrackEvent(event);

        return toReturn;
    }

    /**
     * To be used to track folio download complete
     */
    public boolean trackFolioDownloadCompleted(String folioFulfillmentId, String folioName,
                                               PurchaseType purchaseType,
                                               String subscriberId, String subscriberType){
        boolean toReturn = false;

        if(!checkAnalyticsEnabledAndInitIfNeeded() ||
                folioFulfillmentId == null || folioFulfillmentId.isEmpty()){
            return toReturn;
        }

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);
        event.folioFulfillmentId = folioFulfillmentId;
        event.folioName = folioName;
        event.purchaseType = purchaseType;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;

        toReturn = sendTrackEvent(event);

        return toReturn;
    }


    /**
     * Folio overlay views are not tracked; always returns false.
     */
    public boolean trackFolioOverlayView(String overlayName, OverlayType overlayType,
                                         int stackIndex, int screenIndex){

        // The enabled check still runs here, so this call can trigger lazy setup even though
        // nothing is sent.
        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }
        return false;
    }

    /**
     * To be used to track folio overlay start
     */
    public boolean trackFolioOverlayStartedAtCurrentPosition(String overlayName, OverlayType overlayType) {

        // Uses the stack and screen indices stored by setArticleInformation and
        // trackFolioContentView, and records no triggering overlay.
        return trackFolioOverlayStarted(overlayName, overlayType, _stackIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
    }

    /**
     * To be used to track folio overlay start
     */
    public boolean trackFolioOverlayStarted(String overlayName, OverlayType overlayType,
                                            int stackIndex, int screenIndex,
                                            EngagementType engagementType, String triggeringOverlayName, OverlayType triggeringOverlayType){

        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean toReturn = false;

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType);
        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);
        // Overrides the USER_INITIATED default set by getBasicOverlayEvent.
        event.engagementType = engagementType;
        event.triggeringOverlayId = triggeringOverlayName;
        event.triggeringOverlayType = triggeringOverlayType;

        toReturn = sendTrackEvent(event);

        return toReturn;
    }

    /**
     * To be used to track folio overlay disappear
     */
    public boolean trackFolioOverlayStopped(String overlayName, OverlayType overlayType) {

        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }
        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overlayName, overlayType);

        return sendTrackEvent(event);
    }

    /**
     * To be used to track folio video overlay start
     */
    public void trackFolioVideoOverlayStarted(String overlayName, int stackIndex,
                                         int screenIndex, int length, int offset){

        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return;
        }

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, OverlayType.VIDEO);
        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);

        //convert to seconds as analytics supports sec. Passed in millisec
        event.videoLength = length/1000;
        event.videoOffset = offset/1000;

        sendTrackEvent(event);
    }

    /**
     * To be used to track folio video overlay stop
     */
    public void trackFolioVideoOverlayStopped(
            String overlayName, int stackIndex, int screenIndex, int offset){

        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return;
        }

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayName, OverlayType.VIDEO);
        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);

        //convert to seconds as analytics supports sec. Passed in millisec
        event.videoOffset = offset/1000;

        sendTrackEvent(event);
    }

    /**
     * To be used to track folio video overlay pause
     */
    public void trackFolioVideoOverlayPaused(
            String overlayName, int stackIndex, int screenIndex, int offset){

        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return;
        }

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayName, OverlayType.VIDEO);
        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);

        //convert to seconds as analytics supports sec. Passed in millisec
        event.videoOffset = offset/1000;

        sendTrackEvent(event);
    }

    /**
     * To be used to track folio video overlay resume
     */
    public void trackFolioVideoOverlayResumed(
            String overlayName, int stackIndex, int screenIndex, int offset){

        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return;
        }

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayName, OverlayType.VIDEO);
        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);

        //convert to seconds as analytics supports sec. Passed in millisec
        event.videoOffset = offset/1000;

        sendTrackEvent(event);
    }

    /**
     * To be used to track url clicks
     */
    public boolean trackURLClicks(String url, UrlDestination destination,
                                  String overlayName, OverlayType overlayType){
        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean toReturn = false;
        // Only an APPLICATION overlay type counts as an app click. Every other value, including
        // null, is recorded as a folio click.
        TrackEventType trackEventType = null;
        if(overlayType == OverlayType.APPLICATION) {
            trackEventType = TrackEventType.APP_URL_CLICK;
        } else{
            trackEventType = TrackEventType.FOLIO_URL_CLICK;
        }

        TrackEvent event = getBasicEvent(trackEventType);
        event.url = url;
        event.urlDestination = destination;
        event.overlayName = overlayName;
        event.overlayType = overlayType;

        toReturn = sendTrackEvent(event);

        return toReturn;
    }


    /**
     * To be used for folio end of article reached
     */
    public boolean trackFolioEndOfArticleReached(){

        if(!checkAnalyticsEnabledAndInitIfNeeded()){
            return false;
        }

        boolean toReturn = false;

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED);
        toReturn = sendTrackEvent(event);

        return toReturn;
    }


    /**
     * Whether the folio activity is being recreated due to a configuration change.
     */
    public boolean isFolioActivityRecreatedDueToChangingConfiguration(){
        // True from the moment the folio activity stops for a configuration change until it
        // resumes, so code that runs during recreation can tell this apart from a real exit.
        return _folioActivityChangingConfiguration;
    }


    /**=========================================================================================================
     * Activity life cycle management
     **=========================================================================================================*/

    @Override
    public void onActivityResumed(Activity activity) {

        trackActivityResumed(activity);
        // The local class name is relative to the app package, so this matches only that one
        // activity class.
        if(activity.getLocalClassName().equals("folioview.FolioActivity")) {
            _folioActivityChangingConfiguration = false;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        trackActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());
        if(activity.getLocalClassName().equals("folioview.FolioActivity")) {
            // Reads isChangingConfigurations during onStop, when it already reports whether the
            // activity is stopping because of a configuration change.
            _folioActivityChangingConfiguration = activity.isChangingConfigurations();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        trackActivityPaused(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

}
