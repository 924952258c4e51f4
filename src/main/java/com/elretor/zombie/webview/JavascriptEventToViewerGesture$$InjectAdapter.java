/*
 * Dagger members injector for JavascriptEventToViewerGesture. attach resolves the
 * FolioViewGestureDetector binding, getDependencies reports it, and injectMembers copies its value
 * into the handler's field. It offers no provider, so the handler is built by its own constructor,
 * which takes a web view.
 */
package com.elretor.zombie.webview;

import com.elretor.zombie.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // A null provide key means this binding only injects members into an existing instance and
    // cannot construct one.
    super(null, "members/com.elretor.zombie.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.elretor.zombie.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
