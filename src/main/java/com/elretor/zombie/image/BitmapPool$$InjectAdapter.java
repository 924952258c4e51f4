/*
 * Dagger binding that builds the BitmapPool singleton and fills its DeviceUtils and BitmapUtils
 * fields. The linker calls attach first to resolve both bindings by key. After that, get makes a
 * pool with the no-argument constructor and passes it to injectMembers. attach must run before get
 * or injectMembers, or the binding fields are still null.
 */
package com.elretor.zombie.image;

import com.elretor.zombie.utils.BitmapUtils;
import com.elretor.zombie.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter for the BitmapPool singleton.
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool> implements MembersInjector<BitmapPool>, Provider<BitmapPool> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<BitmapUtils> _bitmapUtils;

    public BitmapPool$$InjectAdapter() {
        // The true flag marks this as a singleton binding, matching @Singleton on BitmapPool.
        super("com.elretor.zombie.image.BitmapPool", "members/com.elretor.zombie.image.BitmapPool", true, BitmapPool.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.zombie.utils.DeviceUtils", BitmapPool.class);
        _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.elretor.zombie.utils.BitmapUtils", BitmapPool.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> injectedBindings2) {
        // Only the second set is filled, since both dependencies are field injections and the
        // constructor takes no arguments.
        injectedBindings2.add(_deviceUtils);
        injectedBindings2.add(_bitmapUtils);
    }

    @Override
    public BitmapPool get() {
        BitmapPool result = new BitmapPool();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BitmapPool object) {
        object._deviceUtils = _deviceUtils.get();
        object._bitmapUtils = _bitmapUtils.get();
    }
}
