package com.elretor.zombie.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of a model object, as dispatched by the model change signals.
 *
 * @param <T> type of the changed object
 */
public class PropertyChange<T> {
    private final Object _changedObject;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;

    public PropertyChange(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
    }

    /**
     * A mutable list holding one change, so callers can append derived changes.
     */
    public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName,
            Object oldValue, Object newValue) {
        // An ArrayList rather than a fixed-size list, so callers can add derived changes to it.
        List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>();
        list.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
        return list;
    }

    /**
     * Unchecked: the object is stored untyped, so a T that doesn't match fails only where the
     * caller uses the result, with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public T getChangedObject() {
        return (T) _changedObject;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getNewValue() {
        return _newValue;
    }

    @Override
    public String toString() {
        return "[PropertyChange " + _propertyName + ": " + _oldValue + " -> " + _newValue + "]";
    }
}
