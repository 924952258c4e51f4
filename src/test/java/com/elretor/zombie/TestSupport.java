package com.elretor.zombie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elretor.zombie.stubserver.LocalServer;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared steps of the tests: the local server stand-in, the network, and waiting for work. */
public final class TestSupport
{
    private TestSupport()
    {
    }

    /** The graph MainApplication built at this test's start. */
    public static <T> T get(Class<T> type)
    {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    /** Starts the local server stand-in afresh (stubs/folios) and puts the device on Wi-Fi. */
    public static void startServer() throws Exception
    {
        LocalServer.stop();
        LocalServer.start();
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
    }

    public static void setNetwork(int type, boolean connected)
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
            {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in 10 s");
    }
}
