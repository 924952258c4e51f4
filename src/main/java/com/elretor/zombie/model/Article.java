/*
 * Holds one folio article as a database row, mapped through ORMLite annotations, plus layout state
 * that is only kept in memory. Descriptor data comes in through copyManifestFields, with a null
 * change list at construction and a real one in updateWith, and goes back out through
 * fillDescriptor. updateWith also takes the tiles and layout policies and marks the article's own
 * manifest as loaded. It writes under the inherited write lock and signals listeners only after
 * the lock is released. The reading position and the viewed-page set are kept apart from this, and
 * each marks the row unpersisted when it changes.
 */
package com.elretor.zombie.model;

import android.net.Uri;

import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.foliomodel.TargetDimension;
import com.elretor.zombie.foliomodel.Tile;
import com.elretor.zombie.model.vo.ArticleDescriptor;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.signal.ChangeSignalMessage;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ModificationKey;
import com.elretor.zombie.utils.Version;
import com.google.common.base.Objects;
import com.google.common.io.BaseEncoding;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * An article of a folio: a folio part with table-of-contents data, a layout (read from the
 * article's own manifest once installed) and a reading position.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {

    /**
     * Filled by static injection. It must be set before the first getDao call, or that call fails
     * with a NullPointerException.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Shared by every Article and built lazily by getDao.
     */
    static Dao<Article, String> _dao = null;

    /**
     * Creates the DAO on first use and returns the same instance afterwards. The inherited
     * persistence code reaches it through getInternalDao.
     */
    public static Dao<Article, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class);
        }
        return _dao;
    }

    /**
     * Stored as a serialized object. getScrollPosition substitutes BEGINNING when a row holds
     * null.
     */
    @DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
    @DatabaseField(columnName = "orientations")
    private SupportedOrientations _orientations;
    @DatabaseField(columnName = "title")
    private String _title;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description;
    @DatabaseField(columnName = "author")
    private String _author;
    @DatabaseField(columnName = "kicker")
    private String _kicker;
    @DatabaseField(columnName = "hasPhoto")
    private boolean _hasPhoto;
    @DatabaseField(columnName = "hasVideo")
    private boolean _hasVideo;
    @DatabaseField(columnName = "hasAudio")
    private boolean _hasAudio;
    @DatabaseField(columnName = "hasSlideshow")
    private boolean _hasSlideshow;
    @DatabaseField(columnName = "isAdvertisement")
    private boolean _isAdvertisement;
    @DatabaseField(columnName = "hideFromToc")
    private boolean _hideFromToc;
    /**
     * -1 until a descriptor supplies a page count.
     */
    @DatabaseField(columnName = "portraitPages")
    private int _portraitPages = -1;
    /**
     * -1 until a descriptor supplies a page count.
     */
    @DatabaseField(columnName = "landscapePages")
    private int _landscapePages = -1;
    @DatabaseField(columnName = "portraitSmoothScrolling")
    private boolean _portraitSmoothScrolling;
    @DatabaseField(columnName = "landscapeSmoothScrolling")
    private boolean _landscapeSmoothScrolling;
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion;
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion;
    @DatabaseField(columnName = "portraitThumbnail")
    private String _portraitThumbnail;
    @DatabaseField(columnName = "landscapeThumbnail")
    private String _landscapeThumbnail;
    /** Path of the TOC thumbnail, relative to the article's root. */
    @DatabaseField(columnName = "tocThumbnail")
    private String _tocThumbnail;
    @DatabaseField(columnName = "lastUpdated")
    private Date _lastUpdated;
    @DatabaseField(columnName = "alwaysDisplayOverlays")
    private boolean _alwaysDisplayOverlays;
    @DatabaseField(columnName = "enableZooming")
    private boolean _enableZooming;
    /** The pages viewed (analytics data collection), as BitSet bytes in hex. */
    @DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
    private String _collectionData;
    /**
     * -1 until a descriptor supplies an index. Folio's comparator sorts articles on this value.
     */
    @DatabaseField(columnName = "index")
    private int _index = -1;
    @DatabaseField(columnName = "isTrustedContent")
    private boolean _isTrustedContent;

    // Read from the article's own manifest each session (ArticleParse).
    private volatile boolean _isArticleManifestLoaded = false;
    /**
     * The tiles and layout policies have no database column. Only updateWith sets them, so they
     * stay null until the article's manifest has been applied in the current session.
     */
    private List<Tile> _portraitTiles;
    private List<Tile> _landscapeTiles;
    private LayoutType _portraitLayoutPolicy;
    private LayoutType _landscapeLayoutPolicy;

    /**
     * Built lazily from _collectionData by getPagesViewed. Both fields are guarded by this
     * object's monitor.
     */
    private BitSet _pagesViewed;
    private String _namedAnchor;

    /**
     * Created in postConstruct. Before that it is null and setScrollPosition sends no message.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    Article() {
    }

    /**
     * The constructor passes null as the change list because nothing listens to a new object yet.
     */
    Article(ArticleDescriptor descriptor, Folio parent) {
        super(descriptor, parent);
        copyManifestFields(descriptor, null);
    }

    /**
     * Registers the article in the cache before the base setup runs. The scroll signal is only
     * created afterwards.
     */
    @Override
    public void postConstruct() {
        addToCache(Article.class);
        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Applies the article's parsed manifest: copies the fields it sets, marks the manifest loaded
     * and dispatches what changed. Returns whether anything changed.
     */
    public boolean updateWith(ModificationKey key, ArticleDescriptor d) {
        // This is the same key check that every mutator in the model uses. A wrong key is a caller
        // error, not a no-op.
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
        boolean changed;
        _writeLock.lock();
        try {
            // Fields that copyManifestFields changes without recording an entry still make changed
            // true. So the method can return true, and the row can become unpersisted, with no
            // signal sent.
            changed = copyManifestFields(d, changes);
            // A null list in the descriptor leaves the current tiles in place. An equal list is
            // not counted as a change.
            if (d.portraitTiles != null && !d.portraitTiles.equals(_portraitTiles)) {
                record(changes, "portraitTiles", _portraitTiles, d.portraitTiles);
                _portraitTiles = d.portraitTiles;
                changed = true;
            }
            if (d.landscapeTiles != null && !d.landscapeTiles.equals(_landscapeTiles)) {
                record(changes, "landscapeTiles", _landscapeTiles, d.landscapeTiles);
                _landscapeTiles = d.landscapeTiles;
                changed = true;
            }
            // Layout policies are compared by reference.
            if (d.portraitLayoutPolicy != null && d.portraitLayoutPolicy != _portraitLayoutPolicy) {
                record(changes, "portraitLayoutPolicy", _portraitLayoutPolicy, d.portraitLayoutPolicy);
                _portraitLayoutPolicy = d.portraitLayoutPolicy;
                changed = true;
            }
            if (d.landscapeLayoutPolicy != null && d.landscapeLayoutPolicy != _landscapeLayoutPolicy) {
                record(changes, "landscapeLayoutPolicy", _landscapeLayoutPolicy, d.landscapeLayoutPolicy);
                _landscapeLayoutPolicy = d.landscapeLayoutPolicy;
                changed = true;
            }
            // The first successful call in a session always counts as a change, even when every
            // field already matched. This lets listeners react to the manifest becoming available.
            if (!_isArticleManifestLoaded) {
                record(changes, "isArticleManifestLoaded", false, true);
                _isArticleManifestLoaded = true;
                changed = true;
            }
            if (changed)
                _persisted.set(false);
        }
        finally {
            _writeLock.unlock();
        }
        // Sent outside the lock, so listeners can read or write this article without deadlocking
        // on _writeLock.
        if (!changes.isEmpty())
            _changedSignal.dispatch(changes);
        return changed;
    }

    @Override
    boolean copyManifestFields(ArticleDescriptor d, List<PropertyChange<Article>> changes) {
        // Each field follows the same rule: a null descriptor value means "not given" and keeps
        // the current value. Only a different value is copied. For example, a descriptor with
        // title "A" and author null, applied to an article titled "A", changes nothing.
        boolean changed = false;
        // The boxed index is unboxed for the comparison because _index is an int. Equal numbers
        // therefore count as unchanged.
        if (d.index != null && d.index != _index) {
            record(changes, "index", _index, d.index);
            _index = d.index;
            changed = true;
        }
        if (d.title != null && !d.title.equals(_title)) {
            record(changes, "title", _title, d.title);
            _title = d.title;
            changed = true;
        }
        if (d.description != null && !d.description.equals(_description)) {
            record(changes, "description", _description, d.description);
            _description = d.description;
            changed = true;
        }
        if (d.author != null && !d.author.equals(_author)) {
            record(changes, "author", _author, d.author);
            _author = d.author;
            changed = true;
        }
        if (d.kicker != null && !d.kicker.equals(_kicker)) {
            record(changes, "kicker", _kicker, d.kicker);
            _kicker = d.kicker;
            changed = true;
        }
        if (d.tocThumbnail != null && !d.tocThumbnail.equals(_tocThumbnail)) {
            record(changes, "tocThumbnail", _tocThumbnail, d.tocThumbnail);
            _tocThumbnail = d.tocThumbnail;
            changed = true;
        }
        if (d.hideFromToc != null && d.hideFromToc != _hideFromToc) {
            record(changes, "hideFromToc", _hideFromToc, d.hideFromToc);
            _hideFromToc = d.hideFromToc;
            changed = true;
        }
        if (d.isAdvertisement != null && d.isAdvertisement != _isAdvertisement) {
            record(changes, "isAdvertisement", _isAdvertisement, d.isAdvertisement);
            _isAdvertisement = d.isAdvertisement;
            changed = true;
        }
        // Orientations are compared by reference.
        if (d.orientations != null && d.orientations != _orientations) {
            record(changes, "orientations", _orientations, d.orientations);
            _orientations = d.orientations;
            changed = true;
        }
        if (d.targetDimensions != null && !d.targetDimensions.equals(_targetDimensions)) {
            record(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
            _targetDimensions = d.targetDimensions;
            changed = true;
        }
        if (d.portraitPages != null && d.portraitPages != _portraitPages) {
            record(changes, "portraitPages", _portraitPages, d.portraitPages);
            _portraitPages = d.portraitPages;
            changed = true;
        }
        if (d.landscapePages != null && d.landscapePages != _landscapePages) {
            record(changes, "landscapePages", _landscapePages, d.landscapePages);
            _landscapePages = d.landscapePages;
            changed = true;
        }
        if (d.isPortraitSmoothscrolling != null && d.isPortraitSmoothscrolling != _portraitSmoothScrolling) {
            record(changes, "isPortraitSmoothscrolling", _portraitSmoothScrolling, d.isPortraitSmoothscrolling);
            _portraitSmoothScrolling = d.isPortraitSmoothscrolling;
            changed = true;
        }
        if (d.isLandscapeSmoothscrolling != null && d.isLandscapeSmoothscrolling != _landscapeSmoothScrolling) {
            record(changes, "isLandscapeSmoothscrolling", _landscapeSmoothScrolling, d.isLandscapeSmoothscrolling);
            _landscapeSmoothScrolling = d.isLandscapeSmoothscrolling;
            changed = true;
        }
        if (d.isTrustedContent != null && d.isTrustedContent != _isTrustedContent) {
            record(changes, "isTrustedContent", _isTrustedContent, d.isTrustedContent);
            _isTrustedContent = d.isTrustedContent;
            changed = true;
        }
        // From here to the end, changes count toward the result but add no PropertyChange entry,
        // so listeners to the changed signal are not told about them.
        if (d.formatVersion != null && !d.formatVersion.equals(_formatVersion)) {
            _formatVersion = d.formatVersion;
            changed = true;
        }
        if (d.targetViewerVersion != null && !d.targetViewerVersion.equals(_targetViewerVersion)) {
            _targetViewerVersion = d.targetViewerVersion;
            changed = true;
        }
        if (d.lastUpdated != null && !d.lastUpdated.equals(_lastUpdated)) {
            _lastUpdated = d.lastUpdated;
            changed = true;
        }
        if (d.portraitThumbnail != null && !d.portraitThumbnail.equals(_portraitThumbnail)) {
            _portraitThumbnail = d.portraitThumbnail;
            changed = true;
        }
        if (d.landscapeThumbnail != null && !d.landscapeThumbnail.equals(_landscapeThumbnail)) {
            _landscapeThumbnail = d.landscapeThumbnail;
            changed = true;
        }
        if (d.hasPhoto != null && d.hasPhoto != _hasPhoto) { _hasPhoto = d.hasPhoto; changed = true; }
        if (d.hasVideo != null && d.hasVideo != _hasVideo) { _hasVideo = d.hasVideo; changed = true; }
        if (d.hasAudio != null && d.hasAudio != _hasAudio) { _hasAudio = d.hasAudio; changed = true; }
        if (d.hasSlideshow != null && d.hasSlideshow != _hasSlideshow) { _hasSlideshow = d.hasSlideshow; changed = true; }
        if (d.alwaysDisplayOverlays != null && d.alwaysDisplayOverlays != _alwaysDisplayOverlays) {
            _alwaysDisplayOverlays = d.alwaysDisplayOverlays;
            changed = true;
        }
        if (d.enableZooming != null && d.enableZooming != _enableZooming) { _enableZooming = d.enableZooming; changed = true; }
        return changed;
    }

    @Override
    void fillDescriptor(ArticleDescriptor d) {
        // Every field is written, including defaults such as -1 pages. The tiles, layout policies,
        // reading position and viewed pages are not part of the descriptor.
        d.index = _index;
        d.title = _title;
        d.description = _description;
        d.author = _author;
        d.kicker = _kicker;
        d.tocThumbnail = _tocThumbnail;
        d.hideFromToc = _hideFromToc;
        d.isAdvertisement = _isAdvertisement;
        d.orientations = _orientations;
        d.targetDimensions = _targetDimensions;
        d.portraitPages = _portraitPages;
        d.landscapePages = _landscapePages;
        d.isPortraitSmoothscrolling = _portraitSmoothScrolling;
        d.isLandscapeSmoothscrolling = _landscapeSmoothScrolling;
        d.formatVersion = _formatVersion;
        d.targetViewerVersion = _targetViewerVersion;
        d.lastUpdated = _lastUpdated;
        d.portraitThumbnail = _portraitThumbnail;
        d.landscapeThumbnail = _landscapeThumbnail;
        d.isTrustedContent = _isTrustedContent;
        d.hasPhoto = _hasPhoto;
        d.hasVideo = _hasVideo;
        d.hasAudio = _hasAudio;
        d.hasSlideshow = _hasSlideshow;
        d.alwaysDisplayOverlays = _alwaysDisplayOverlays;
        d.enableZooming = _enableZooming;
    }

    @Override
    public void associateFolio(Folio folio) {
        // Folio.addArticle only adds the article when the folio has already built its article
        // list. Otherwise the article is found later through its section.
        super.associateFolio(folio);
        if (folio != null)
            folio.addArticle(this);
    }

    @Override
    public void orphan() {
        // The folio is taken before super.orphan() runs, so the removal targets the folio the
        // article belonged to when the call began.
        Folio folio = getFolio();
        super.orphan();
        if (folio != null)
            folio.removeArticle(this);
    }

    /**
     * Back to "not installed": also forgets the parsed manifest and the reading position.
     */
    @Override
    void resetInstallation(ModificationKey key) {
        super.resetInstallation(key);
        // Forgets the parsed manifest so that the next updateWith applies it again. The position
        // change passes persistNow false, which leaves writing the row to the caller.
        _isArticleManifestLoaded = false;
        setScrollPosition(ScrollPosition.BEGINNING, this, false);
    }

    //
    // ACCESSORS
    //

    public int getIndex() {
        return _index;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    public String getAuthor() {
        return _author;
    }

    public String getKicker() {
        return _kicker;
    }

    /**
     * The TOC thumbnail as a file Uri under the article's root, or null when there is none.
     */
    public Uri getTocThumbnail() {
        // The field is read once into a local, so the null check and the use see the same value. A
        // thumbnail without a root also yields null.
        String thumbnail = _tocThumbnail;
        File root = thumbnail != null ? getRoot() : null;
        return root != null ? Uri.fromFile(new File(root, thumbnail)) : null;
    }

    public boolean hideFromToc() {
        return _hideFromToc;
    }

    public boolean isAdvertisement() {
        return _isAdvertisement;
    }

    public boolean isTrustedContent() {
        return _isTrustedContent;
    }

    public SupportedOrientations getOrientations() {
        return _orientations;
    }

    public TargetDimension getTargetDimensions() {
        return _targetDimensions;
    }

    public int getPortraitPages() {
        return _portraitPages;
    }

    public int getLandscapePages() {
        return _landscapePages;
    }

    public boolean isPortraitSmoothscrolling() {
        return _portraitSmoothScrolling;
    }

    public boolean isLandscapeSmoothscrolling() {
        return _landscapeSmoothScrolling;
    }

    public List<Tile> getPortraitTiles() {
        return _portraitTiles;
    }

    public List<Tile> getLandscapeTiles() {
        return _landscapeTiles;
    }

    public LayoutType getPortraitLayoutPolicy() {
        return _portraitLayoutPolicy;
    }

    public LayoutType getLandscapeLayoutPolicy() {
        return _landscapeLayoutPolicy;
    }

    public boolean isArticleManifestLoaded() {
        return _isArticleManifestLoaded;
    }

    /**
     * The pending named anchor to open the article at; it is cleared by this call.
     */
    public synchronized String getAndResetNamedAnchor() {
        // Get and clear happen under one monitor, so only one caller receives a pending anchor.
        // The next call returns null.
        String anchor = _namedAnchor;
        _namedAnchor = null;
        return anchor;
    }

    /**
     * Opens the article at this named anchor the next time its content is built.
     */
    public synchronized void setNamedAnchor(String namedAnchor) {
        _namedAnchor = namedAnchor;
    }

    public boolean isZoomingEnabled() {
        return _enableZooming;
    }

    /**
     * The live set of viewed pages; after changing it call {@link #pagesViewedWasModified()}.
     */
    public synchronized BitSet getPagesViewed() {
        // Decodes the stored hex into the BitSet's little-endian bytes on first use. Later calls
        // return the same live instance.
        if (_pagesViewed == null) {
            _pagesViewed = _collectionData != null
                    ? BitSet.valueOf(BaseEncoding.base16().decode(_collectionData))
                    : new BitSet();
        }
        return _pagesViewed;
    }

    public synchronized void pagesViewedWasModified() {
        // Re-encodes the whole set. For example, viewing pages 0 and 3 sets bits 0 and 3, which
        // gives the single byte 9, stored as "09".
        _collectionData = BaseEncoding.base16().encode(getPagesViewed().toByteArray());
        _persisted.set(false);
    }

    public ScrollPosition getScrollPosition() {
        // Uses a local copy so the null check and the return see the same value.
        ScrollPosition position = _scrollPosition;
        return position != null ? position : ScrollPosition.BEGINNING;
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        return _scrollPositionChangedSignal;
    }

    /**
     * Stores the reading position and tells the listeners, naming the sender; with persistNow the
     * article is also written to the database.
     */
    public void setScrollPosition(ScrollPosition position, Object sender, boolean persistNow) {
        // The comparison uses the BEGINNING-substituted old value. Setting BEGINNING over a stored
        // null is therefore a no-op and sends nothing.
        ScrollPosition old = getScrollPosition();
        if (Objects.equal(old, position))
            return;
        _scrollPosition = position;
        _persisted.set(false);
        if (_scrollPositionChangedSignal != null)
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(old, position, sender));
        if (persistNow)
            persistInBackground();
    }
}
