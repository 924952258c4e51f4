package com.elretor.zombie.jsapi;

import com.google.common.base.Strings;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * A named service that several mediators can share. It activates once and sends each update to
 * every mediator that has activated it.
 */
public abstract class JsApiService
{
	// Whether the service has been activated
	protected boolean _active = false;
	// All the mediators attached to this service
	protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();
	
	/**
	 * The mediator is added first; the set ignores duplicates. Only the first call runs
	 * onActivate, and later calls just return the init JSON.
	 */
	public JSONObject activate(JsApiMediator mediator)
	{
		// add the mediator
		_mediators.add(mediator);
		
		// see if we need to activate the service
		JSONObject returnValue = null;
		if (!_active)
		{
			// mark the service as active
			_active = true;
			
			// run the activate function
			returnValue = onActivate();
		}
		else
		{
			// just get the init json
			returnValue = getInitJson();
		}
		
		return returnValue;
	}
	
	public void processAction(JsApiAction action)
	{
		// process the action
		if (action.action.equals("add"))
		{
			add(action);
		}
		else if (action.action.equals("call"))
		{
			call(action);
		}
		else
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
		}
	}
	
	public abstract String getName();
	
	protected void add(JsApiAction action)
	{
		// implemented by specific services
	}
	
	protected void call(JsApiAction action)
	{
		// implemented by specific services
	}
	
	public JSONObject onActivate()
	{
		// just return the get initJson
		return getInitJson();
	}
	
	protected abstract JSONObject getInitJson();
	
	protected void sendUpdate(JSONObject update)
	{
		sendUpdate(update, null);
	}
	
	protected void sendUpdate(JSONObject update, String path)
	{
		// Updates sent before the first activation are dropped.
		if (_active)
		{
			// build the path
			String name = getName();
			// A dot joins the service name and the path, so "folioMap" becomes
			// "libraryService.folioMap".
			if (!Strings.isNullOrEmpty(path))
				name = name + "." + path;
			
			for (JsApiMediator mediator : _mediators)
			{
				mediator.sendJsonUpdate(update, name);
			}
		}
	}
}
