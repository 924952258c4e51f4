package com.elretor.zombie.jsapi;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.signal.ChangeSignalMessage;
import com.elretor.zombie.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes the view model's current folio to pages as "readingService", with the folio under
 * "currentFolio".
 */
@Singleton
public class ReadingApi extends FolioApiService
{
	// Folio view model
	private FolioViewModel _folioViewModel;
	
	private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;
	
	@Inject
	public ReadingApi(FolioViewModel folioViewModel)
	{
		// save off the folio view model
		_folioViewModel = folioViewModel;
	}
	
	@Override
	public String getName()
	{
		return "readingService";
	}
	
	@Override
	protected JSONObject getInitJson()
	{
		JSONObject initJson = null;
		try
		{
			// get the current folio
			Folio currentFolio = getCurrentFolio();
			
			initJson = getFolioUpdateJson(currentFolio);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			initJson = null;
		}
		
		return initJson;
	}
	
	@Override
	public JSONObject onActivate()
	{
		// init creates _currentFolioChanged, so it must run before the handler is registered.
		init();
		
		// add the signals to the current folio
		Folio currentFolio = getCurrentFolio();
		addFolioSignals(currentFolio);
		
		// listen for changes to the current folio
		_folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);
		
		return super.onActivate();
	}
	
	@Override
	protected void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException
	{
		// send the update
		JSONObject folioUpdate = new JSONObject();
		folioUpdate.put("update", update);
		// Every folio update goes to the single "currentFolio" path, and the folio argument does
		// not affect the path.
		sendUpdate(folioUpdate, "currentFolio");
	}
	
	@Override
	protected void init()
	{
		super.init();
		
		_currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>()
		{
			@Override
			public void onDispatch(ChangeSignalMessage<Folio> message)
			{
				onCurrentFolioChanged(message.getOldValue(), message.getNewValue());
			}
		};
	}
	
	private Folio getCurrentFolio()
	{
		return _folioViewModel.getCurrentFolio();
	}
	
	/**
	 * The old folio's signals are removed first so its updates stop. When newFolio is null, no
	 * update is sent.
	 */
	private void onCurrentFolioChanged(Folio oldFolio, Folio newFolio)
	{
		// remove the folio signals
		removeFolioSignals(oldFolio);

		// add folio signals to the current folio
		if (newFolio != null)
		{
			// add the folio signals
			addFolioSignals(newFolio);
			
			// send the update
			try
			{
				// No sub-path is given, so sendJsonUpdate overwrites "path" with the same
				// "readingService" value.
				sendUpdate(getFolioUpdateJson(newFolio));
			}
			catch (JSONException e)
			{
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			}
		}
	}
	
	/**
	 * Builds {"path":"readingService","update":{"currentFolio":...}}. The init JSON and change
	 * updates share this shape.
	 */
	private JSONObject getFolioUpdateJson(Folio folio) throws JSONException
	{
		// build the json object with the folio data
		JSONObject initJson = new JSONObject();
		
		// add update path
		initJson.put("path", getName());
		
		// add the properties
		JSONObject update = new JSONObject();
		update.put("currentFolio", getFolioJson(folio));
		
		// add the update to the initJson
		initJson.put("update", update);
		
		// return the json
		return initJson;
	}
}
