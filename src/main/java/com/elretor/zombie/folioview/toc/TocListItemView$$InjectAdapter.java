/*
 * Dagger members injector for TocListItemView. attach requests the BitmapFactory binding from the
 * linker, getDependencies lists it for members injection, and injectMembers stores the resolved
 * factory in the view's _bitmapFactory field. attach has to run before injectMembers.
 */
package com.elretor.zombie.folioview.toc;

import com.elretor.zombie.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView> implements MembersInjector<TocListItemView> {
  private Binding<BitmapFactory> _bitmapFactory;

  public TocListItemView$$InjectAdapter() {
    super(null, "members/com.elretor.zombie.folioview.toc.TocListItemView", false, com.elretor.zombie.folioview.toc.TocListItemView.class);
  }

  @Override
  public void attach(Linker linker) {
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elretor.zombie.image.BitmapFactory", com.elretor.zombie.folioview.toc.TocListItemView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_bitmapFactory);
  }

  @Override
  public void injectMembers(TocListItemView object) {
    // get on the binding resolves the factory at injection time.
    object._bitmapFactory = _bitmapFactory.get();
  }
}
