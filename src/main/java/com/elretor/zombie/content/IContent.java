/*
 * Contract for displayable content: its view, lifecycle delegate, layer-type request and memory
 * estimate per state.
 */
package com.elretor.zombie.content;

import android.view.View;

import com.elretor.zombie.content.delegates.IContentLifecycle;

public interface IContent {
    View getView();

    IContentLifecycle getLifecycleDelegate();

    boolean setLayerType(int layerType);

    int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);

}
