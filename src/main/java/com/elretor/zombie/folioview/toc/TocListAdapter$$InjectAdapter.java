/*
 * Dagger members injector for TocListAdapter. attach asks the linker for the ThreadUtils binding,
 * getDependencies reports that binding as a members-injection dependency, and injectMembers copies
 * the resolved instance into the adapter's _threadUtils field. attach must therefore run before
 * injectMembers.
 */
package com.elretor.zombie.folioview.toc;

import com.elretor.zombie.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter> implements MembersInjector<TocListAdapter> {
  private Binding<ThreadUtils> _threadUtils;

  public TocListAdapter$$InjectAdapter() {
    // There is no provision key and no singleton flag, so this binding only fills the fields of an
    // adapter that already exists.
    super(null, "members/com.elretor.zombie.folioview.toc.TocListAdapter", false, com.elretor.zombie.folioview.toc.TocListAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.zombie.utils.concurrent.ThreadUtils", com.elretor.zombie.folioview.toc.TocListAdapter.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(TocListAdapter object) {
    object._threadUtils = _threadUtils.get();
  }
}
