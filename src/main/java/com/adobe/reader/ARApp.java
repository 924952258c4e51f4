/*
 * Holds process-wide static state and helpers for the reader: the application Context, a bitmap
 * pool wrapper, memory budgets and device queries. Static injection must set _bitmapPool before
 * init wraps it, and init must run before getAppContext, getBitmapPool, close or any memory query,
 * all of which read state that init sets. getMaxHeapLimit caches a heap budget derived from the
 * device memory class.
 */
package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.image.BitmapPool;
import com.elretor.zombie.utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

public class ARApp
{
	private static final int HONEYCOMB = 11;
	private static final int ICE_CREAM_SANDWICH = 14;
	@Inject static DeviceUtils _deviceUtils;
	@Inject static BitmapPool _bitmapPool;
	/**
	 * Stays null until init runs, so close needs init to have run first.
	 */
	private static ARBitmapPool _arBitmapPool = null;
	private static final String NEXUS_7 = "Nexus 7";
	private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;
	private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;
	/**
	 * Zero means not yet computed; getMaxHeapLimit fills it on first call and reuses it after.
	 */
	private static double sMaxHeapLimit = 0;
	private static Context _context = null;
	
//Used for initialization. Must be called once before any other APIs are called
	public static void init( Context context )
	{
		_context = context;
		// Reads the static injected pool, so static injection must already have run.
		_arBitmapPool = new ARBitmapPool( _bitmapPool );
	}
	
	public static void close()
	{
		_arBitmapPool.clear();
		_context = null;
	}
	
	//These APIs are used to get the application Context
	public static final Context getAppContext()
	{
		if( _context == null )
		{
			Log.e("ARApp", "NULL context");
			return null;
		}
		
		// Hands out the application-level Context derived from the stored one, not the stored
		// Context itself.
		return _context.getApplicationContext();
	}
	
	public static boolean checkAndUpdateFirstLaunch() {
		return false;
	}
	
	public static int getCurrentMemoryUsage()
	{
		ActivityManager actMgr = ( ActivityManager )getAppContext().getSystemService( Context.ACTIVITY_SERVICE );
		int[] pids = new int[]{ android.os.Process.myPid() };
		Debug.MemoryInfo[] memInfo = actMgr.getProcessMemoryInfo( pids );
		int memUsage;
		// From API 14 only Dalvik PSS counts; below it native PSS is subtracted from the total,
		// e.g. total 30000 kB and native 8000 kB give 22000.
		if( runningOnICSOrAbove() )
            memUsage = memInfo[0].dalvikPss;
		else
    		memUsage = memInfo[0].getTotalPss() - memInfo[0].nativePss;
		
		Log.d( "ARApp.getCurrentMemoryUsage", "memUsage = " + memUsage + "  dalvikPss = " + memInfo[0].dalvikPss + "  otherPss = " + memInfo[0].otherPss + "  nativePss = " + memInfo[0].nativePss + "  totalPss = " + memInfo[0].getTotalPss() );
		return memUsage;
	}
	
	public static void setViewModePreference( int viewMode )
	{
	}
	
	public static int getViewModePreference()
	{
		return 2;
	}
	
	public static void setNightModePreference( boolean nightMode )
	{
	}
	
	public static boolean getNightModePreference()
	{
		return false;
	}
	
	public static ARBitmapPool getBitmapPool()
	{
		return _arBitmapPool;
	}
	
	public static boolean runningOnHoneycombOrAbove()
	{
		return Build.VERSION.SDK_INT >= HONEYCOMB;
	}
	
	//Returns true, if the device is a Nexus 7
	public static boolean isNexus7()
	{
		return Build.MODEL.equalsIgnoreCase( NEXUS_7 );
	}
	
	public static double getMaxHeapLimit()
	{
		//Calculate the max heap limit only once
		if( sMaxHeapLimit == 0 )
		{
			int memoryClass = getMemoryClass();
			if( runningOnHoneycombOrAbove() )
				sMaxHeapLimit = memoryClass * 1024 * POST_HONEYCOMB_MAX_HEAP_LIMIT;
			else
				sMaxHeapLimit = memoryClass * 1024 * PRE_HONEYCOMB_MAX_HEAP_LIMIT;
			
			Log.d( "MemoryLog ARApp.getMaxHeapLimit", "Actual heap limit = " + memoryClass + "  maxHeapLimit = " + sMaxHeapLimit + "  API level = " + Build.VERSION.SDK_INT );
		}
		
		return sMaxHeapLimit;
	}
	
	private static int getMemoryClass()
	{
		Context context = getAppContext();
		ActivityManager actMgr = ( ActivityManager )context.getSystemService( Context.ACTIVITY_SERVICE );
		int memoryClass = actMgr.getMemoryClass();
		// Falls back to the normal memory class when the large one is unavailable
		int largeMemClass = memoryClass;
		// getLargeMemoryClass is looked up by reflection, and only on API 11 or above; any
		// reflection failure is swallowed and leaves the plain memory class as the result.
		if( runningOnHoneycombOrAbove() )
		{
			try
			{
				Method m = ActivityManager.class.getMethod( "getLargeMemoryClass" );
				largeMemClass = ( Integer )m.invoke( actMgr );
			}
			catch( NoSuchMethodException e ) {}
			catch (IllegalArgumentException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
		
		Log.d( "MemoryLog ARApp.getMemoryClass", "Memory class = " + memoryClass + "  Large memory class = " + largeMemClass );
		// Returns the large memory class whenever the reflective call succeeded, otherwise the
		// plain one.
		return largeMemClass;
	}
	
	public static boolean runningOnICSOrAbove()
	{
		return Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH;
	}

	public static Dimension getDeviceScreenDimension()
	{
		// Delegates to the injected DeviceUtils, so static injection must have run before this is
		// called.
		return _deviceUtils.getUsableScreenDimensions();
	}
}
