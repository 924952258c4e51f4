/*
 * Checks the app's bundled assets for optional HTML content by listing one asset folder and
 * looking for an index.html entry in it; a failed listing is logged and treated as absent.
 */
package com.elretor.zombie.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {
	private Context _context;


	@Inject
	public AssetUtils(Context context) {
		_context = context;
	}


	public boolean evaluateBannerAvailability() {
		AssetManager assetManager = _context.getAssets();
		try {
			// Lists only the direct entries of the banner folder, so an index.html in a subfolder
			// is not found.
			String[] directoryList = assetManager.list("banner");
			for (String name : directoryList) {
				if ("index.html".equals(name)) {
					return true;
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
		}

		return false;
	}


	public boolean isHtmlLibraryAvailable() {
		boolean result = false;

		AssetManager assetManager = _context.getAssets();
		try {
			String[] directoryList = assetManager.list("library");
			// Same test as evaluateBannerAvailability, but for the library folder and written as a
			// list lookup.
			result = Arrays.asList(directoryList).contains("index.html");
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
		}

		return result;
	}
}
