package com.elretor.zombie.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/***
 * This class is the factory for creating instances that implement the {@link Signal} interface.
 * Signal is a syntactical sugar on top of the Observer pattern, where the observer can simply
 * "listen" on the signals without the signal storing a persistent reference to it.
 * <p/>
 * Signals are dispatched and the interested parties can register themself as listeners via the
 * {@link Signal} interface.
 *
 */
@Singleton
public class SignalFactory
{
    @Inject
    public SignalFactory()
    {
    }

    public <T> SignalImpl<T> createSignal()
    {
        return new SignalImpl<T>();
    }

    public static class SignalImpl<T> implements Signal<T>
    {
        /**
         * Weak keys let a handler be collected once nothing else refers to it, which drops it
         * silently; the value is true for handlers added with addOnce.
         */
        private WeakHashMap<Signal.Handler<T>, Boolean> _listeners;

        private SignalImpl()
        {
            _listeners = new WeakHashMap<Signal.Handler<T>, Boolean>();
        }

        @Override
        public void add(Signal.Handler<T> handler)
        {
            synchronized (this)
            {
                // Re-adding an existing handler replaces its flag, so add after addOnce makes it
                // permanent, and the reverse makes it one-shot.
                _listeners.put(handler, false);
            }
        }

        @Override
        public void addOnce(Signal.Handler<T> handler)
        {
            synchronized (this)
            {
                _listeners.put(handler, true);
            }
        }

        @Override
        public void remove(Signal.Handler<T> handler)
        {
            synchronized (this)
            {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll()
        {
            synchronized (this)
            {
                _listeners.clear();
            }
        }

        /**
         * Handlers are called outside the lock, so they may add or remove handlers, or dispatch
         * again, without deadlock or ConcurrentModificationException. Call order follows hash
         * order, not insertion order.
         */
        public void dispatch(T message)
        {
            List<Handler<T>> handlers = new ArrayList<Handler<T>>();

            // Create a copy of all the handlers and remove the addOnce's from the actual handler
            synchronized (this)
            {
                Iterator<Map.Entry<Handler<T>, Boolean>> iterator = _listeners.entrySet().iterator();

                while (iterator.hasNext())
                {
                    Map.Entry<Handler<T>, Boolean> entry = iterator.next();

                    // The strong list keeps each handler alive until its call completes, even if
                    // the map drops its weak key.
                    handlers.add(entry.getKey());

                    if (entry.getValue())
                    {
                        // addOnce handlers "fade away" upon signal dispatch
                        iterator.remove();
                    }
                }
            }

            // Dispatch the message to all the listeners.
            for (Handler<T> listener : handlers)
            {
                listener.onDispatch(message);
            }
        }
    }
}
