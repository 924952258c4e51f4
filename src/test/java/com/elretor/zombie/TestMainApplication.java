package com.elretor.zombie;

import com.elretor.zombie.persistence.ApplicationOpenHelper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application the tests start (robolectric.properties): the real MainApplication, its module
 * and graph, in a JVM that Robolectric reuses for many "processes". Only the one-helper-per-process
 * guard of ApplicationOpenHelper is reset first, as a new process would have it.
 */
public class TestMainApplication extends MainApplication
{
    @Override
    public void onCreate()
    {
        try
        {
            Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
            count.setAccessible(true);
            ((AtomicInteger) count.get(null)).set(0);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
