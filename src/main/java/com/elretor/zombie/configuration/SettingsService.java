package com.elretor.zombie.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.TargetDimension;
import com.elretor.zombie.library.model.Marketplace;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single instance, so the endpoint refresh below is started at most once per injection graph, from
 * the constructor.
 */
@Singleton
public class SettingsService {
	
	/**
	 * Keys are local setting names; values are the endpoint names read from the config service
	 * response. Only keys listed here are overwritten by the refresh or trigger a refresh in
	 * getString.
	 */
	static Map<String, String> _endpointMap = new HashMap<String, String>();

	/**
	 * Maps setting keys to the endpoint names within the config service response payload
	 */
	static {
		_endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
		_endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
		_endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
		_endpointMap.put("Endpoints/FulfillmentEdge", "edge");
		_endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
		_endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
        _endpointMap.put("Endpoints/LoggingService", "logging");
	}

	private ConfigService _configService;
	private LocalSettingsReader _localSettingsReader;
	private BackgroundExecutor _backgroundExecutor;
	private NetworkUtils _networkUtils;
	private Map<String, Object> _settings;
	
	@Inject
	public SettingsService(ConfigService configService, LocalSettingsReader settingsReader, BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils) {
		_configService = configService;
		_localSettingsReader = settingsReader;
		_backgroundExecutor = backgroundExecutor;
		_networkUtils = networkUtils;
		// Settings must be loaded before getString is called on the next line, since getString
		// reads _settings.
		_settings = _localSettingsReader.getSettings();

		// Without a config service origin no refresh is attempted and local settings are used as
		// they are.
		if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))) {
			if (_networkUtils.isOnline()) {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            } else {
                // While offline, the refresh waits for a network change; the handler is removed
                // only after endpoints are retrieved.
                _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
            }
		} else {
            DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
        }
	}
	
	private Runnable _endpointSettingsRefresher = new Runnable() {
		@Override
		public synchronized void run() {
			if (!_configService.hasRetrievedEndpoints()) {
                ConfigService.ViewerRoleResponse getViewerRoleEndpointsResponse = _configService.getViewerRoleEndpoints(
                        getString("Endpoints/ConfigurationServiceOrigin"),
                        getString("AccountId"),
                        getString("IntegratorId"),
                        null);
				// Checked again after the call, since the fetch can fail and leave endpoints
				// unretrieved; settings stay local then.
				if (_configService.hasRetrievedEndpoints()) {
					DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + "Apply configuration from service: ");

					for (Map.Entry<String, String> entry : _endpointMap.entrySet()) {
						DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + entry.getKey() + " : " + getViewerRoleEndpointsResponse.endpoints.get(entry.getValue()));
						String configurationServiceValue = getViewerRoleEndpointsResponse.endpoints.get(entry.getValue());
						// When a local value exists, its path is appended to the service URL's
						// path; otherwise the service value is stored as is, even if null.
						if (_settings.containsKey(entry.getKey())) {
							configurationServiceValue = replaceRootPath(configurationServiceValue, _settings.get(entry.getKey()).toString());
						}
						_settings.put(entry.getKey(),configurationServiceValue);
					}
					
					// Once endpoints are retrieved, later network changes no longer need to start
					// a refresh.
					_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
				}
			}
		}
	};
	
	private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo networkInfo) {
			// Network change signals also fire on disconnect, so only go online runs the refresh.
			if (_networkUtils.isOnline()) {
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			}
		}
	};
	
	private String replaceRootPath(String url, String root) {
		URL originalUrl = null;
		URL rootUrl = null;
		try {
			originalUrl = new URL(url);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + url);
			return root;
		}
		try {
			rootUrl = new URL(root);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + root);
			return root;
		}
		URL newUrl;
		try {
			newUrl = new URL(originalUrl.getProtocol(),originalUrl.getHost(),originalUrl.getPort(),originalUrl.getPath() + rootUrl.getPath());
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
			newUrl = originalUrl;
		}

		return newUrl.toString();
	}

	/**
	 * Get a string setting, given a key
	 * @param key name of the setting to return
	 * @return value of setting or null if not found
	 */
	public String getString(String key) {
		// Reading an endpoint key may run the refresh on the calling thread and block on the
		// network call.
		if (_endpointMap.containsKey(key) && !Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")) &&
				!_configService.hasRetrievedEndpoints() && _networkUtils.isOnline()) {
			_endpointSettingsRefresher.run();
		}
		
		// Throws ClassCastException if the stored value is not a String.
		return (String) _settings.get(key);
	}	
	
	/**
	 * Get an integer setting, given a key
	 * @param key name of the setting to return
	 * @return value of setting, or null if not found or parsing failed
	 */
	public Integer getInteger(String key) {
		String value = getString(key);
		return value == null ? null : Ints.tryParse(value);
	}
	
	/**
	 * Get a float setting, given a key
	 * @param key name of the setting to return
	 * @return value of setting, or null if not found or parsing failed
	 */
	public Float getFloat(String key) {
		String value = getString(key);
		return value == null ? null : Floats.tryParse(value);
	}
	
	/**
	 * Get a boolean setting, given a key
	 * @param key name of the setting to return
	 * @return value of setting, or null if not found or parsing failed
	 */
	public Boolean getBoolean(String key) {
		String value = getString(key);
		Boolean result = null;
		if (value != null) {
			// Case-insensitive; any other text gives null rather than false.
			if ("true".equalsIgnoreCase(value)) {
				result = true;
			} else if ("false".equalsIgnoreCase(value)) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Return Marketplace setting
	 * @return Marketplace enumerated value
	 */
	public Marketplace getMarketplace() {
		Marketplace marketplace = Marketplace.NONE;
		try {
			// A missing setting makes equals throw on null, which the catch turns into NONE.
			if (getString("Marketplace").equals("GooglePlay")) {
				marketplace = Marketplace.GOOGLE;
			} else if (getString("Marketplace").equals("Amazon")) {
				marketplace = Marketplace.AMAZON;
			} else if (getString("Marketplace").equals("Samsung")) {
				marketplace = Marketplace.SAMSUNG;
			} else {
				marketplace = Marketplace.NONE;
			}
		} catch (Throwable e) {
			marketplace = Marketplace.NONE;
		}
		return marketplace;
	}

	/**
	 * Returns all render pipeline target dimensions supported by the renderer
	 * @return the supported target dimensions, or null if not set
	 */
	public Collection<TargetDimension> getSupportedRenditions() {
		// Unchecked cast; a wrong stored type fails only when the elements are used.
		return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
	}

	/**
	 * Analogous to getSupportedRenditions, but returns the setting formatted to be part of HTTP calls
	 * @return The supported target dimensions as a comma separated string, or null if there are none
	 */
	public String getSupportedRenditionsAsServerString() {
		Collection<TargetDimension> values = getSupportedRenditions();
		if (values != null && values.size() > 0) {
			// Each dimension is written by its toString, e.g. two values give "a,b".
			return Joiner.on(",").join(values);
		}
		return null;
	}
	
	public boolean isAdobeContentViewer() {
		// True when no AccountId is set, empty included.
		return Strings.isNullOrEmpty(getString("AccountId"));
	}
	
}
