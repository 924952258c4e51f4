/*
 * An ArrayList that dispatches a list of the affected elements through its add or remove signal
 * after each successful add, clear or remove. Each instance creates its own signals from a shared
 * static SignalFactory. The list is changed first, and a signal fires only when the list actually
 * changed, so listeners see the updated contents. The factory must be injected before any instance
 * is built.
 */
package com.elretor.zombie.signal.collection;

import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

	private static final long serialVersionUID = 4281171889657403472L;

	/**
	 * Shared by every instance; the static injection sets it and only the constructor reads it.
	 */
	@Inject
	static SignalFactory _signalFactory;


	protected final SignalFactory.SignalImpl<List<E>> _addSignal;
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;


	/**
	 * A null factory here throws NullPointerException, so construction depends on the static
	 * injection having run.
	 */
	public SignalingArrayList() {
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
		_reorderSignal = _signalFactory.createSignal();
	}


	@Override
	public boolean add(E e) {
		boolean addResult = super.add(e);
		if (addResult) {
			List<E> newList = new ArrayList<E>();
			newList.add(e);
			_addSignal.dispatch(newList);
			return true;
		} else {
			return false;
		}
	}


	@Override
	public void add(int index, E element) {
		super.add(index, element);
		List<E> newList = new ArrayList<E>();
		newList.add(element);
		_addSignal.dispatch(newList);
	}


	@Override
	public boolean addAll(Collection <? extends E> collection) {
		boolean addAllResult = super.addAll(collection);
		if (addAllResult) {
			// Dispatches a copy of the argument; an empty collection makes addAll return false, so
			// nothing is sent.
			_addSignal.dispatch(new ArrayList<E>(collection));
			return true;
		} else {
			return false;
		}
	}


	@Override
	public boolean addAll(int index, Collection <? extends E> collection) {
		boolean addAllResult = super.addAll(index, collection);
		if (addAllResult) {
			_addSignal.dispatch(new ArrayList<E>(collection));
			return true;
		} else {
			return false;
		}
	}


	@Override
	public void clear() {
		if (!isEmpty()) {
			// The shallow copy is taken before super.clear(), so listeners receive the elements
			// that were removed.
			@SuppressWarnings("unchecked")
			List<E> clone = (List<E>) clone();
			super.clear();
			_removeSignal.dispatch(clone);
		}
	}


	@Override
	public E remove(int index) {
		E removedObject = null;
		List<E> removedList = new ArrayList<E>();

		removedObject = super.remove(index);

		if (removedObject != null) {
			removedList.add(removedObject);
			_removeSignal.dispatch(removedList);
		}

		return removedObject;
	}


	@Override
	public boolean remove(Object o) {
		boolean removeResult = super.remove(o);
		if (removeResult) {
			List<E> removedList = new ArrayList<E>();
			@SuppressWarnings("unchecked")
			E removedObject = (E) o;
			removedList.add(removedObject);
			_removeSignal.dispatch(removedList);
			return true;
		} else {
			return false;
		}
	}


	@Override
	public boolean removeAll(Collection<?> collection) {
		// Matches are collected before super.removeAll because they are gone afterwards; each
		// duplicate counts, so removing [a] from [a, b, a] dispatches [a, a].
		List<E> removedList = new ArrayList<E>();
		for (E element : this) {
			if (collection.contains(element)) {
				removedList.add(element);
			}
		}
		boolean removeAllResult = super.removeAll(collection);

		if (removeAllResult) {
			_removeSignal.dispatch(removedList);
			return true;
		} else {
			return false;
		}
	}


	@Override
	public Signal<List<E>> getAddSignal() {
		return _addSignal;
	}


	@Override
	public Signal<List<E>> getRemoveSignal() {
		return _removeSignal;
	}


	@Override
	public Signal<List<E>> getReorderSignal() {
		return _reorderSignal;
	}

}
