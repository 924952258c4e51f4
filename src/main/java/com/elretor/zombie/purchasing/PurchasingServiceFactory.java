/*
 * Picks and caches the purchasing service for the configured marketplace. The Dagger adapter fills
 * the settings and logging fields after construction, so getPurchasingService works only once
 * injection is done, and the first call that builds a service fixes the choice for the life of
 * this singleton.
 */
package com.elretor.zombie.purchasing;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.model.Marketplace;
import com.elretor.zombie.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

/***
 * Handle the creation of purchasing service depending on the configured marketplace,
 * and returns it.
 *
 */
@Singleton
public class PurchasingServiceFactory
{
    @Inject
    LoggingService _loggingService;

    @Inject
    SettingsService _settingsService;

    private PurchasingService enabledPurchasingService = null;

    @Inject
    public PurchasingServiceFactory()
    {
    }

    /**
     * Synchronized so concurrent first calls build one service. A marketplace other than Google or
     * Amazon leaves the field null, so null is returned and the next call checks again.
     */
    public synchronized PurchasingService getPurchasingService() {
        if (enabledPurchasingService == null) {
            if(_settingsService.getMarketplace() == Marketplace.GOOGLE)
            {
                DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
                enabledPurchasingService = new GooglePurchasingService(_loggingService);
            }
            else if(_settingsService.getMarketplace() == Marketplace.AMAZON)
            {
                DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
                enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
            }
        }
        return enabledPurchasingService;
    }
}
