/*
 * Checks that SignalingArrayList's add and remove signals carry only the elements affected by each
 * call, one dispatch per call that changes the list.
 */
package com.elretor.zombie.signal.collection;

import static org.junit.Assert.assertEquals;

import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SignalingArrayListTest
{
    @Test
    public void signalingListSendsOnlyTheAffectedElements()
    {
        // The list takes its signals from a static factory field, so the field is set before the
        // list is constructed.
        SignalingArrayList._signalFactory = new SignalFactory();
        SignalingArrayList<Integer> list = new SignalingArrayList<Integer>();
        final List<List<Integer>> added = new ArrayList<List<Integer>>(), removed = new ArrayList<List<Integer>>();
        list.getAddSignal().add(new Signal.Handler<List<Integer>>() {
            public void onDispatch(List<Integer> m) { added.add(m); }
        });
        list.getRemoveSignal().add(new Signal.Handler<List<Integer>>() {
            public void onDispatch(List<Integer> m) { removed.add(m); }
        });
        list.add(1);
        list.addAll(Arrays.asList(2, 3));
        // Adding an empty collection dispatches nothing, which is why added ends with exactly two
        // entries.
        list.addAll(new ArrayList<Integer>());
        list.remove(0);
        // remove(0) reports [1], and clear reports the remaining [2, 3] in a single dispatch.
        list.clear();
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2, 3)), added);
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2, 3)), removed);
    }
}
