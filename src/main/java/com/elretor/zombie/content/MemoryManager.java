package com.elretor.zombie.content;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class manages reservations of memory for content.
 */
@Singleton
public class MemoryManager {

    /**
     * Values in bytes, fixed at construction.
     */
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;

    @Inject DeviceUtils _deviceUtils;
    @Inject ThreadUtils _threadUtils;

    private boolean _memoryUpdateActive = false;
    private boolean _loadWindowsDecreased = false;
    /**
     * A running sum in bytes during a pass. It is not bounded below, so unmatched removals can
     * make it negative.
     */
    private int _reservedMemory = 0;
    /**
     * Once false within a pass, only IN_VIEW content may still be added.
     */
    private boolean _inViewContentCanFit = true;

    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    @Inject
    public MemoryManager(SignalFactory signalFactory) {
        // Injects _deviceUtils immediately, because the constructor reads it on the next lines.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _invalidateReservedMemorySignal = signalFactory.createSignal();
        // For example 256 MB becomes 268435456 bytes. The int overflows once getMaxMemory exceeds
        // 2047.
        _maxDeviceMemory = _deviceUtils.getMaxMemory()*1048576; // Device max memory returned in megabytes. Convert to bytes.
        // For example 268435456 bytes times 0.4 gives 107374182 reserved bytes.
        _maxReservedMemory = (int)(_maxDeviceMemory*0.4f); // We reserve 40% of the device memory for content.
    }

    public Signal<Void> getInvalidateReservedMemorySignal() {
        return _invalidateReservedMemorySignal;
    }

    /**
     * This method should be called before each memory pass.
     * It resets the reserved memory estimate.
     */
    public synchronized void startMemoryPass() {
        if(_memoryUpdateActive) {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");

        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    /**
     * Adds a single piece of IContent for the lifecycleState to the reserved memory quota.
     * @param content The IContent that is associated with this lifecycle state.
     * @param windowLocation The window location associated with this state.
     * @param lifecycleState The state of the content.
     * @return True if the reserved memory still fits within the quota, false otherwise.
     */
    public boolean addContent(IContent content, WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
        // Reserved memory keeps growing after the quota is exceeded; each call reports only
        // whether the sum is still at or below the quota.
        if(!_inViewContentCanFit && lifecycleState != IContentLifecycle.LifecycleState.IN_VIEW) {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        int estimate = content.getMemoryEstimate(lifecycleState);

        _reservedMemory += estimate;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory,
                windowLocation, lifecycleState, content.getClass().getSimpleName(), estimate);

        // Exceeding by an IN_VIEW item blocks any further non-IN_VIEW additions for the rest of
        // this pass.
        if(_reservedMemory > _maxReservedMemory) {
            if(lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW) {
                // The IN_VIEW content cannot fit in our quota.
                _inViewContentCanFit = false;
            }

            return false;
        }

        return true;
    }

    /**
     * Not synchronized, and it can run outside a pass. Callers must pass the same lifecycle state
     * used when the content was added, so the same estimate is subtracted.
     */
    public void removeContent(IContent content, WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
        int estimate = content.getMemoryEstimate(lifecycleState);

        _reservedMemory -= estimate;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory,
                windowLocation, lifecycleState, content.getClass().getSimpleName(), estimate);
    }

    public synchronized void endMemoryPass() {
        if(!_memoryUpdateActive) {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);

        _memoryUpdateActive = false;
    }

    public synchronized boolean isMemoryPassActive() {
        return _memoryUpdateActive;
    }

    /**
     * Content is tracked by equals and hashCode, and each piece is handled only once until the
     * next window invalidation.
     */
    public synchronized void onOutOfMemory(Object content, IContentLifecycle.LifecycleState lifecycleState) {
        if(_outOfMemoryContent.contains(content)) {
            // Multiple out of memory errors may arrive for the same content; handle each content only once.
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of " +
                    "memory for this content.", lifecycleState, content);
        }
        else {
            _outOfMemoryContent.add(content);

            // The first out-of-memory error shrinks the load windows and triggers an immediate
            // invalidation. Later errors only schedule retries.
            if(!_loadWindowsDecreased) {
                _loadWindowsDecreased = true;

                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, content);

                // Set all lifecycle windows to outside except for the IN_VIEW window.
                for(WindowLocation windowLocation : WindowLocation.values()) {
                    if(windowLocation != WindowLocation.IN_VIEW) {
                        windowLocation.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
                    }
                }

                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
            }
            else if(lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW) {
                // The load windows were already decreased; retry the load after a delay.
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.",
                        lifecycleState, content.getClass().getSimpleName(), 3000);

                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000, true);
            }
            else {
                DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, content);
            }
        }
    }

    /**
     * This method should be called when the lifecycle windows are moved.
     * It resets the lifecycle windows and the out of memory state.
     */
    public synchronized void onLifecycleWindowsInvalidated() {
        // Restores the default windows, undoing a decrease made in onOutOfMemory.
        for(WindowLocation windowLocation : WindowLocation.values()) {
            windowLocation.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }
}
