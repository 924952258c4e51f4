/*
 * Keeps a filtered, sorted list of folios for display and announces when it changes.
 * updateDisplayableFolios copies the folios from the injected LibraryModel, drops those that fail
 * the visibility test or the text filter, and sorts the rest with _folioComparator. It swaps in
 * the new list and dispatches _changedSignal only when the list differs from the previous one. A
 * refresh starts from outside through updateDisplayableFoliosAsync, or internally when a
 * LibraryUpdate or SignOut operation finishes without error; such operations are spotted through
 * the model's changed signal. The filter text is read and written under the object's lock.
 */
package com.elretor.zombie.library.model;

import com.google.common.base.Strings;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.library.operation.FolioArchive;
import com.elretor.zombie.library.operation.FolioDownload;
import com.elretor.zombie.library.operation.FolioDownloadProgress;
import com.elretor.zombie.library.operation.LibraryUpdate;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.library.operation.OperationManager;
import com.elretor.zombie.library.operation.SignOut;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.RenditionUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Owns a comparator for the collection of folios.
 * The folios of the LibraryModel are put into a normal List and then sorted in this order:
 * <p/>
 * First sort by date
 * then sort by magazine
 * then sort by folio number
 * then sort by staged folio (first) vs Live folio
 *
 */
@Singleton
public class LibraryViewModel {

    /**
     * Filled by the application graph's inject call at the top of the constructor, and assigned
     * again by the inject adapter after construction.
     */
    @Inject
    LibraryModel _libraryModel;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    RenditionUtils _renditionUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    OperationManager _operationManager;

    /**
     * Dispatched with null each time the displayable list is replaced; listeners then read the new
     * list through getDisplayableFolios.
     */
    private final SignalFactory.SignalImpl<Void> _changedSignal;
    /**
     * Null until the first update. A new list never equals null, so the first update always
     * replaces it and dispatches, even when the list is empty.
     */
    private List<Folio> _displayableFolios = null;
    /**
     * Null or empty means no filtering.
     */
    private String _filterConstraint = null;

    @Inject public LibraryViewModel(SignalFactory signalFactory, LibraryModel model) {
        // Field injection must come first: the next line uses _operationManager, which is null
        // until the graph fills it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Field initializers run before the constructor body, so _operationAddedHandler and
        // _changeHandler are already set when they are registered here.
        _operationManager.getCurrentOperations().getAddSignal().add( _operationAddedHandler );

        this._changedSignal = signalFactory.createSignal();

        // Listens on the model passed in, while the handler reads the operation from the injected
        // _libraryModel field.
        model.getChangedSignal().add(this._changeHandler);
    }

    public SignalFactory.SignalImpl<Void> getChangedSignal() {
        return _changedSignal;
    }

    public void updateDisplayableFoliosAsync() {
        // The refresh runs on the background executor, so _changedSignal is dispatched on that
        // executor's thread, not the caller's.
        _executor.execute(new Runnable() {

            @Override
            public void run() {
                updateDisplayableFolios();
            }
        });
    }

    public void updateDisplayableFolios() {
        // Read once, so the whole pass filters by one value even if setFilterConstraint is called
        // meanwhile.
        String filterConstraint = getFilterConstraint();
        // Works on a copy of the model's values, so removing items below leaves the model
        // untouched.
        List<Folio> foliosToDisplay = new ArrayList<>(_libraryModel.getFolios().values());
        Iterator<Folio> i = foliosToDisplay.iterator();
        while (i.hasNext()) {
            Folio folio = i.next();
            // In content-viewer mode a folio stays only if it is free or viewable. Otherwise it
            // also stays if it has an operation in progress, an entitlement type or a price. In
            // both modes it must also match the filter. Example: a folio that is neither free nor
            // viewable but has a price stays in normal mode and is removed in content-viewer mode.
            if (_settingsService.isAdobeContentViewer()) {
                if (!(folio.isFree() || folio.isViewable()) || !folioMatchesConstraint(folio, filterConstraint)) {
                    i.remove();
                }
            }
            else if (!(folio.isViewable() ||
                       (folio.getCurrentStateChangingOperation() != null) ||
                       folio.isFree() ||
                       !Strings.isNullOrEmpty(folio.getEntitlementType()) ||
                       !Strings.isNullOrEmpty(folio.getPrice()))
                         || !folioMatchesConstraint(folio, filterConstraint)) {
                i.remove();
            }
        }
        // Sorting before the comparison means the same folios arriving in a different model order
        // do not count as a change.
        Collections.sort(foliosToDisplay, this._folioComparator);
        // List equality compares elements in order using Folio.equals; when the lists are equal,
        // the old list is kept and no signal is sent.
        if (!foliosToDisplay.equals(_displayableFolios)) {
            _displayableFolios = foliosToDisplay;
            _changedSignal.dispatch(null);
        }
    }

    /**
     * Returns the held list itself, which is null before the first update. Updates replace this
     * reference rather than changing the list in place.
     */
    public List<Folio> getDisplayableFolios() {
        return _displayableFolios;
    }

