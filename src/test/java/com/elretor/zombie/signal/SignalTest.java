/*
 * Checks that a handler registered with add receives every dispatch until it is removed, while a
 * handler registered with addOnce receives only the first dispatch after registration.
 */
package com.elretor.zombie.signal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SignalTest
{
    @Test
    public void addOnceHandlersFadeAfterOneDispatch()
    {
        SignalFactory.SignalImpl<String> signal = new SignalFactory().createSignal();
        final List<String> always = new ArrayList<String>(), once = new ArrayList<String>();
        Signal.Handler<String> a = new Signal.Handler<String>() {
            public void onDispatch(String m) { always.add(m); }
        };
        Signal.Handler<String> b = new Signal.Handler<String>() {
            public void onDispatch(String m) { once.add(m); }
        };
        signal.add(a);
        signal.addOnce(b);
        signal.dispatch("x");
        // After "x" and "y", the add handler has both messages, while the addOnce handler has only
        // "x".
        signal.dispatch("y");
        assertEquals(Arrays.asList("x", "y"), always);
        assertEquals(Arrays.asList("x"), once);
        signal.remove(a);
        // Once a is removed, "z" reaches no handler, so the always list stays at two entries.
        signal.dispatch("z");
        assertEquals(2, always.size());
    }
}
