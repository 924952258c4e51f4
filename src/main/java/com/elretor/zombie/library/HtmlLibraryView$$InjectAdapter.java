/*
 * Dagger binding that fills the two injected fields of HtmlLibraryView. attach must run first to
 * look up the WebViewUtils and ExternalIntentHandler bindings by key. getDependencies reports both
 * as members-injection dependencies, and injectMembers then copies an instance of each into the
 * view. It does not implement Provider, so it never constructs a view.
 */
package com.elretor.zombie.library;

import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binder for the {@link com.elretor.zombie.library.HtmlLibraryView} class.
 */
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView>
  implements MembersInjector<HtmlLibraryView> {
  private Binding<WebViewUtils> _webViewUtils;

  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public HtmlLibraryView$$InjectAdapter() {
    // A null provide key and a false singleton flag make this binding only inject members into an
    // existing view.
    super(null, "members/com.elretor.zombie.library.HtmlLibraryView", false,
        HtmlLibraryView.class);
  }

  @Override
  public void attach(Linker linker) {
    _webViewUtils =
        (Binding<WebViewUtils>) linker.requestBinding("com.elretor.zombie.web.WebViewUtils",
            HtmlLibraryView.class);

    _externalIntentHandler =
        (Binding<ExternalIntentHandler>) linker.requestBinding("com.elretor.zombie.utils.ExternalIntentHandler",
            HtmlLibraryView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(HtmlLibraryView object) {
    // Fields are assigned directly, so they need package access in the view; calling this before
    // attach would hit null bindings.
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
