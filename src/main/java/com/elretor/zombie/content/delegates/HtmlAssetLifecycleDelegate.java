/*
 * Drives an HTML asset view's loading from lifecycle callbacks: becoming near or in view posts a
 * load, going outside or past far posts an unload, and losing focus either flags a reload or
 * unloads. Each override calls the base delegate first, so state and load priority are updated
 * before any post. onFar is inherited unchanged, so reaching far updates state without loading.
 */
package com.elretor.zombie.content.delegates;

import com.elretor.zombie.content.HtmlAssetView;
import com.elretor.zombie.content.LoadPriority;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.signal.SignalFactory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate
{
    private final HtmlAssetView _htmlAssetView;
    private final Object _loadContentLock = new Object();

    private Runnable _loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _htmlAssetView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _htmlAssetView.unloadContent();
        }
    };

    HtmlAssetLifecycleDelegate(HtmlAssetView assetView, LoadPriority.ContentType contentType, SignalFactory signalFactory)
    {
        super(assetView, contentType, signalFactory);
        _htmlAssetView = assetView;
    }

    @Override
    public void onInView()
    {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        loadContent();
    }

    @Override
    public void onNear(int order, WindowLocation location)
    {
        super.onNear(order, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        loadContent();
    }

    @Override
    public void onOutside()
    {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        unloadContent();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
        // FAR, NEAR and IN_VIEW come after OUTSIDE in the enum, so content still near the viewport
        // stays loaded and is only flagged to reload; at OUTSIDE or EXIT_FAR it is unloaded.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            _htmlAssetView.forceNextReload();
        } else {
            unloadContent();
        }
    }

    private void loadContent()
    {
        postExclusively(_loadRunnable);
    }

    private void unloadContent()
    {
        postExclusively(_unloadRunnable);
    }

    /**
     * Both pending runnables are removed before posting, so only the latest request runs; for
     * example, onNear quickly followed by onOutside leaves just the unload queued. The lock keeps
     * each remove-and-post pair from interleaving with another caller's.
     */
    private void postExclusively(Runnable runnable)
    {
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _htmlAssetView.post(runnable);
        }
    }

    private void removeSupercededCallbacks()
    {
        _htmlAssetView.removeCallbacks(_unloadRunnable);
        _htmlAssetView.removeCallbacks(_loadRunnable);
    }
}
