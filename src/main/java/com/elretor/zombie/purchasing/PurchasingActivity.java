package com.elretor.zombie.purchasing;

import android.content.Intent;

import com.elretor.zombie.utils.DpsActivity;

import javax.inject.Inject;

/**
 * Base of activities a store purchase flow can be started from: results of the activities the
 * store starts are handed on to the store service.
 */
public class PurchasingActivity extends DpsActivity {

    // Injected by the subclass's own graph.inject(this).
    @Inject PurchasingServiceFactory _purchasingServiceFactory;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed on. The service ignores request codes that are not its own.
        super.onActivityResult(requestCode, resultCode, data);
        final PurchasingService service = _purchasingServiceFactory.getPurchasingService();
        // The factory may return null, and then there is nobody to hand the result to.
        if (service != null) {
            service.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
