package com.elretor.zombie.signal;

/***
 * Signal implementation where interested parties can subscribe before the dispatching has happened.
 *
 * @param <T> Signal dispatch message type.
 */
public interface Signal<T>
{
    /***
     * Signal listener handler where concrete functionality is implemented upon signal dispatch.
     *
     * @param <T> Signal dispatch message type.
     */
    public interface Handler<T>
    {
        /***
         * Signal dispatch message handler.
         * @param message Signal dispatch message.
         */
        void onDispatch(T message);
    }

    /***
     * Add the handler as a listener to the signal.
     * @param handler Handler that defines the signal listener functionality.
     */
    public void add(Handler<T> handler);

    /***
     * Add the handler as a listener to the signal. The handler is only notified once and is
     * automatically removed as a listener upon first dispatch.
     * @param handler Handler that defines the signal listener functionality.
     */
    public void addOnce(Handler<T> handler);

    /***
     * Remove handler from the listeners list of the signal.
     * @param handler Reference to the listener that should be removed.
     */
    public void remove(Handler<T> handler);

    /***
     * Remove all listeners from the signal.
     */
    public void removeAll();
}
