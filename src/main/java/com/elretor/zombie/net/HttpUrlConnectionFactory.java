/*
 * Opens an HttpURLConnection for a URL string and reports failures by logging them and returning
 * null instead of throwing.
 */
package com.elretor.zombie.net;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates HttpURLConnection objects, returning null on failure.
 */
@Singleton
public class HttpUrlConnectionFactory
{
	@Inject
	public HttpUrlConnectionFactory()
	{

	}

	/**
	 * A malformed URL or an IOException from openConnection is logged under NETWORK and yields
	 * null, so callers must check for null. openConnection does not connect yet, and the cast
	 * expects an http or https URL.
	 */
	public HttpURLConnection createConnection(String urlString)
	{
		HttpURLConnection urlConnection = null;
		try
		{
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
		}
		catch (MalformedURLException e)
		{
			DpsLog.e(DpsLogCategory.NETWORK, e);
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.NETWORK, e);
		}
		return urlConnection;
	}
}
