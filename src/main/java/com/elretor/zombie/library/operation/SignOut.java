/*
 * Signs the user out and then brings folio entitlement data in the library model into line with
 * that. In one mode, chosen by the settings service, doWork cancels folio downloads and removes
 * every folio that is not installed. Otherwise it groups folios by product id and cancels
 * downloads of paid, entitled folios. When online, it rewrites each folio's entitlement fields
 * from a freshly fetched entitlement list and strips the entitlement from folios that have no
 * match. When offline, or when fetching fails, only integrator entitlements are cleared. The model
 * is persisted only after some folio update reports a change.
 */
package com.elretor.zombie.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.entitlement.Entitlement;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.entitlement.exceptions.EntitlementException;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.vo.FolioDescriptor;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void>
{
    /**
     * These fields are filled by the injection adapter after the constructor returns, so they are
     * still null inside the constructor.
     */
    @Inject LibraryModel _libraryModel;
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject SettingsService _settingsService;
    @Inject EntitlementService _entitlementService;
    @Inject PersistenceManager _persistenceManager;
    @Inject NetworkUtils _networkUtils;

    protected SignOut()
    {
        super(true);
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // This relies on _libraryModel already being injected, and makes the library model this
        // operation's owner.
        this.setOwner(_libraryModel);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doWork()
        throws Throwable
    {
        // This flag is set only on the offline and entitlement-failure paths. The successful
        // online path persists on its own at the end of its update loop.
        boolean shouldPersist = false;

        // Logout runs first and on every path. If it throws, doWork stops before any folio is
        // changed.
        _authenticationProvider.logout();

        if (_settingsService.isAdobeContentViewer())
        {
            doWorkForAdobeContentViewer();
        }
        else
        {
            //Folios keyed by product id
            Multimap<String, Folio> folios = HashMultimap.create();

            for (Folio folio : _libraryModel.getFolios().values())
            {
                // Folios with a null or empty product id are left out of the map, so no later step
                // in this branch updates or clears them.
                if (!Strings.isNullOrEmpty(folio.getProductId()))
                {
                    folios.put(folio.getProductId(), folio);

                    //Cancel the current download of paid, entitled folios.  We don't care what state they get to, we only care they finish.
                    if (!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null)
                    {
                        Operation operation = folio.getCurrentStateChangingOperation();
                        if (operation != null)
                        {
                            if (operation instanceof BaseFolioDownload)
                            {
                                operation.cancel();
                            }
                        }
                    }
                }
            }

            boolean updated = false;

            if (_networkUtils.isOnline())
            {
                try
                {
                    // For example, take folios A and B under product p1 and C under p2, with a
                    // list holding only p1. A and B are updated from that entitlement, and C
                    // reaches the stripping loop below.
                    List<Entitlement> entitlements = _entitlementService.getEntitlements();

                    if (entitlements != null)
                    {
                        FolioDescriptor descriptor;

                        for (Iterator<Entitlement> iterator = entitlements.iterator(); iterator.hasNext(); )
                        {
                            Entitlement entitlement = iterator.next();
                            // Multimap.get returns an empty collection, never null, for an unknown
                            // product id, so the isEmpty check covers that case.
                            Collection<Folio> folioCollection = folios.get(entitlement.productId);

                            if (!folioCollection.isEmpty())
                            {
                                for (Folio folio : folioCollection)
                                {
                                    descriptor = new FolioDescriptor();
                                    descriptor.id = folio.getId();
                                    descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                                    descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                                    descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

                                    // updateWith sits before the || so that it runs for every
                                    // folio even once updated is true. With the operands swapped,
                                    // the later updates would be skipped.
                                    updated = folio.updateWith(_key, descriptor) || updated;
                                }

                                // Removing the product id marks its folios as handled, so only
                                // unmatched folios remain for stripping. A second entitlement with
                                // the same product id then finds an empty collection and is logged
                                // as not found.
                                folios.removeAll(entitlement.productId);
                            }
                            else
                            {
                                DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s " +
                                    "could not complete because the folio could not be found.", entitlement.productId);
                            }
                        }

                        //Any that still exist, need to be stripped
                        for (Folio folio : folios.values())
                        {
                            descriptor = new FolioDescriptor();
                            descriptor.id = folio.getId();
                            // Only the id and an empty entitlement type are set here, which strips
                            // the entitlement from a folio that is no longer covered.
                            descriptor.entitlementType = "";

                            updated = folio.updateWith(_key, descriptor) || updated;
                        }

                        if (updated)
                        {
                            // shouldPersist stays false on this path, so the check at the end does
                            // not persist a second time.
                            _libraryModel.persist();
                        }
                    }
                }
                catch (EntitlementException e)
                {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");

                    // clearIntegratorEntitlements comes first so it always runs. The || keeps a
                    // change already recorded in updated from being lost.
                    if (clearIntegratorEntitlements(folios.values()) || updated)
                    {
                        shouldPersist = true;
                    }
                }
            }
            else if (clearIntegratorEntitlements(folios.values()))
            {
                shouldPersist = true;
            }

            if (shouldPersist)
            {
                _libraryModel.persist();
            }
        }
    }

    /**
     * Unlike the other branch, this path looks at every folio whether or not it has a product id.
     * It cancels downloads whatever the folio's price or entitlement.
     */
    private void doWorkForAdobeContentViewer()
        throws Throwable
    {
        //Cancel any of the current state changing operations that are BaseFolioDownloads, whether or not they are downloading.
        // We only care that they are finished.
        List<Folio> removedFolios = new ArrayList<Folio>();

        for(Folio folio : _libraryModel.getFolios().values())
        {
            Operation operation = folio.getCurrentStateChangingOperation();

            if (operation instanceof BaseFolioDownload)
            {
                operation.cancel();
            }

            // A folio whose download was just cancelled is still collected here if it is not
            // installed. Installed folios are kept.
            if (!folio.isInstalled())
            {
                removedFolios.add(folio);
            }
        }

        if (removedFolios.size() > 0)
        {
            // Folios are removed from the model and the model is persisted before each removed
            // folio's own stored data is dropped with unpersist.
            _libraryModel.removeFolios(_key, removedFolios);

            _libraryModel.persist();

            for (Folio folio : removedFolios)
            {
                folio.unpersist();
            }
        }
    }

    /**
     * Returns true if at least one folio with entitlement type integrator reported a change. An
     * empty collection, or one with no integrator folios, gives false.
     */
    private boolean clearIntegratorEntitlements(Collection<Folio> folios)
    {
        FolioDescriptor descriptor;
        boolean result = false;

        for (Folio folio : folios)
        {
            // Putting the literal first keeps a null entitlement type from throwing.
            if ("integrator".equals(folio.getEntitlementType()))
            {
                descriptor = new FolioDescriptor();
                descriptor.id = folio.getId();
                descriptor.entitlementType = "";

                result = folio.updateWith(_key, descriptor) || result;
            }
        }

        return result;
    }
}
