/*
 * Static logging facade over android.util.Log, gated per DpsLogCategory. The i, w, e and wtf
 * overloads check category.isEnabled(), build the text through createFormattedString, and log
 * under the category's tag. The v and d overloads perform only the check. toast is the only method
 * that accepts a null category or message; it logs a warning and also shows a long Toast through
 * the application context. Every other method calls methods on category directly, so a null
 * category throws NullPointerException there.
 */
package com.elretor.zombie.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.elretor.zombie.MainApplication;

import java.util.Locale;

/**
 * Logger wrapper. Messages are only logged when their {@link DpsLogCategory} is enabled.
 */
public final class DpsLog
{
    /**
     * The private constructor blocks instantiation; all members are static.
     */
    private DpsLog()
    {
    }

    public static void v(final DpsLogCategory category, final String message, final Object... args)
    {
        if (category.isEnabled())
        {
           
        }
    }

    public static void v(final DpsLogCategory category, final Throwable throwable, final String message,
            final Object... args)
    {
        if (category.isEnabled())
        {

        }
    }

    public static void d(final DpsLogCategory category, final String message, final Object... args)
    {
        if (category.isEnabled())
        {
           
        }
    }

    public static void d(final DpsLogCategory category, final Throwable throwable, final String message,
            final Object... args)
    {
        if (category.isEnabled())
        {
           
        }
    }

    public static void i(final DpsLogCategory category, final String message, final Object... args)
    {
        if (category.isEnabled())
        {
            // Formatting runs only after the enabled check, so disabled categories cost no
            // String.format work.
            Log.i(category.getTag(), createFormattedString(message, args));
        }
    }

    public static void i(final DpsLogCategory category, final Throwable throwable, final String message,
            final Object... args)
    {
        if (category.isEnabled())
        {
            // The throwable goes to Log, which appends its stack trace after the message.
            Log.i(category.getTag(), createFormattedString(message, args), throwable);
        }
    }

    public static void w(final DpsLogCategory category, final String message, final Object... args)
    {
        if (category.isEnabled())
        {
            Log.w(category.getTag(), createFormattedString(message, args));
        }
    }

    public static void w(final DpsLogCategory category, final Throwable throwable, final String message,
            final Object... args)
    {
        if (category.isEnabled())
        {
            Log.w(category.getTag(), createFormattedString(message, args), throwable);
        }
    }

    public static void w(final DpsLogCategory category, final Throwable throwable)
    {
        if (category.isEnabled())
        {
            // Log.w has a tag-plus-Throwable overload, so no message is built here.
            Log.w(category.getTag(), throwable);
        }
    }

    public static void e(final DpsLogCategory category, final String message, final Object... args)
    {
        if (category.isEnabled())
        {
            Log.e(category.getTag(), createFormattedString(message, args));
        }
    }

    public static void e(final DpsLogCategory category, final Throwable throwable)
    {
        if (category.isEnabled())
        {
            // Log.e has no tag-plus-Throwable overload, so an empty message is passed alongside
            // the throwable.
            Log.e(category.getTag(), "", throwable);
        }
    }

    public static void e(final DpsLogCategory category, final Throwable throwable, final String message,
            final Object... args)
    {
        if (category.isEnabled())
        {
            Log.e(category.getTag(), createFormattedString(message, args), throwable);
        }
    }

    public static void wtf(final DpsLogCategory category, final String message, final Object... args)
    {
        if (category.isEnabled())
        {
            // Log.wtf reports a condition that should never happen, at a severity above error.
            Log.wtf(category.getTag(), createFormattedString(message, args));
        }
    }

    public static void wtf(final DpsLogCategory category, final Throwable throwable, final String message,
            final Object... args)
    {
        if (category.isEnabled())
        {
            Log.wtf(category.getTag(), createFormattedString(message, args), throwable);
        }
    }

    public static void toast(DpsLogCategory category, String message, Object... args)
    {
        // A null message yields a null formatted string, so nothing is logged or shown.
        if (category != null && category.isEnabled())
        {
            String formattedMessage = message != null ? createFormattedString(message, args) : null;

            if (formattedMessage != null)
            {
                Log.w(category.getTag(), formattedMessage);
                // Toast.makeText needs a thread with a Looper, so callers should be on the main
                // thread.
                Toast.makeText(MainApplication.getAppContext(), formattedMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static String createFormattedString(final String message, final Object... args)
    {
        String formattedMessage;

        try
        {
            // Locale.US fixes number formatting: "%.1f" with 1.5 gives "1.5" whatever the device
            // locale.
            formattedMessage = String.format(Locale.US, message, args);
        }
        catch (Exception exception)
        {
            // A bad format string, mismatched arguments or a null message ends up here. The logged
            // line then shows the exception text instead of the message.
            formattedMessage = exception.toString();
        }

        return formattedMessage;
    }
}
