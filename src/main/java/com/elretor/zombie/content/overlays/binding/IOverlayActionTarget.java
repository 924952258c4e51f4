/*
 * Declares a receiver of overlay actions. A caller running inside a group waits on the passed
 * delegate until the target calls done or cancel.
 */
package com.elretor.zombie.content.overlays.binding;

import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.OverlayAction;

public interface IOverlayActionTarget {
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type event);

    public static interface ExecutionDelegate {
        public void done();
        public void cancel();
    }
}
