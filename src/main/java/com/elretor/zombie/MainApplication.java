/*
 * Application subclass that owns the Dagger object graph and keeps static references to itself,
 * its context and the current activity. onCreate sets the application and context references
 * before calling init, so code reached during init can already use getApplication and
 * getAppContext. init builds the graph from getModules, injects static fields, and then runs the
 * viewer upgrade through an UpgradeHelper taken from the graph. Subclasses can override getModules
 * to supply other modules.
 */
package com.elretor.zombie;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.persistence.UpgradeHelper;
import com.elretor.zombie.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application {
	private static Context _context;
	private static Activity _currentActivity;
	private static MainApplication _application;
	
	public static final Version VIEWER_VERSION = new Version(32, 5, 6);
	
	public final static Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);
	
	private ObjectGraph _graph;
	
	@Override
	public void onCreate() {
		_context = getApplicationContext();
		_application = this;
		
		init();
		
		super.onCreate();
	}
	
	protected void init() {
		// Initialize object graph to support injection
		_graph = ObjectGraph.create(getModules().toArray());
		
		// Inject static fields
		_graph.injectStatics();
		
		// Upgrade everything that needs it
		UpgradeHelper upgradeHelper = getApplicationGraph().get(UpgradeHelper.class);
		// The upgrade runs synchronously inside onCreate, so it finishes before any of the app's
		// activities are created.
		upgradeHelper.upgradeViewer();
	}
	
	protected List<Object> getModules() {
		return Arrays.<Object>asList(new ApplicationModule(this));
	}
	
	public static Context getAppContext() {
		return _context;
	}
	
	public static Activity getCurrentActivity() {
		return _currentActivity;
	}
	
	public static void setCurrentActivity(Activity value) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", value);
		// The value is stored as given, and null clears it.
		_currentActivity = value;
	}
	
	public static MainApplication getApplication() {
		return _application;
	}
	
	public static String getResourceString(int id) {
		// This needs onCreate to have run first; before that the context is null and this line
		// throws NullPointerException.
		return getAppContext().getResources().getString(id);
	}
	
	/**
	 * An ObjectGraph used for dependency injections of various singletons
	 *
	 * @return an object graph
	 */
	public ObjectGraph getApplicationGraph() {
		return _graph;
	}
}
