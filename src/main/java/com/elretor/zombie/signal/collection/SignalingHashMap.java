/*
 * A HashMap that reports values through two per-instance signals: put and putAll dispatch the
 * values written, while remove, removeAll and clear dispatch the values taken out. Each signal
 * fires after the map has changed and carries a fresh list. The factory comes from static
 * injection and must be set before construction.
 */
package com.elretor.zombie.signal.collection;

import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {

	private static final long serialVersionUID = 6199928296346095212L;

	@Inject
	static SignalFactory _signalFactory;


	protected final SignalFactory.SignalImpl<List<V>> _addSignal;
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal;


	public SignalingHashMap() {
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
	}


	@Override
	public void clear() {
		// Values are copied before super.clear() empties the map; an empty map sends no signal.
		List<V> removedList = new ArrayList<V>(values());
		super.clear();
		if (!removedList.isEmpty()) {
			_removeSignal.dispatch(removedList);
		}
	}


	@Override
	public V put(K key, V value) {
		// The new value is dispatched whether or not the key already existed; the replaced value
		// is only returned.
		V previousValue = super.put(key, value);

		List<V> addedList = new ArrayList<V>();
		addedList.add(value);
		_addSignal.dispatch(addedList);

		return previousValue;
	}


	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		// Entries go through super.put, so no per-entry signal fires; one list of all incoming
		// values is dispatched afterwards.
		for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
			super.put(entry.getKey(), entry.getValue());
		}
		if (!map.isEmpty()) {
			_addSignal.dispatch(new ArrayList<V>(map.values()));
		}
	}


	@Override
	public V remove(Object key) {
		V removedObject = null;

		removedObject = super.remove(key);

		if (removedObject != null) {
			List<V> removedList = new ArrayList<V>();
			removedList.add(removedObject);
			_removeSignal.dispatch(removedList);
		}

		return removedObject;
	}


	public void removeAll(List<? extends K> collection) {

		List<V> removedList = new ArrayList<V>();
		for (K key : collection) {
			V removedObject = super.remove(key);

			if (removedObject != null) {
				removedList.add(removedObject);
			}
		}
		if (!removedList.isEmpty()) {
			_removeSignal.dispatch(removedList);
		}
	}


	@Override
	public Signal<List<V>> getAddSignal() {
		return _addSignal;
	}


	@Override
	public Signal<List<V>> getRemoveSignal() {
		return _removeSignal;
	}


	/**
	 * Returns a plain HashMap copy, so the clone carries none of this map's signals.
	 */
	@Override
	public Map<K, V> clone() {
		return new HashMap<K, V>(this);
	}

}
