/*
 * Exposes the system clock in milliseconds through one injectable singleton.
 */
package com.elretor.zombie.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils
{
    @Inject
    public TimeUtils()
    {
    }

    public long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }
}
