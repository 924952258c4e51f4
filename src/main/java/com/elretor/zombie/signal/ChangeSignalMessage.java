package com.elretor.zombie.signal;

/***
 * Convenience class for passing two values in a signal upon dispatch.
 *
 * @param <T> Signal dispatch message type.
 */
public class ChangeSignalMessage<T> extends SignalMessage<T>
{
    private T _oldValue;

    /**
     * The new value is stored as the base message data, so getData and getNewValue return the same
     * value.
     */
    public ChangeSignalMessage(T oldValue, T newValue, Object sender)
    {
        super(newValue, sender);

        _oldValue = oldValue;
    }

    /***
     * Retrieve the new value from the signal change event.
     */
    public T getNewValue()
    {
        return super.getData();
    }

    /***
     * Retrieve the old value from the signal change event.
     */
    public T getOldValue()
    {
        return _oldValue;
    }
}
