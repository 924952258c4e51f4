/*
 * Holds one folio of the library as a database row, together with the sections and parts that hang
 * under it. updateWith and the constructor feed descriptors through copyFields, which copies only
 * the values a descriptor sets, and through mergeParts, which creates, updates or marks parts for
 * deletion by id. Sections and the article list are loaded from the database lazily, each guarded
 * by its own AtomicBoolean used as a lock. persist, unpersist and reset walk down to the sections
 * and parts. Mutators require a ModificationKey, which may be the folio's own or the library's.
 * Property changes are signalled after the write lock is released, and reading-position changes
 * use a separate signal.
 */
package com.elretor.zombie.model;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.foliomodel.TargetDimension;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.BaseFolioDownload;
import com.elretor.zombie.model.vo.ArticleDescriptor;
import com.elretor.zombie.model.vo.FolioDescriptor;
import com.elretor.zombie.model.vo.SectionDescriptor;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.signal.ChangeSignalMessage;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.signal.collection.SignalingArrayList;
import com.elretor.zombie.signal.collection.SignalingHashMap;
import com.elretor.zombie.signal.collection.SignalingMap;
import com.elretor.zombie.utils.FolioDescriptorUtils;
import com.elretor.zombie.utils.ModificationKey;
import com.elretor.zombie.utils.Version;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A folio (one issue) of the library: its store and entitlement data, its sections with their
 * parts, and the reader's position in it.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> {

    /**
     * Filled by static injection. It must be set before getDao is first called.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Shared by every Folio and built lazily by getDao.
     */
    static Dao<Folio, String> _dao = null;

    public static Dao<Folio, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Folio.class);
        }
        return _dao;
    }

    /** The section of parts whose descriptor names none. */
    static final String DEFAULT_SECTION_NAME = "default";

    /**
     * May be null before injection. validateKey checks for that before asking the library.
     */
    @Inject LibraryModel _libraryModel;
    @Inject FolioFactory _folioFactory;

    /**
     * The identity of the folio. updateWith refuses a descriptor carrying a different non-null id.
     */
    @DatabaseField(columnName = "id")
    private String _id;
    @DatabaseField(columnName = "magazineTitle")
    private String _magazineTitle;
    @DatabaseField(columnName = "folioNumber")
    private String _folioNumber;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description;
    @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
    private String _storeDescription;
    @DatabaseField(columnName = "issueTitle")
    private String _issueTitle;
    @DatabaseField(columnName = "issueId")
    private String _issueId;
    @DatabaseField(columnName = "subpath")
    private String _subpath;
    @DatabaseField(columnName = "filter")
    private String _filter;
    @DatabaseField(columnName = "date")
    private Date _date;
    @DatabaseField(columnName = "coverDate")
    private Date _coverDate;
    @DatabaseField(columnName = "lastUpdated")
    private Date _lastUpdated;
    @DatabaseField(columnName = "productId")
    private String _productId;
    @DatabaseField(columnName = "isFree")
    private boolean _isFree;
    @DatabaseField(columnName = "price")
    private String _price;
    @DatabaseField(columnName = "priceAmountMicros")
    private String _priceAmountMicros;
    @DatabaseField(columnName = "priceCurrencyCode")
    private String _priceCurrencyCode;
    @DatabaseField(columnName = "entitlementType")
    private String _entitlementType;
    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId;
    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType;
    /** The entitlement the installed copy was downloaded under. */
    @DatabaseField(columnName = "downloadEntitlementType")
    private String _downloadEntitlementType;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion;
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion;
    @DatabaseField(columnName = "orientation")
    private SupportedOrientations _supportedOrientations;
    @DatabaseField(columnName = "isRightBinding")
    private boolean _isRightBinding;
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions;
    @DatabaseField(columnName = "downloadSize")
    private long _downloadSize;
    @DatabaseField(columnName = "landscapePreviewVersion")
    private int _landscapePreviewVersion;
    @DatabaseField(columnName = "portraitPreviewVersion")
    private int _portraitPreviewVersion;
    @DatabaseField(columnName = "distributionState")
    private DistributionState _distributionState;
    @DatabaseField(columnName = "hasSections")
    private boolean _hasSections;
    /** Viewable: far enough downloaded (or installed) to be opened. */
    @DatabaseField(columnName = "isInstantViewable")
    private boolean _isViewable;
    @DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    /**
     * Each flag records whether its collection has been filled, and also serves as the monitor for
     * that collection. A new folio sets both flags in its constructor, so no database query runs
     * for it.
     */
    private final AtomicBoolean _haveLoadedSections = new AtomicBoolean(false);
    private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
    private final AtomicBoolean _haveLoadedArticles = new AtomicBoolean(false);
    private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();

    /** Set by the reader; not stored. */
    private Dimension _scaleHtmlArticlesToFillDimension;

    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    Folio() {
    }

    /**
     * A new folio from its descriptor, with the sections and parts the descriptor lists. Runs
     * before injection, so the factory is handed in.
     */
    Folio(FolioDescriptor descriptor, FolioFactory folioFactory) {
        // Only the folio's own fields are copied into a list that is then discarded, because
        // nothing listens yet. mergeParts gets a null key, so it only creates sections and parts.
        super(NEW_INSTANCE);
        _folioFactory = folioFactory;
        _id = descriptor.id;
        // Set before mergeParts so that _getSections returns the empty in-memory map instead of
        // querying the database for a folio that has no rows yet.
        _haveLoadedSections.set(true);
        _haveLoadedArticles.set(true);
        copyFields(descriptor, new ArrayList<PropertyChange<Folio>>());
        mergeParts(descriptor, null);
    }

    @Override
    public void postConstruct() {
        // The scroll signal is created after the base setup, so setScrollPosition skips
        // dispatching until then.
        addToCache(Folio.class);
        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    @Override
    protected Dao<Folio, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Applies a descriptor (folio list entry, entitlement, manifest or metadata). Only the fields
     * the descriptor sets are copied; a manifest's sections and parts are merged, and parts it no
     * longer lists are marked for deletion. Returns whether anything changed.
     */
    public boolean updateWith(ModificationKey key, FolioDescriptor descriptor) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        // A null id on either side is accepted. For example, a descriptor without an id still
        // updates a folio with id "x".
        if (descriptor.id != null && _id != null && !descriptor.id.equals(_id))
            throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different id");
        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        boolean partsChanged;
        _writeLock.lock();
        try {
            // The calculated values are taken before copying so that getCalculatedChanges can
            // compare them with the values afterwards, under the same lock.
            Queue<Object> calculated = getCalculatedPropertyValues();
            boolean wasCompatible = isCompatible();
            copyFields(descriptor, changes);
            // Compatibility depends on targetViewerVersion, so a change to that version can flip
            // it. The flip is reported as a separate "isCompatible" change.
            if (wasCompatible != isCompatible())
                changes.add(new PropertyChange<Folio>(this, "isCompatible", wasCompatible, !wasCompatible));
            changes.addAll(getCalculatedChanges(calculated));
        }
        finally {
            _writeLock.unlock();
        }
        // Merged outside the write lock. The parts it changes are not added to changes, so they
        // only show in the return value and the persisted flag.
        partsChanged = mergeParts(descriptor, key);
        if (!changes.isEmpty() || partsChanged)
            _persisted.set(false);
        if (!changes.isEmpty())
            _changedSignal.dispatch(changes);
        return !changes.isEmpty() || partsChanged;
    }

    private <V> V change(List<PropertyChange<Folio>> changes, String name, V oldValue, V newValue) {
        // A null new value means the descriptor did not set the field, so the old value is kept
        // without an entry. For example, a descriptor with price null leaves "1.99" in place,
        // while "2.99" replaces it and is recorded.
        if (newValue == null || newValue.equals(oldValue))
            return oldValue;
        changes.add(new PropertyChange<Folio>(this, name, oldValue, newValue));
        return newValue;
    }

    private void copyFields(FolioDescriptor d, List<PropertyChange<Folio>> changes) {
        // Each assignment takes the value change returns, which is the old value when nothing is
        // recorded. Boxed and primitive fields therefore follow the same rule.
        _currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, d.serverVersion);
        _magazineTitle = change(changes, "magazineTitle", _magazineTitle, d.magazineTitle);
        _folioNumber = change(changes, "folioNumber", _folioNumber, d.folioNumber);
        _description = change(changes, "description", _description, d.description);
        _storeDescription = change(changes, "storeDescription", _storeDescription, d.storeDescription);
        _issueTitle = change(changes, "issueTitle", _issueTitle, d.issueTitle);
        _issueId = change(changes, "issueId", _issueId, d.issueId);
        _subpath = change(changes, "subpath", _subpath, d.subpath);
        _filter = change(changes, "filter", _filter, d.filter);
        _date = change(changes, "date", _date, d.date);
        _coverDate = change(changes, "coverDate", _coverDate, d.coverDate);
        _lastUpdated = change(changes, "lastUpdated", _lastUpdated, d.lastUpdated);
        _productId = change(changes, "productId", _productId, d.productId);
        _isFree = change(changes, "isFree", _isFree, d.isFree);
        _price = change(changes, "price", _price, d.price);
        _priceAmountMicros = change(changes, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros);
        _priceCurrencyCode = change(changes, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode);
        _entitlementType = change(changes, "entitlementType", _entitlementType, d.entitlementType);
        _subscriberId = change(changes, "subscriberId", _subscriberId, d.subscriberId);
        _subscriberType = change(changes, "subscriberType", _subscriberType, d.subscriberType);
        _formatVersion = change(changes, "formatVersion", _formatVersion, d.formatVersion);
        _targetViewerVersion = change(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
        // A descriptor without an explicit orientation gets one evaluated from its contents. If
        // that evaluation returns null, change keeps the current value.
        SupportedOrientations orientations = d.orientation != null ? d.orientation
                : new FolioDescriptorUtils().evaluateSupportedOrientations(d);
        _supportedOrientations = change(changes, "orientation", _supportedOrientations, orientations);
        _isRightBinding = change(changes, "isRightBinding", _isRightBinding, d.isRightBinding);
        _targetDimensions = change(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
        _downloadSize = change(changes, "downloadSize", _downloadSize, d.downloadSize);
        _landscapePreviewVersion = change(changes, "landscapePreviewVersion", _landscapePreviewVersion,
                d.landscapePreviewVersion);
        _portraitPreviewVersion = change(changes, "portraitPreviewVersion", _portraitPreviewVersion,
                d.portraitPreviewVersion);
        _distributionState = change(changes, "distributionState", _distributionState, d.distributionState);
        _hasSections = change(changes, "hasSections", _hasSections, d.hasSections);
    }

    /**
     * Merges the descriptor's sections and parts. Without a key (a new folio) nothing exists yet to
     * update or delete.
     */
    private boolean mergeParts(FolioDescriptor d, ModificationKey key) {
        // A descriptor without sections or parts, such as a folio list entry or an entitlement,
        // leaves the structure untouched.
        if (d.sectionDescriptors.isEmpty() && d.articleDescriptors.isEmpty())
            return false;
        boolean changed = false;
        Map<String, Section> sections = _getSections();
        for (SectionDescriptor sd : d.sectionDescriptors) {
            // An unknown name creates a section. Existing sections are updated only when a key is
            // given.
            Section section = sections.get(sd.name);
            if (section == null) {
                newSection(sd.name, sd.serverVersion);
                changed = true;
            }
            else if (key != null) {
                changed |= section.updateWith(key, sd);
            }
        }
        // A descriptor with sections but no parts makes no deletions, because an empty part list
        // is not read as "all parts gone".
        if (d.articleDescriptors.isEmpty())
            return changed;

        // Collects every current part by id across all sections. Each part the descriptor lists is
        // removed from this map, so the parts left at the end are the ones the descriptor no
        // longer lists. For example, with A, B and C stored and A and D listed, A is updated, D is
        // created, and B and C remain.
        Map<String, FolioPart<?>> existing = new HashMap<String, FolioPart<?>>();
        for (Section section : sections.values())
            for (FolioPart<?> part : section.getPartsMap().values())
                existing.put(part.getId(), part);
        for (ArticleDescriptor ad : d.articleDescriptors) {
            FolioPart<?> part = existing.remove(ad.id);
            if (part != null) {
                changed |= part.updateFromManifest(ad);
                continue;
            }
            // Parts that name no section go to the default section, which is created if missing.
            String name = ad.section != null ? ad.section : DEFAULT_SECTION_NAME;
            Section section = sections.get(name);
            if (section == null)
                section = newSection(name, null);
            // A descriptor with an index becomes an Article, and any other becomes a plain folio
            // part.
            part = ad.index != null ? _folioFactory.createArticle(ad, this) : _folioFactory.createOtherFolioPart(ad, this);
            part.associateSection(section, true);
            // The part is attached to its section before the folio, so Article.associateFolio can
            // then add it to the folio's article list.
            part.associateFolio(this);
            changed = true;
        }
        if (key != null) {
            for (FolioPart<?> gone : existing.values()) {
                // Parts whose server version is -1 are left as they are.
                if (gone.getCurrentServerVersion() != -1) {
                    gone.markForDeletion(key);
                    gone._persisted.set(false);
                    changed = true;
                }
            }
        }
        // Sorting happens after the additions, so new articles take their place by index.
        sortArticles();
        return changed;
    }

    private Section newSection(String name, Integer serverVersion) {
        SectionDescriptor sd = new SectionDescriptor();
        sd.name = name;
        // A section that no descriptor versions gets the folio's current server version.
        sd.serverVersion = serverVersion != null ? serverVersion : _currentServerVersion;
        Section section = _folioFactory.createSection(sd, this);
        _getSections().put(name, section);
        return section;
    }

    /**
     * Back to "not downloaded": the files are deleted and the folio, its sections and parts lose
     * their install state; the reading position returns to the beginning.
     */
    public void reset(ModificationKey key) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        File root = getRoot();
        // A failed delete is only logged. The reset carries on, so the model state returns to "not
        // downloaded" even when some files remain.
        if (root != null && root.exists() && !_fileUtils.recursiveDelete(root, null))
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Could not delete all files of %s", this);
        // Parts are reset before their section, and sections before the folio itself.
        for (Section section : _getSections().values()) {
            for (FolioPart<?> part : section.getPartsMap().values())
                part.resetInstallation(key);
            section.setInstalled(key, false);
            section.setInstalledVersion(key, -1);
            section.setVolumeId(key, null);
        }
        setViewable(key, false);
        setInstalled(key, false);
        setInstalledVersion(key, -1);
        // The root, volume and temporary file are cleared together under the lock, so no reader
        // sees some of them already cleared and others not.
        _writeLock.lock();
        try {
            _root = null;
            _volumeId = null;
            _tempFile = null;
            _persisted.set(false);
        }
        finally {
            _writeLock.unlock();
        }
        // Passes persistNow false because persist() follows at once and writes the position with
        // everything else.
        setScrollPosition(ScrollPosition.BEGINNING, this, false);
        try {
            persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist %s after reset", this);
        }
    }

    /**
     * Writes the folio, then its sections (which write their parts).
     */
    @Override
    public void persist() throws SQLException {
        // The folio row is written first. Sections are written only if they were loaded or
        // created, so a folio whose sections were never touched does not read them just to save
        // them.
        super.persist();
        if (_haveLoadedSections.get()) {
            // Iterates over a copy so that changes to the map during the writes cannot disturb the
            // loop.
            for (Section section : new ArrayList<Section>(_getSections().values()))
                section.persist();
        }
    }

    /**
     * Deletes the folio with its sections and parts.
     */
    @Override
    public void unpersist() throws SQLException {
        super.unpersist();
        // Calls _getSections rather than checking the flag, so stored sections are loaded first
        // and deleted too. The parts of each section are deleted before the section itself.
        for (Section section : new ArrayList<Section>(_getSections().values())) {
            for (FolioPart<?> part : new ArrayList<FolioPart<?>>(section.getPartsMap().values()))
                part.unpersist();
            section.unpersist();
        }
    }

    /**
     * Also accepts the library's key, since the library's operations update its folios.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        // Either key is enough. The library's key is only asked when the library has been
        // injected.
        return super.validateKey(key) || (_libraryModel != null && _libraryModel.validateKey(key));
    }

    //
    // SECTIONS AND ARTICLES
    //

    public SignalingMap<String, Section> getSections() {
        return _getSections();
    }

    private SignalingHashMap<String, Section> _getSections() {
        // The flag is set before the query runs. After an SQLException the map keeps what had
        // loaded and the query is not retried.
        synchronized (_haveLoadedSections) {
            if (!_haveLoadedSections.getAndSet(true)) {
                try {
                    for (Section section : Section.getDao().queryBuilder().where().eq("folioId", this).query()) {
                        // Attaches each loaded section to this folio, then keys it by name. This
                        // is the same keying that newSection and mergeParts use.
                        section.associateFolio(this);
                        _sections.put(section.getName(), section);
                    }
                }
                catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the sections of %s", this);
                }
            }
            return _sections;
        }
    }

    /**
     * The folio's articles in reading order (by index; reversed for right binding).
     */
    public SignalingArrayList<Article> getArticles() {
        synchronized (_haveLoadedArticles) {
            // Built once from the parts of every section. The contains check prevents duplicates
            // when addArticle has already added some of them.
            if (!_haveLoadedArticles.getAndSet(true)) {
                for (Section section : _getSections().values()) {
                    for (FolioPart<?> part : section.getPartsMap().values()) {
                        if (part instanceof Article && !_articles.contains(part))
                            _articles.add((Article) part);
                    }
                }
                sortArticles();
            }
            return _articles;
        }
    }

    void addArticle(Article article) {
        synchronized (_haveLoadedArticles) {
            // Before the list is first built, the article is skipped. getArticles finds it through
            // its section later.
            if (_haveLoadedArticles.get() && !_articles.contains(article))
                _articles.add(article);
        }
    }

    void removeArticle(Article article) {
        synchronized (_haveLoadedArticles) {
            _articles.remove(article);
        }
    }

    private void sortArticles() {
        synchronized (_haveLoadedArticles) {
            // The sort holds the article lock and uses the binding value current at the time of
            // the call.
            Collections.sort(_articles, new ArticleComparatorByIndex(_isRightBinding));
        }
    }

    /**
     * Orders articles by index: ascending, or descending for right-bound folios.
     */
    public static class ArticleComparatorByIndex implements Comparator<Article> {
        private final boolean _isRightBinding;

        public ArticleComparatorByIndex(boolean isRightBinding) {
            _isRightBinding = isRightBinding;
        }

        @Override
        public int compare(Article a, Article b) {
            // Compares without subtracting, so extreme indices cannot overflow. For example,
            // indices 3, 1 and 2 sort to 1, 2, 3, or to 3, 2, 1 for right binding. Articles with
            // equal indices keep their relative order because Collections.sort is stable.
            int result = a.getIndex() < b.getIndex() ? -1 : (a.getIndex() == b.getIndex() ? 0 : 1);
            return _isRightBinding ? -result : result;
        }
    }

    //
    // STATE
    //

    public boolean isViewable() {
        return _isViewable;
    }

    public void setViewable(ModificationKey key, boolean viewable) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        // An unchanged value sends nothing. The old value sent with the signal is simply the
        // opposite of the new one.
        if (_isViewable != viewable) {
            _isViewable = viewable;
            _persisted.set(false);
            _changedSignal.dispatch(PropertyChange.<Folio>createList(this, "isViewable", !viewable, viewable));
        }
    }

    public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        // Marks the row unpersisted but sends no property change.
        if (!Objects.equal(_downloadEntitlementType, downloadEntitlementType)) {
            _downloadEntitlementType = downloadEntitlementType;
            _persisted.set(false);
        }
    }

    /**
     * True when the folio is entitled: free, or an entitlement is recorded.
     */
    private boolean isEntitled() {
        // An empty entitlement string counts as no entitlement.
        return _isFree || !Strings.isNullOrEmpty(_entitlementType);
    }

    /**
     * Only an entitled folio can be downloaded.
     */
    @Override
    public boolean canDownload() {
        // Adds the entitlement requirement to the checks of the base class.
        return super.canDownload() && isEntitled();
    }

    /**
     * A paid, not entitled, not installed folio with a product id, and nothing underway.
     */
    public boolean canPurchase() {
        // Also requires that no other state-changing operation is allowed to conflict, as decided
        // by isNewStateChangingOperationAllowed.
        return !isEntitled() && !Strings.isNullOrEmpty(_productId) && !_isInstalled
                && isNewStateChangingOperationAllowed();
    }

    public boolean isDownloading() {
        return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
    }

    /**
     * Whether this viewer can read the folio (its target viewer version is not newer).
     */
    public boolean isCompatible() {
        Version target = _targetViewerVersion;
        // A folio with no target version counts as compatible. A target equal to VIEWER_VERSION is
        // compatible too.
        return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
    }

    public boolean isStage() {
        return !Strings.isNullOrEmpty(_subpath);
    }

    @Override
    protected Queue<Object> getCalculatedPropertyValues() {
        Queue<Object> values = super.getCalculatedPropertyValues();
        // canPurchase is added after the base class's values.
        values.add(canPurchase());
        return values;
    }

    @Override
    protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);
        // Taken after the base class has handled its own values, so the two methods must add and
        // take values in the same order. A null from an empty queue reports nothing.
        Object canPurchase = oldValues.poll();
        if (canPurchase != null && (Boolean) canPurchase != canPurchase())
            changes.add(new PropertyChange<Folio>(this, "canPurchase", canPurchase, canPurchase()));
        return changes;
    }

    //
    // READING POSITION
    //

    public ScrollPosition getScrollPosition() {
        ScrollPosition position = _scrollPosition;
        return position != null ? position : ScrollPosition.BEGINNING;
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        return _scrollPositionChangedSignal;
    }

    /**
     * Stores the reading position and tells the listeners, naming the sender; with persistNow the
     * folio is also written to the database.
     */
    public void setScrollPosition(ScrollPosition position, Object sender, boolean persistNow) {
        ScrollPosition old = getScrollPosition();
        if (Objects.equal(old, position))
            return;
        _scrollPosition = position;
        _persisted.set(false);
        if (_scrollPositionChangedSignal != null)
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(old, position, sender));
        // The write runs on the executor so that the caller, such as a reader saving its position
        // while scrolling, does not wait on the database. A failure is only logged.
        if (persistNow) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        persist();
                    }
                    catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist %s", Folio.this);
                    }
                }
            });
        }
    }

    public void setScaleHtmlArticlesToFillDimension(Dimension dimension) {
        _scaleHtmlArticlesToFillDimension = dimension;
    }

    //
    // ACCESSORS
    //

    public String getId() {
        return _id;
    }

    public String getMagazineTitle() {
        return _magazineTitle;
    }

    public String getFolioNumber() {
        return _folioNumber;
    }

    public String getDescription() {
        return _description;
    }

    public String getStoreDescription() {
        return _storeDescription;
    }

    public String getIssueId() {
        return _issueId;
    }

    public String getFilter() {
        return _filter;
    }

    public Date getDate() {
        return _date;
    }

    public String getProductId() {
        return _productId;
    }

    public boolean isFree() {
        return _isFree;
    }

    public String getPrice() {
        return _price;
    }

    public String getPriceAmountMicros() {
        return _priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return _priceCurrencyCode;
    }

    public String getEntitlementType() {
        return _entitlementType;
    }

    public String getSubscriberId() {
        return _subscriberId;
    }

    public String getSubscriberType() {
        return _subscriberType;
    }

    public String getDownloadEntitlementType() {
        return _downloadEntitlementType;
    }

    public Version getFormatVersion() {
        return _formatVersion;
    }

    public Version getTargetViewerVersion() {
        return _targetViewerVersion;
    }

    public SupportedOrientations getSupportedOrientations() {
        return _supportedOrientations;
    }

    public boolean isRightBinding() {
        return _isRightBinding;
    }

    public TargetDimension getTargetDimensions() {
        return _targetDimensions;
    }

    @Override
    public long getDownloadSize() {
        return _downloadSize;
    }

    public int getLandscapePreviewVersion() {
        return _landscapePreviewVersion;
    }

    public int getPortraitPreviewVersion() {
        return _portraitPreviewVersion;
    }

    @Override
    public String toString() {
        // Used in log messages, for example "[Folio 42 Title 7]".
        return "[Folio " + _id + " " + _magazineTitle + " " + _folioNumber + "]";
    }
}
