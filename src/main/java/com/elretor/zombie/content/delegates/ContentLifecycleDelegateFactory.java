/*
 * Builds the two kinds of content lifecycle delegate, passing every argument unchanged to the
 * delegate's constructor. Both delegate constructors are package-private, so code outside this
 * package gets its delegates through this injected factory.
 */
package com.elretor.zombie.content.delegates;

import com.elretor.zombie.content.HtmlAssetView;
import com.elretor.zombie.content.LoadPriority;
import com.elretor.zombie.content.overlays.web.WebOverlayView;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared factory is handed out by the injector; it keeps no fields, so every caller gets the
 * same behaviour.
 */
@Singleton
public class ContentLifecycleDelegateFactory
{
    @Inject
    public ContentLifecycleDelegateFactory() {}

    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType, SignalFactory signalFactory)
    {
        return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
    }

    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView overlay, boolean shouldAutoStart, int autoStartDelay,
                                                                         Executor taskExecutor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
    {
        return new WebOverlayLifecycleDelegate(overlay, shouldAutoStart, autoStartDelay, taskExecutor, activityLifecycleService, signalFactory);
    }

}