    /**
     * If the folio's title, number, or product id contains the given string, then it matches.
     * The match is case-insensitive.
     * @param folio
     * @param constraint
     * @return true if it matches the filter, false otherwise.
     */
    private boolean folioMatchesConstraint(Folio folio, CharSequence constraint) {

        // A null or empty constraint matches every folio. Otherwise the constraint and each field
        // are upper-cased, and one field containing it is enough; a null field just does not
        // match. Example: the constraint "ab" matches the title "Cabin", since "CABIN" contains
        // "AB".
        if (null != constraint && constraint.length() != 0) {
            String _constraint = constraint.toString().toUpperCase();
            String magazineTitle = folio.getMagazineTitle();
            String folioNumber = folio.getFolioNumber();
            String productId = folio.getProductId();
            if (null == magazineTitle || !magazineTitle.toUpperCase().contains(_constraint)) {
                if (null == folioNumber || !folioNumber.toUpperCase().contains(_constraint)) {
                    if (null == productId || !productId.toUpperCase().contains(_constraint)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only stores the value; the list stays as it is until the next update call.
     */
    public synchronized void setFilterConstraint(String constraint) {
        _filterConstraint = constraint;
    }

    public synchronized String getFilterConstraint() {
        return _filterConstraint;
    }

    /**
     * Other property changes are ignored. instanceof is false for a null operation, so only a
     * running LibraryUpdate or SignOut gets the done handler attached.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override public void onDispatch(List<PropertyChange<LibraryModel>> signal) {
            for( PropertyChange<LibraryModel> property : signal )
                if( property.getPropertyName().equals("currentStateChangingOperation") ) {
                    Operation operation = _libraryModel.getCurrentStateChangingOperation();
                    if( operation instanceof LibraryUpdate || operation instanceof SignOut)
                        operation.getWorkDoneSignal().addOnce(_updateDoneHandler);
                }
        }
    };

    /**
     * Refreshes only when the operation reports no throwable; after a failure the current list
     * stays in place.
     */
    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override public void onDispatch(Operation<Void> signal) {
            Throwable throwable = signal.getThrowable();
            //If no error occurs update the model
            if( throwable == null )
                updateDisplayableFoliosAsync();
        }
    };

    // Add listeners to download folio and archive folio
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override public void onDispatch(Operation<FolioDownloadProgress> signal) {

        }
    };

    private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override public void onDispatch(Operation<Void> signal) {
        }
    };

    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>() {
        @Override public void onDispatch(List<Operation<?>> signal) {
            // Only the first operation in the added list is examined; download and archive
            // operations get handlers on their removed signals.
            Operation operation = signal.get(0);

            if ( operation != null) {
                if (operation instanceof FolioDownload) {
                    ((FolioDownload)operation).getRemovedSignal().add(_folioDownloadDoneHandler);
                } else if (operation instanceof FolioArchive) {
                    ((FolioArchive)operation).getRemovedSignal().add(_folioArchiveDoneHandler);
                }
            }
        }
    };

    /**
     * Dates sort newest first, with a missing date placed ahead of any dated folio. Ties fall to
     * magazine title and then folio number, both case-insensitive with null first. Last, a staged
     * folio comes before a live one.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
        @Override
        public int compare(Folio folio1, Folio folio2) {

            Date date1 = folio1.getDate();
            Date date2 = folio2.getDate();

            int rval = 0;

            // sort by date , highest date first
            // --------------------------------
            if ((date1 == null) && (date2 == null)) {
                rval = 0;
            }
            else if (date1 == null) {
                // A null date ranks before any dated folio, and the same null-first rule holds for
                // title and number below.
                rval = -1;
            }
            else if (date2 == null) {
                rval = +1;
            }
            else {
                // The result is negated so later dates come first: if date1 is later, compareTo is
                // positive and rval becomes negative, putting folio1 ahead.
                rval = - date1.compareTo(date2);
            }


            // The title is compared only when the dates tie. Likewise, the number is compared only
            // when the titles tie, and the stage flag only when the numbers tie.
            if(rval == 0) {


                // step two, sort by magazine name
                // --------------------------------------

                String magazineTitle1 = folio1.getMagazineTitle();
                String magazineTitle2 = folio2.getMagazineTitle();

                if ((magazineTitle1 == null) && (magazineTitle2 == null)) {
                    rval = 0;
                } else if (magazineTitle1 == null) {
                    rval = -1;
                } else if (magazineTitle2 == null) {
                    rval = +1;
                } else  {
                    rval =  magazineTitle1.compareToIgnoreCase(magazineTitle2);
                }


                if( rval == 0) {


                    // step three, sort by folioNumber
                    // --------------------------------
                    String folioNumber1 = folio1.getFolioNumber();
                    String folioNumber2 = folio2.getFolioNumber();

                    if ((folioNumber1 == null) && (folioNumber2 == null)) {
                        rval = 0;
                    } else if (folioNumber1 == null) {
                        rval = -1;
                    } else if (folioNumber2 == null) {
                        rval = +1;
                    } else {
                        rval =  folioNumber1.compareToIgnoreCase(folioNumber2);
                    }

                    if( rval == 0) {

                        // step four, staged before live
                        // -----------------------------
                        Boolean isStaging1 = folio1.isStage();

                        // The arguments are swapped so true sorts first. With folio1 staged and
                        // folio2 live, false.compareTo(true) gives -1, putting folio1 ahead.
                        rval = Boolean.valueOf(folio2.isStage()).compareTo(isStaging1);
                    }
                }
            }

            return rval;
        }
    };

}
