package com.elretor.zombie.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.utils.Version;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Links one WebView page with its services. JSON events come in through out(), and updates go back
 * as javascript: URLs loaded on the UI thread.
 */
public class JsApiMediator
{
	// Message length above which a message would be sent in parts (1 MB)
	public static int MESSAGE_CHUNK_SIZE = 1024 * 1024;

	@Inject ThreadUtils _threadUtils;

	// Services 
	protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();

	// Bridge object location and API info reported by the web page
	private String _bridgeLocation = null;
	private Version _apiVersion = null;
	private String _apiId = null;
	
	private Boolean _canSendPartialInput = null;
	
	private WebView _webView = null;
	
	public JsApiMediator(WebView webView)
	{
		// save the web view
		_webView = webView;
		
		// Injection runs inside the constructor, so subclasses can read their injected fields as
		// soon as super(webView) returns.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	/**
	 * Called from page JavaScript, not on the UI thread. Accepts one event object or an array of
	 * them; any other top-level value is ignored.
	 */
	@JavascriptInterface
	public void out(String data)
	{
		try
		{
			// convert the string to a json object
			JSONTokener tokener = new JSONTokener(data);
			// Only the first JSON value is read, and any text after it is ignored.
			Object value = tokener.nextValue();
			
			if (value instanceof JSONArray)
			{
				// loop through each object in the array
				JSONArray jsonArray = (JSONArray) value;
				int len = jsonArray.length();
				for (int i = 0; i < len; i++)
				{
					// process the json object
					JSONObject json = jsonArray.getJSONObject(i);
					// A JSONException in one entry jumps to the catch below, so the remaining
					// entries are not processed.
					processJson(json);
				}
			}
			else if (value instanceof JSONObject)
			{
				// just process the json object
				processJson((JSONObject) value);
			}
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", data);
		}
	}
	
	public void sendJsonUpdate(JSONObject update, String path)
	{
		try
		{
			update.put("path", path);
			
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(update);
			
			sendToBridge(jsonArray, "_update");
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	protected String getJsApiReadyEventType()
	{
		return "";
	}
	
	protected String getJsApiActionsEventType()
	{
		return "";
	}
	
	/**
	 * Activates services in the insertion order of _services and sends every init payload together
	 * as one "_initialize" message. A null payload is left out of the message.
	 */
	private void initializeServices()
	{
		// add each service
		JSONArray updatesArray = new JSONArray();
		for (JsApiService service : _services.values())
		{
			JSONObject update = service.activate(this);
			if (update != null)
				updatesArray.put(update);
		}
		sendToBridge(updatesArray, "_initialize");
	}
	
	private void processJson(JSONObject json) throws JSONException
	{
		// grab the event and type
		JSONObject eventJson = json.getJSONObject("event");
		String type = eventJson.getString("type");
		// sendToBridge calls input() on the object named by this location.
		if (type.equals("BridgeInitialized"))
		{
			// get the bridge location
			_bridgeLocation = eventJson.getString("bridgeLocation");
		}
		else if (type.equals(getJsApiReadyEventType()))
		{
			// get the version and id
			_apiVersion = Version.fromString(eventJson.getString("version"));
			// The version is stored before initializeServices because the first send reads it in
			// canSendPartialInput.
			_apiId = eventJson.getString("id");
			
			DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);
			
			// initialize the services
			initializeServices();
		}
		else if (type.equals(getJsApiActionsEventType()))
		{
			// pull out the actions
			JSONArray actionsJsonArray = eventJson.getJSONArray("actions");
			
			// loop through each action
			int len = actionsJsonArray.length();
			// Actions whose destination has no registered service are dropped without a log entry.
			for (int i = 0; i < len; i++)
			{
				// create the action
				JsApiAction action = new JsApiAction(actionsJsonArray.getJSONObject(i));
				
				// send the action to the correct service
				if (_services.containsKey(action.getDestination()))
				{
					// process the action
					_services.get(action.getDestination()).processAction(action);
				}
			}
		}
	}
	
	private boolean canSendPartialInput()
	{
		// Cached after the first call, so a later ready event with a different version does not
		// change the result. Version 1.0 gives false, because the check is strictly greater than
		// 1.0.
		if (_canSendPartialInput == null)
			_canSendPartialInput = (_apiVersion.compareTo(new Version(1, 0)) > 0);
		return _canSendPartialInput;
	}
	
	private void sendToBridge(JSONArray updatesJsonArray, String inputType)
	{
		// check if we can send partial input
		String jsonString = updatesJsonArray.toString();
		if (canSendPartialInput() && jsonString.length() > MESSAGE_CHUNK_SIZE)
		{
			// sending in parts is not implemented; the whole message is always sent
		}
		
		final String messageString = jsonString;
		// WebView methods must run on the UI thread, while out() arrives on a bridge thread.
		_threadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The JSON is inlined as a literal argument and the input type as a quoted string,
				// for example "javascript:<location>.input([...],'_update')".
				_webView.loadUrl(String.format(Locale.US, "javascript:%s.input(%s,'%s')", _bridgeLocation, messageString, inputType));
			}
		});
	}
	
	/**
	 * Null until the ready event has been processed.
	 */
	public String getId()
	{
		return _apiId;
	}
}
