/*
 * Maps the lowercase names "low", "medium" and "high" to constants and back: toString gives the
 * name and fromString parses it.
 */
package com.elretor.zombie.model.vo;

public enum DownloadPriority
{
	LOW("low"),
	MEDIUM("medium"),
	HIGH("high");
	
	private final String _priority;
	
	DownloadPriority(String priority)
	{
		this._priority = priority;
	}
	
	/**
	 * Compares case-insensitively against toString, so "HIGH" or "High" both give HIGH; null or
	 * unknown text gives null, not an exception.
	 */
	public static DownloadPriority fromString(String downloadPriority)
	{
		DownloadPriority ret = null;
		
		if (downloadPriority != null)
		{
			for (DownloadPriority priority : values())
			{
				if (downloadPriority.equalsIgnoreCase(priority.toString()))
				{
					ret = priority;
					break;
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public String toString()
	{
		return this._priority;
	}
}
