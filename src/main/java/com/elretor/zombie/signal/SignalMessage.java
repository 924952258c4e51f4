package com.elretor.zombie.signal;

/***
 * Convenience class for passing a value and a sender object reference in a signal upon dispatch.
 *
 * @param <T> Signal dispatch message type.
 */
public class SignalMessage<T>
{
    private Object _sender;
    private T _data;

    /**
     * Data and sender are stored as given; either may be null.
     */
    public SignalMessage(T data, Object sender)
    {
        _data = data;
        _sender = sender;
    }

    /***
     * Retrieve the value from the signal dispatch.
     */
    public T getData()
    {
        return _data;
    }

    /***
     * Retrieve the object that sent the signal.
     */
    public Object getSender()
    {
        return _sender;
    }
}
