/*
 * Dagger members-injection adapter for ImagePanOverlayView. attach asks the linker for the
 * ViewFactory, FolioViewUtils and RendererFactory bindings, getDependencies reports them, and
 * injectMembers copies each binding's value into the view's matching fields. attach must run
 * before injectMembers, because the binding fields stay null until then.
 */
package com.elretor.zombie.content.overlays;

import com.elretor.zombie.content.RendererFactory;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<RendererFactory> _rendererFactory;

    public ImagePanOverlayView$$InjectAdapter() {
        // Only a members key is given, with no provide key, so this binding fills fields of an
        // existing object rather than constructing one.
        super(null, "members/com.elretor.zombie.content.overlays.ImagePanOverlayView", NOT_SINGLETON, ImagePanOverlayView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elretor.zombie.utils.factories.ViewFactory", ImagePanOverlayView.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elretor.zombie.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.elretor.zombie.content.RendererFactory", ImagePanOverlayView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members set, not getBindings, because they feed injected fields
        // and not constructor arguments.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_rendererFactory);
    }

    @Override
    public void injectMembers(ImagePanOverlayView object) {
        object._viewFactory = _viewFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._rendererFactory = _rendererFactory.get();
    }
}
