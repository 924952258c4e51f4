package com.elretor.zombie.signal.collection;

import com.elretor.zombie.signal.Signal;

import java.util.List;

/**
 * A List with {@code Signal}-Dispatching on three events
 * <ul>
 *   <li>Objects are added</li>
 *   <li>Objects are removed</li>
 *   <li>The list is reordered</li>
 * </ul>
 *
 * The dispatched Signals are sending a {@code java.util.List<E>} with
 * all affected elements.
 * This is not a complete implementation, as the underlying data structure is based on an {@code ArrayList}.
 *
 */
public interface SignalingList<E> extends Iterable<E> {

	/**
	 * Signal dispatched if object is added
	 *
	 * @return {@code Signal<List<E>>}
	 */
	public Signal<List<E>> getAddSignal();


	/**
	 * Signal dispatched if object is removed.
	 *
	 * @return {@code Signal<List<E>>}
	 */
	public Signal<List<E>> getRemoveSignal();


	/**
	 * Signal dispatched if list is reordered
	 *
	 * @return {@code Signal<List<E>>}
	 */
	public Signal<List<E>> getReorderSignal();


	/**
	 * The methods below mirror List so that callers holding only this interface can read the
	 * contents.
	 */
	public int size();


	/**
	 * Returns the element at the specified position.
	 */
	E get(int index);


	/**
	 * See Java-API for {@code <T> T[] toArray(T[] a)}
	 *
	 * @return
	 *            An array of the elements from this list.
	 */
	public <T> T[] toArray(T[] a);
}
