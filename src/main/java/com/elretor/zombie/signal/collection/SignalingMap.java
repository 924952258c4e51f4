package com.elretor.zombie.signal.collection;

import com.elretor.zombie.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map with {@code Signal}-Dispatching on add and remove events
 *
 */
public interface SignalingMap<K, V> {

	/**
	 * Signal dispatched if a new value is added to this map
	 *
	 * The {@code Signal} dispatches a list with the added values
	 *
	 * @return {@code Signal<List<V>>}
	 */
	public Signal<List<V>> getAddSignal();


	/**
	 * Signal dispatched if an element has been removed
	 *
	 * The {@code Signal} dispatches a list with the removed values
	 *
	 * @return {@code Signal<List<V>>}
	 */
	public Signal<List<V>> getRemoveSignal();


	/**
	 * These read-only Map methods let callers inspect the map without getting mutators that would
	 * bypass the signals.
	 */
	public boolean containsKey(Object key);


	public boolean containsValue(Object value);


	public Set<K> keySet();


	public Collection<V> values();


	public boolean isEmpty();


	public int size();


	/**
	 * The returned map is a detached copy, not a signalling map.
	 */
	public Map<K, V> clone();


	V get(Object key);
}
