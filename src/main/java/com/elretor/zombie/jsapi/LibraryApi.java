/*
 * Exposes the library's folios to a web page as the service named libraryService. On activation it
 * subscribes to the model's add and remove signals and to each existing folio, then returns a
 * snapshot of all folios as the initial update. Later additions and removals are pushed to the
 * folioMap path with add or remove arrays, and changes to a single folio go to folioMap['id'].
 * init must run before any handler is registered, because the handler fields stay null until then.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi extends FolioApiService
{
	// Folio events
	private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
	private Signal.Handler<List<Folio>> _folioAddedHandler = null;
	
	// Library model instance 
	private LibraryModel _libraryModel = null;
	
	@Inject
	LibraryApi(LibraryModel libraryModel)
	{
		// save off the library model
		_libraryModel = libraryModel;
	}
	
	@Override
	public String getName()
	{
		return "libraryService";
	}
	
	@Override
	public JSONObject onActivate()
	{
		// Must come before the handlers are added below, or the signals would be handed null
		// handlers.
		init();
		
		SignalingMap<String, Folio> folioMap = _libraryModel.getFolios();
		// With no folio map, no signals are attached, yet getInitJson still reports an empty
		// folioMap array.
		if (folioMap != null)
		{
			folioMap.getAddSignal().add(_folioAddedHandler);
			folioMap.getRemoveSignal().add(_folioRemovedHandler);
			
			// update each folio
			for (Folio folio : folioMap.values())
				addFolioSignals(folio);
		}
		
		return super.onActivate();
	}
	
	@Override
	protected JSONObject getInitJson()
	{
		JSONObject initJson = null;
		try
		{
			// build the initialization json
			initJson = new JSONObject();
			
			// set the update path
			initJson.put("path", getName());
			
			// build the update
			JSONObject update = new JSONObject();
			
			// build the folio array
			JSONArray folioArray = new JSONArray();
			SignalingMap<String, Folio> folios = _libraryModel.getFolios();
			Map<String, Folio> folioMap = folios != null ? folios.clone() : null;
			if (folioMap != null)
			{
				// loop through the folios
				for (Folio folio : folioMap.values())
					folioArray.put(getFolioJson(folio));
			}
			// With two folios the result is {path: "libraryService", update: {folioMap: [folio1,
			// folio2]}}, and with no folios the array is empty.
			update.put("folioMap", folioArray);
			initJson.put("update", update);
			
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			// A JSON failure yields null, which JsApiMediator.initializeServices leaves out of the
			// _initialize message.
			initJson = null;
		}
		
		return initJson;
	}
	
	@Override
	protected void init()
	{
		super.init();
		
		_folioAddedHandler = new Signal.Handler<List<Folio>>()
		{
			@Override
			public void onDispatch(List<Folio> folioList)
			{
				onFolioAdded(folioList);
			}
		};
		
		_folioRemovedHandler = new Signal.Handler<List<Folio>>()
		{
			@Override
			public void onDispatch(List<Folio> folioList)
			{
				onFolioRemoved(folioList);
			}
		};
	}
	
	@Override
	protected void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException
	{
		// send the update
		JSONObject folioUpdate = new JSONObject();
		folioUpdate.put("update", update);
		// For a folio with id abc, JsApiService.sendUpdate turns this into the path
		// libraryService.folioMap['abc'], and sends it only while the service is active.
		sendUpdate(folioUpdate, "folioMap['" + folio.getId() + "']");
	}
	
	private void sendFolioMapUpdate(JSONObject update) throws JSONException
	{
		// send the update
		sendUpdate(update, "folioMap");
	}
	
	private void onFolioAdded(List<Folio> folioList)
	{
		try
		{
			// build the add update
			JSONObject update = new JSONObject();
			JSONArray folioArray = new JSONArray();
			for (Folio folio : folioList)
			{
				// add the folio signals
				addFolioSignals(folio);
				
				// add the array
				folioArray.put(getFolioJson(folio));
			}
			// Sends {add: [folio JSON, ...]} to libraryService.folioMap. Each new folio is also
			// subscribed, so its later changes are reported.
			update.put("add", folioArray);
			
			// send the update
			sendFolioMapUpdate(update);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	private void onFolioRemoved(List<Folio> folioList)
	{
		try
		{
			 // build the remove update
			JSONObject update = new JSONObject();
			JSONArray folioArray = new JSONArray();
			for (Folio folio : folioList)
			{
				// remove the folio signals
				removeFolioSignals(folio);
				
				// add the array
				folioArray.put(folio.getId());
			}
			// A removal sends only ids, for example {remove: ["abc"]}, and each folio is
			// unsubscribed first.
			update.put("remove", folioArray);
			
			// send the update
			sendFolioMapUpdate(update);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
}
