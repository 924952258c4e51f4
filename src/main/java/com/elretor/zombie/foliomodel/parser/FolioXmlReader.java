/*
 * Turns an article's Folio.xml stream into an ArticleDescriptor in two stages. A Parse object
 * created for each call walks the pull parser recursively and fills a ContentStack with metadata,
 * page assets and overlays. As each overlay element closes, slideshow and container overlays are
 * converted into MultiStateOverlay or ScrollableFrameOverlay objects. toArticleDescriptor then
 * copies the metadata and lays the page assets out as tiles for each orientation, reversing them
 * for right-bound horizontal articles and listing every overlay in the tiles it touches. Each
 * reading method must consume the element it is handed through its end tag, and must read that
 * element's attributes before moving past its start tag.
 */
package com.elretor.zombie.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.AdOverlay;
import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.foliomodel.AudioOverlay;
import com.elretor.zombie.foliomodel.BaseOverlayAction;
import com.elretor.zombie.foliomodel.BindableOverlay;
import com.elretor.zombie.foliomodel.ButtonOverlay;
import com.elretor.zombie.foliomodel.ChangeStateOverlayAction;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.HorizontalJustification;
import com.elretor.zombie.foliomodel.HtmlAsset;
import com.elretor.zombie.foliomodel.HyperlinkOverlay;
import com.elretor.zombie.foliomodel.IOverlayBinding;
import com.elretor.zombie.foliomodel.ImageOverlay;
import com.elretor.zombie.foliomodel.ImagePanOverlay;
import com.elretor.zombie.foliomodel.ImageSequenceOverlay;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.foliomodel.MatchOverlayBinding;
import com.elretor.zombie.foliomodel.MultiStateOverlay;
import com.elretor.zombie.foliomodel.NextStateOverlayAction;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.OpenLinkAction;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.OverlayAction;
import com.elretor.zombie.foliomodel.OverlayActionGroup;
import com.elretor.zombie.foliomodel.OverlayEvent;
import com.elretor.zombie.foliomodel.PanoramaOverlay;
import com.elretor.zombie.foliomodel.PauseOverlayAction;
import com.elretor.zombie.foliomodel.PdfAsset;
import com.elretor.zombie.foliomodel.PlaySlideshowOverlayAction;
import com.elretor.zombie.foliomodel.RasterAsset;
import com.elretor.zombie.foliomodel.ResetOverlayAction;
import com.elretor.zombie.foliomodel.ScalingBehavior;
import com.elretor.zombie.foliomodel.ScrollableFrameOverlay;
import com.elretor.zombie.foliomodel.SetPropertyOverlayAction;
import com.elretor.zombie.foliomodel.SleepOverlayAction;
import com.elretor.zombie.foliomodel.StartOverlayAction;
import com.elretor.zombie.foliomodel.StopOverlayAction;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.foliomodel.TargetDimension;
import com.elretor.zombie.foliomodel.Tile;
import com.elretor.zombie.foliomodel.VerticalJustification;
import com.elretor.zombie.foliomodel.VideoOverlay;
import com.elretor.zombie.foliomodel.WebviewOverlay;
import com.elretor.zombie.model.vo.ArticleDescriptor;
import com.elretor.zombie.utils.BaseXmlParser;
import com.elretor.zombie.utils.UriUtils;
import com.elretor.zombie.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an article's Folio.xml (root element {@code folio} holding one {@code contentStack}) into an
 * ArticleDescriptor with its tiles and overlays. Unknown elements are skipped; a value the model's
 * fromString methods, number parsing or the date format reject fails the whole article with a
 * FolioReaderException, as does a format version older than MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION.
 * Slideshow and container overlays, which have no view of their own, become MultiStateOverlays (a container
 * whose events scroll, or whose layout policy is "snap", becomes a ScrollableFrameOverlay).
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser
{
    /**
     * The index of a tag in this list is the slot its asset takes in a panorama's asset array, so
     * "+X" fills slot 0 and "-Z" fills slot 5. A tag not in the list finds index -1, and
     * assignAssets drops that asset.
     */
    private static final List<String> PANORAMA_FACES = Arrays.asList("+X", "-X", "+Y", "-Y", "+Z", "-Z");

    /**
     * The reader holds no per-read fields, so the one injected instance can serve every call. All
     * parsing state lives in the Parse object created for each read.
     */
    @Inject
    public FolioXmlReader()
    {
    }

    /**
     * Parses the stream and always closes it, whether parsing succeeds or fails. articleRoot is
     * both the base that relative asset sources resolve against and the root stored in the
     * descriptor. isRightBinding only matters for articles whose layout is horizontal.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream in, File articleRoot, boolean isRightBinding) throws FolioReaderException
    {
        try
        {
            // The article folder becomes a file Uri. Every "source" and "url" read through
            // Parse.resolved, and every overlay asset, is resolved against it.
            Parse parse = new Parse(createParser(in), Uri.fromFile(articleRoot));
            // nextTag skips the XML declaration and any whitespace to land on the first start tag.
            // require then fails with XmlPullParserException if that tag is not "folio", which is
            // rethrown below as a FolioReaderException.
            parse.p.nextTag();
            parse.p.require(XmlPullParser.START_TAG, null, "folio");
            // toArticleDescriptor runs inside the try as well. A non-numeric PDF page fragment
            // therefore raises NumberFormatException, which is an IllegalArgumentException, and is
            // wrapped like any parse error.
            return toArticleDescriptor(parse.readFolio(), articleRoot, isRightBinding);
        }
        catch (XmlPullParserException | IOException | ParseException | IllegalArgumentException e)
        {
            // IllegalArgumentException covers the explicit "without source" and "without content
            // rendition" checks, Float.parseFloat, Integer.parseInt and Color.parseColor. A
            // FolioReaderException thrown by readFolio is not in this list and passes through
            // unwrapped.
            throw new FolioReaderException(e);
        }
        finally
        {
            // An exception from close is swallowed, so it cannot replace the descriptor or the
            // exception already on its way out.
            try
            {
                if (in != null) in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Conversion of the content stack into the article descriptor

    private static ArticleDescriptor toArticleDescriptor(ContentStack cs, File root, boolean isRightBinding)
    {
        // Copies the parsed stack into a fresh descriptor and builds the tiles for both
        // orientations. The stack is read here and not changed, except that overlay bounds are
        // shifted in place when pages are reversed.
        ArticleDescriptor d = new ArticleDescriptor();
        // The contentStack element's own id is preferred. The folio element's id is used only when
        // the contentStack has no id attribute.
        d.id = cs.contentId != null ? cs.contentId : cs.id;
        d.root = root;
        d.orientations = cs.orientation;
        d.targetDimensions = cs.targetDimensions;
        d.formatVersion = cs.formatVersion;
        d.targetViewerVersion = cs.targetViewerVersion;
        d.lastUpdated = cs.lastUpdated;
        d.title = cs.title;
        d.description = cs.description;
        d.author = cs.author;
        d.kicker = cs.kicker;
        d.section = cs.section;
        d.tags = cs.tags;
        d.intents = cs.intents;
        d.otherMetadata = cs.otherMetadata;
        d.hasPhoto = cs.hasPhoto;
        d.hasVideo = cs.hasVideo;
        d.hasAudio = cs.hasAudio;
        d.hasSlideshow = cs.hasSlideshow;
        // Folio.xml can only set these; left out, the folio manifest's values stand.
        d.isAdvertisement = cs.isAdvertisement ? Boolean.TRUE : null;
        d.hideFromToc = cs.hideFromToc ? Boolean.TRUE : null;
        d.alwaysDisplayOverlays = cs.alwaysDisplayOverlays;
        d.enableZooming = cs.enableZooming;
        d.isTrustedContent = cs.isTrustedContent;
        // The toc element is parsed as a Uri but is stored as a string, not resolved against the
        // article root.
        d.tocThumbnail = cs.toc == null ? null : cs.toc.toString();
        // One layout attribute drives both orientations, so a horizontal article is horizontal in
        // portrait and in landscape.
        d.portraitLayoutPolicy = cs.layout;
        d.landscapeLayoutPolicy = cs.layout;
        // A null smoothScrolling value, or any value other than the two tested here, leaves smooth
        // scrolling off for this orientation.
        d.isPortraitSmoothscrolling = cs.smoothScrolling == SupportedOrientations.BOTH || cs.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        d.isLandscapeSmoothscrolling = cs.smoothScrolling == SupportedOrientations.BOTH || cs.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
        // In a right-bound folio a horizontal article is laid out right to left, so the visual order of its
        // pages is the reverse of the reading order written in the file.
        boolean reverse = isRightBinding && cs.layout == LayoutType.HORIZONTAL;
        // The target dimensions give the fallback page size for assets without a valid size.
        // Portrait uses narrow by wide and landscape wide by narrow, so narrow 768 and wide 1024
        // give 768x1024 and 1024x768. Without target dimensions the fallback is 0x0.
        TargetDimension td = cs.targetDimensions;
        d.portraitTiles = tiles(cs.portraitAssets, cs.portraitOverlays, false, cs.layout, reverse,
                td == null ? Dimension.NULL : new Dimension(td.narrowDimension, td.wideDimension));
        d.landscapeTiles = tiles(cs.landscapeAssets, cs.landscapeOverlays, true, cs.layout, reverse,
                td == null ? Dimension.NULL : new Dimension(td.wideDimension, td.narrowDimension));
        // The page count is the tile count, or null when the orientation has no assets, since
        // tiles returns null then.
        d.portraitPages = d.portraitTiles == null ? null : d.portraitTiles.size();
        d.landscapePages = d.landscapeTiles == null ? null : d.landscapeTiles.size();
        // Thumbnails come from the first asset in file order. The reversed visual order used for
        // right binding does not affect them.
        d.portraitThumbnail = firstThumbnail(cs.portraitAssets);
        d.landscapeThumbnail = firstThumbnail(cs.landscapeAssets);
        return d;
    }

    /**
     * Returns the path of the first asset's thumbnail source, or null when there are no assets or
     * the first asset has no thumbnail. Later assets are never consulted.
     */
    private static String firstThumbnail(List<ContentStackAsset> assets)
    {
        return assets == null || assets.isEmpty() || assets.get(0).thumbnail == null ? null : assets.get(0).thumbnail.source.getPath();
    }

    /**
     * One tile per asset, stacked downwards (vertical) or side by side (horizontal). Overlays keep their
     * article-relative bounds and are listed in every tile they touch; when the order is reversed, each
     * overlay moves with its page.
     */
    private static List<Tile> tiles(List<ContentStackAsset> assets, List<Overlay> overlays, boolean landscape,
                                    LayoutType layout, boolean reverse, Dimension pageSize)
    {
        // No assets means no tiles for this orientation: null, not an empty list. The page count
        // then becomes null as well.
        if (assets == null || assets.isEmpty())
        {
            return null;
        }
        // Any layout other than HORIZONTAL, including null, stacks pages downwards.
        boolean vertical = layout != LayoutType.HORIZONTAL;
        // The first pass records where each asset sits in file order along the stacking axis. For
        // heights 1024, 1024 and 2048 it gives start 0, 1024, 2048, end 1024, 2048, 4096 and a
        // total of 4096. The overlay pass uses these ranges to find which page an overlay belongs
        // to.
        int n = assets.size();
        int[] start = new int[n];
        int[] end = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++)
        {
            Dimension size = size(assets.get(i).content, pageSize);
            start[i] = total;
            total += vertical ? size.height : size.width;
            end[i] = total;
        }
        List<Tile> tiles = new ArrayList<Tile>(n);
        int pos = 0;
        // Tile i is the i-th page in visual order. When reversed, it takes asset n-1-i, and its
        // bounds are stacked from pos, so tile 0 always starts at 0.
        for (int i = 0; i < n; i++)
        {
            // Widths of 768, 768 and 1024 reversed put the 1024-wide last asset at 0..1024 and the
            // first asset at 1792..2560.
            ContentStackAsset a = assets.get(reverse ? n - 1 - i : i);
            Dimension size = size(a.content, pageSize);
            Rect bounds = vertical ? new Rect(0, pos, size.width, pos + size.height) : new Rect(pos, 0, pos + size.width, size.height);
            pos += vertical ? size.height : size.width;
            tiles.add(new Tile(i, asset(a.content), bounds, asset(a.thumbnail), asset(a.scrubber)));
        }
        // Overlay bounds are compared with tile bounds in the same article coordinates, so one
        // overlay can be listed in several neighbouring tiles.
        if (overlays != null)
        {
            for (Overlay o : overlays)
            {
                // readOverlays only puts an overlay into an orientation's list when it has bounds
                // for that orientation, so r is not null here.
                Rect r = landscape ? o.landscapeBounds : o.portraitBounds;
                if (reverse)
                {
                    for (int k = 0; k < n; k++)
                    {
                        // The page is chosen by the overlay's left edge only. The k == n-1 clause
                        // keeps an overlay that starts at or beyond the total width on the last
                        // page.
                        if (r.left >= start[k] && (r.left < end[k] || k == n - 1))
                        {
                            // Shifting by total - end - start moves the overlay to the mirrored
                            // slot of its page while keeping its offset inside the page. With
                            // three 768-wide pages (total 2304), an overlay at left 100 on page 0
                            // moves by 2304-768-0 = 1536 to 1636 on the last visual page, and one
                            // on the middle page moves by 0. The Rect is changed in place, so the
                            // overlay itself keeps the shifted bounds.
                            r.offset(total - end[k] - start[k], 0);
                            break;
                        }
                    }
                }
                for (Tile t : tiles)
                {
                    // Rect.intersects needs a real overlap, so a zero-sized overlay would never
                    // match. The top-left test lists such an overlay in the tile that holds its
                    // corner.
                    if (Rect.intersects(t.bounds, r) || t.bounds.contains(r.left, r.top))
                    {
                        t.overlays.add(o);
                    }
                }
            }
        }
        return tiles;
    }

    /**
     * A size of 0 or less on either side counts as unknown, and the page size from the target
     * dimensions is used instead.
     */
    private static Dimension size(AssetRendition r, Dimension fallback)
    {
        return r.size != null && r.size.isValid() ? r.size : fallback;
    }

    /**
     * A missing thumbnail or scrubber rendition gives a null asset on the tile, while a content
     * rendition is always present.
     */
    private static Asset asset(AssetRendition r)
    {
        return r == null ? null : asset(r.type, r.source, r.size);
    }

    /**
     * Picks the model class from the rendition or overlay asset type. Any type other than PDF or
     * HTML becomes a raster asset.
     */
    private static Asset asset(AssetType type, Uri uri, Dimension size)
    {
        switch (type)
        {
            case PDF:
                // "file.pdf#N" names page N (1-based, as PdfAssetRenderer reads it); without a page, page 1.
                String page = uri.getFragment();
                // A fragment that is not a number makes Integer.parseInt throw, and
                // readArticleFolioXml turns that into a FolioReaderException.
                return new PdfAsset(uri, page == null ? 1 : Integer.parseInt(page), size);
            case HTML:
                return new HtmlAsset(uri, size);
            default:
                return new RasterAsset(uri, size);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Conversion of the parser-only overlay kinds

    private static void copyCommon(Overlay from, Overlay to)
    {
        // Bounds are shared, not copied, so a later change to the original's Rect would show in
        // the converted overlay too.
        to.portraitBounds = from.portraitBounds;
        to.landscapeBounds = from.landscapeBounds;
        to.contentDescriptionForAutomation = from.contentDescriptionForAutomation;
    }

    /**
     * Builds a binding that runs a single action when an event of the given type fires.
     */
    private static OnEventOverlayBinding onEvent(OnEventOverlayBinding.Type type, BaseOverlayAction action)
    {
        OnEventOverlayBinding binding = new OnEventOverlayBinding(type);
        binding.action = action;
        return binding;
    }

    /**
     * Wraps actions into a group that runs them one after another, in argument order.
     */
    private static OverlayActionGroup sequence(BaseOverlayAction... actions)
    {
        OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
        group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(actions));
        return group;
    }

    /**
     * A slideshow becomes a MultiStateOverlay with one state per slide (an ImageOverlay at the display
     * bounds), plus one ButtonOverlay per button that changes to its slide and shows itself selected while
     * the slideshow's "state" property names that slide.
     */
    private static void convertSlideshow(SlideshowOverlay s, List<Overlay> out)
    {
        // The MultiStateOverlay takes over the slideshow's id, so actions and bindings aimed at
        // the slideshow reach the converted overlay.
        MultiStateOverlay m = new MultiStateOverlay(s.id);
        copyCommon(s, m);
        // Fade delays are stored in seconds as floats and converted to whole milliseconds, so 0.35
        // becomes 350. With cross-fading off the transition is instant.
        int fadeMs = s.crossFadeImages ? Math.round(s.crossFadeImageDelay * 1000) : 0;
        m.stateTransitionDuration = fadeMs;
        // swipeStop means swiping stops at the ends, so it is the inverse of a circular view.
        m.swipeBehavior = s.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
        m.circularViewEnabled = !s.swipeStop;
        // A slideshow not selected by default stays hidden until something triggers it.
        m.hiddenUntilTriggered = !s.defaultSelected;
        // Buttons are keyed by target slide id and shared between the two addSlides calls. A
        // button targeting the same slide in both layouts therefore becomes one ButtonOverlay with
        // bounds and assets for each orientation.
        Map<String, ButtonOverlay> buttons = new LinkedHashMap<String, ButtonOverlay>();
        addSlides(s, m, s.portraitAssets, s.portraitLayout, s.portraitBounds, false, buttons);
        addSlides(s, m, s.landscapeAssets, s.landscapeLayout, s.landscapeBounds, true, buttons);
        // The default state is whichever state the states map yields first, which comes from the
        // portrait slides when there are any.
        m.defaultState = m.states.isEmpty() ? null : m.states.values().iterator().next();
        if (s.tapEnabled)
        {
            // A tap advances to the next state. The same action also comes from the nextState
            // element in readAction.
            m.bindings.add(onEvent(OnEventOverlayBinding.Type.CLICK, new NextStateOverlayAction(true)));
        }
        if (s.autoStart)
        {
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.delayInMs = Math.round(s.autoTransitionDuration * 1000);
            play.stopAtEnd = s.autoPlayStopAtLast;
            play.reverseDirection = s.reverseImageOrder;
            play.stateTransitionDurationInMs = fadeMs;
            play.loopCount = s.loopCount;
            BaseOverlayAction start = play;
            // A positive start delay puts a sleep before playback in a sequence, so 1.5 seconds
            // gives a 1500 ms sleep and then play. Otherwise play runs as soon as the overlay
            // enters view.
            if (s.autoStartDelay > 0)
            {
                SleepOverlayAction sleep = new SleepOverlayAction();
                sleep.timeInMs = Math.round(s.autoStartDelay * 1000);
                start = sequence(sleep, play);
            }
            m.bindings.add(onEvent(OnEventOverlayBinding.Type.ENTERVIEW, start));
        }
        // The slideshow comes before its buttons in the output list, so the buttons follow it in
        // the overlay order.
        out.add(m);
        out.addAll(buttons.values());
    }

    /**
     * Adds one orientation's slides to the shared states and creates or fills the buttons for that
     * orientation. assets is keyed by overlay asset id, which is both a state id and what button
     * defaultId, selectedId and targetId refer to.
     */
    private static void addSlides(SlideshowOverlay s, MultiStateOverlay m, LinkedHashMap<String, Asset> assets,
                                  SlideshowOverlay.Layout layout, Rect slideshowBounds, boolean landscape,
                                  Map<String, ButtonOverlay> buttons)
    {
        if (assets == null)
        {
            return;
        }
        // Images used as a button's normal or selected look are excluded from the slides, so each
        // remaining asset becomes exactly one state.
        Set<String> buttonAssets = new LinkedHashSet<String>();
        List<SlideshowOverlay.Button> layoutButtons = layout == null || layout.buttons == null
                ? Collections.<SlideshowOverlay.Button>emptyList() : layout.buttons;
        for (SlideshowOverlay.Button b : layoutButtons)
        {
            buttonAssets.add(b.defaultId);
            buttonAssets.add(b.selectedId);
        }
        for (Map.Entry<String, Asset> entry : assets.entrySet())
        {
            if (buttonAssets.contains(entry.getKey()))
            {
                continue;
            }
            // States are looked up by asset id, so when portrait and landscape name the same id,
            // the landscape call adds its image to the state the portrait call created.
            MultiStateOverlay.State state = m.states.get(entry.getKey());
            if (state == null)
            {
                state = new MultiStateOverlay.State(entry.getKey(), m);
                m.states.put(state.id, state);
            }
            ImageOverlay slide = new ImageOverlay(entry.getKey());
            // Slide bounds are relative to the slideshow. Without explicit display bounds a slide
            // fills the slideshow from (0,0), so a 400x300 slideshow gives slides of 0,0,400,300.
            // Without slideshow bounds the slide gets an empty Rect.
            Rect display = layout != null && layout.displayBounds != null ? layout.displayBounds
                    : slideshowBounds == null ? new Rect() : new Rect(0, 0, slideshowBounds.width(), slideshowBounds.height());
            if (landscape)
            {
                slide.landscapeBounds = display;
                slide.landscapeAsset = entry.getValue();
                state.landscapeChildren.add(slide);
            }
            else
            {
                slide.portraitBounds = display;
                slide.portraitAsset = entry.getValue();
                state.portraitChildren.add(slide);
            }
        }
        // Button bounds are placed relative to the slideshow, so without slideshow bounds this
        // orientation gets no buttons.
        if (slideshowBounds == null)
        {
            return;
        }
        for (SlideshowOverlay.Button b : layoutButtons)
        {
            ButtonOverlay button = buttons.get(b.targetId);
            if (button == null)
            {
                // Generated buttons are named by slideshow id and target id joined by an
                // underscore, which keeps buttons of different slideshows apart.
                button = new ButtonOverlay(s.id + "_" + b.targetId);
                ChangeStateOverlayAction change = new ChangeStateOverlayAction();
                change.target = s.id;
                change.state = b.targetId;
                BaseOverlayAction action = change;
                // A button marked stopEnabled stops the slideshow's playback before switching
                // slides, so autoplay does not carry on from the chosen slide.
                if (b.stopEnabled)
                {
                    StopOverlayAction stop = new StopOverlayAction();
                    stop.target = s.id;
                    action = sequence(stop, change);
                }
                button.bindings.add(onEvent(OnEventOverlayBinding.Type.CLICK, action));
                // The match binding watches the slideshow's "state" and sets this button's
                // "selected" to "true" only while that state is the button's target slide.
                MatchOverlayBinding match = new MatchOverlayBinding();
                match.target = s.id;
                match.attributeToMatch = "state";
                match.valueToMatch = b.targetId;
                match.attributeToSet = "selected";
                match.valueToSetIfMatch = "true";
                match.valueToSetIfNoMatch = "false";
                button.bindings.add(match);
                buttons.put(b.targetId, button);
            }
            // The copy keeps the layout's Rect unchanged when it is shifted into article
            // coordinates. A button at 10,20,60,50 in a slideshow at (100,200) ends up at
            // 110,220,160,250.
            Rect bounds = new Rect(b.bounds);
            bounds.offset(slideshowBounds.left, slideshowBounds.top);
            if (landscape)
            {
                button.landscapeBounds = bounds;
                // Assets are looked up by the button's ids in this orientation's map, so an id
                // missing from the map leaves that button look null.
                button.landscapeNormalAsset = assets.get(b.defaultId);
                button.landscapeDownAsset = assets.get(b.selectedId);
            }
            else
            {
                button.portraitBounds = bounds;
                button.portraitNormalAsset = assets.get(b.defaultId);
                button.portraitDownAsset = assets.get(b.selectedId);
            }
        }
    }

    /**
     * A container whose events scroll (or whose layout policy is "snap") becomes a scrollable frame over its
     * children; otherwise it becomes a MultiStateOverlay, each state showing the children it names (one state
     * per child when no states are given) and swiping as its changeState event says.
     */
    private static Overlay convertContainer(ContainerOverlay c)
    {
        // Snap layout alone turns the container into a scrolling frame, even without any scroll
        // event.
        boolean scroll = c.layoutPolicy == ContainerOverlay.LayoutPolicy.SNAP;
        boolean horizontal = false;
        boolean vertical = false;
        MultiStateOverlay.SwipeBehavior swipe = MultiStateOverlay.SwipeBehavior.NONE;
        // Events handled by scrolling decide the scroll axes. Any other event sets the swipe
        // behaviour, and when several do, the last one wins. Any event type that is not a
        // horizontal swipe counts as vertical.
        for (OverlayEvent e : c.overlayEvents)
        {
            boolean isHorizontal = e.type == OverlayEvent.Type.HORIZONTAL_SWIPE;
            if (e.handler == OverlayEvent.Handler.SCROLL)
            {
                scroll = true;
                horizontal |= isHorizontal;
                vertical |= !isHorizontal;
            }
            else if (isHorizontal)
            {
                swipe = e.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
            }
            else
            {
                swipe = e.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
            }
        }
        if (scroll)
        {
            ScrollableFrameOverlay f = new ScrollableFrameOverlay(c.id);
            copyCommon(c, f);
            f.showScrollIndicators = c.showScrollIndicators;
            // When no scroll event names an axis, as with snap alone, both axes are allowed. A
            // single horizontal scroll event allows horizontal scrolling only.
            f.allowHorizontalScroll = horizontal || !vertical;
            f.allowVerticalScroll = vertical || !horizontal;
            f.portraitChildren.addAll(c.portraitChildren);
            f.landscapeChildren.addAll(c.landscapeChildren);
            // The scrollable area is the union of the children's bounds, so a frame whose two
            // children span 0..500 and 600..1200 scrolls over 0..1200.
            f.portraitScrollableBounds = union(c.portraitChildren, false);
            f.landscapeScrollableBounds = union(c.landscapeChildren, true);
            f.bindings.addAll(c.bindings);
            // Chunk grids need the scrollable bounds just set, so this call must follow them.
            buildChunkGrids(f);
            return f;
        }
        MultiStateOverlay m = new MultiStateOverlay(c.id);
        copyCommon(c, m);
        m.swipeBehavior = swipe;
        m.hiddenUntilTriggered = c.hiddenUntilTriggered;
        m.circularViewEnabled = c.circularViewEnabled;
        m.stateTransitionDuration = c.stateTransitionDuration;
        m.bindings.addAll(c.bindings);
        // When no states are given, each child gets a state of its own named by its id. A portrait
        // and a landscape child with the same id share that state, and the map keeps the first
        // position of a repeated id.
        Map<String, Set<String>> states = c.overlayStates;
        if (states.isEmpty())
        {
            states = new LinkedHashMap<String, Set<String>>();
            for (Overlay child : c.portraitChildren)
                states.put(child.id, Collections.singleton(child.id));
            for (Overlay child : c.landscapeChildren)
                states.put(child.id, Collections.singleton(child.id));
        }
        // A state shows exactly the children whose ids it lists. A child named by no state appears
        // in none, and an id matching no child is ignored.
        for (Map.Entry<String, Set<String>> entry : states.entrySet())
        {
            MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), m);
            for (Overlay child : c.portraitChildren)
                if (entry.getValue().contains(child.id)) state.portraitChildren.add(child);
            for (Overlay child : c.landscapeChildren)
                if (entry.getValue().contains(child.id)) state.landscapeChildren.add(child);
            m.states.put(state.id, state);
        }
        // The named default state is used when it exists. Otherwise the first state becomes the
        // default, and with no states at all the default stays null.
        m.defaultState = m.states.get(c.defaultState);
        if (m.defaultState == null && !m.states.isEmpty())
        {
            m.defaultState = m.states.values().iterator().next();
        }
        return m;
    }

    /**
     * Rect.union ignores empty rectangles and takes over the first non-empty one in full, so
     * starting from the empty Rect gives the exact bounding box. With no children, or only empty
     * ones, the result stays 0,0,0,0.
     */
    private static Rect union(List<Overlay> children, boolean landscape)
    {
        Rect r = new Rect();
        for (Overlay child : children)
            r.union(landscape ? child.landscapeBounds : child.portraitBounds);
        return r;
    }

    /**
     * Recomputes both orientations' grids from the frame's current bounds, scrollable bounds and
     * children.
     */
    private static void buildChunkGrids(ScrollableFrameOverlay f)
    {
        f.portraitOverlayChunkGrid = chunkGrid(f.portraitBounds, f.portraitScrollableBounds, f.portraitChildren, false);
        f.landscapeOverlayChunkGrid = chunkGrid(f.landscapeBounds, f.landscapeScrollableBounds, f.landscapeChildren, true);
    }

    /**
     * Splits the scrollable content into frame-sized chunks [row][column], each listing the children it touches.
     */
    private static Overlay[][][] chunkGrid(Rect frame, Rect content, List<Overlay> children, boolean landscape)
    {
        // Returns null when the frame or content size is unknown, or when the frame has no area,
        // which also avoids dividing by zero below.
        if (frame == null || content == null || frame.width() <= 0 || frame.height() <= 0)
        {
            return null;
        }
        // The grid rounds up so a partly filled chunk still counts. Content 1000x2500 in a
        // 500x1000 frame gives 3 rows and 2 columns, and empty content still gives one row and one
        // column.
        int rows = Math.max(1, (int) Math.ceil((double) content.height() / frame.height()));
        int cols = Math.max(1, (int) Math.ceil((double) content.width() / frame.width()));
        Overlay[][][] grid = new Overlay[rows][cols][];
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < cols; c++)
            {
                // Chunks are laid out from (0,0) in frame-sized steps, whatever the content's left
                // and top are.
                Rect chunk = new Rect(c * frame.width(), r * frame.height(), (c + 1) * frame.width(), (r + 1) * frame.height());
                List<Overlay> inChunk = new ArrayList<Overlay>();
                for (Overlay child : children)
                    if (Rect.intersects(chunk, landscape ? child.landscapeBounds : child.portraitBounds)) inChunk.add(child);
                grid[r][c] = inChunk.toArray(new Overlay[inChunk.size()]);
            }
        }
        return grid;
    }

    // ---------------------------------------------------------------------------------------------
    // The pull parser walk. One instance per read, so the singleton reader stays thread safe.

    private static final class Parse
    {
        /**
         * The parser and the article root are shared by all reading methods of one read. The
         * parser's position is the state that each method hands on to the next.
         */
        final XmlPullParser p;
        final Uri root;

        Parse(XmlPullParser parser, Uri root)
        {
            // The root is the article folder's file Uri used by resolved and assignAssets.
            this.p = parser;
            this.root = root;
        }

        /** Moves to the next child element of the current element; null at its end tag. */
        String nextChild() throws XmlPullParserException, IOException
        {
            // Text and other events are passed over until the next start tag or the end tag of the
            // current element. The caller must consume each returned child through its end tag, or
            // the following call would walk into that child's content and stop at its end tag.
            while (p.next() != XmlPullParser.END_TAG)
            {
                if (p.getEventType() == XmlPullParser.START_TAG)
                {
                    // The parser is left on the child's start tag, so the caller can still read
                    // that child's attributes.
                    return p.getName();
                }
            }
            // Returning null leaves the parser on the parent's end tag, so a loop over nextChild
            // also consumes the parent itself.
            return null;
        }

        void skip() throws XmlPullParserException, IOException
        {
            // Unknown elements are logged and then passed over with all their content, so newer
            // Folio.xml features do not fail older readers.
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio.xml: skipping element <%s>", p.getName());
            skipTag(p);
        }

        String attr(String name)
        {
            // Attributes are read without a namespace and only exist while the parser sits on a
            // start tag, which is why callers read them before consuming children.
            return p.getAttributeValue(null, name);
        }

        /**
         * The default is returned when the attribute is absent, so passing the field's current
         * value keeps the model's own default.
         */
        boolean bool(String name, boolean def)
        {
            return convertToBoolean(attr(name), def);
        }

        int integer(String name, int def)
        {
            return convertToInt(attr(name), def);
        }

        /**
         * A present but non-numeric value makes Float.parseFloat throw, which fails the whole
         * article.
         */
        float number(String name, float def)
        {
            String value = attr(name);
            return value == null ? def : Float.parseFloat(value);
        }

        /**
         * Reads x, y, width and height of the current element, each 0 when absent. x=10, y=20,
         * width=30 and height=40 give the Rect 10,20,40,60.
         */
        Rect rect()
        {
            int x = integer("x", 0);
            int y = integer("y", 0);
            return new Rect(x, y, x + integer("width", 0), y + integer("height", 0));
        }

        /**
         * A missing side gives 0, which size() in the outer class treats as unknown and replaces
         * with the page size.
         */
        Dimension size()
        {
            return new Dimension(integer("width", 0), integer("height", 0));
        }

        /**
         * Relative paths in the file are resolved against the article folder, so content stored
         * with the article can be found.
         */
        Uri resolved(String name)
        {
            String value = attr(name);
            return value == null ? null : UriUtils.resolveUri(root, value);
        }

        /**
         * Parsed as written, without resolving, as for external links and openLink actions.
         */
        Uri uri(String name)
        {
            String value = attr(name);
            return value == null ? null : Uri.parse(value);
        }

        /**
         * Reads the root element's attributes first, while the parser is still on them, then its
         * children. The format version is checked before anything else is read.
         */
        ContentStack readFolio() throws XmlPullParserException, IOException, ParseException, FolioReaderException
        {
            ContentStack cs = new ContentStack();
            cs.id = attr("id");
            String version = attr("version");
            if (version != null)
            {
                // An older format version stops the read at once with the version in the message.
                // A folio with no version attribute is not checked.
                cs.formatVersion = Version.fromString(version);
                if (cs.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
                {
                    throw new FolioReaderException("Folio.xml format version " + version + " is older than "
                            + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION);
                }
            }
            String viewerVersion = attr("targetViewerVersion");
            // A missing target viewer version takes the default from FolioXmlParserConstants.
            cs.targetViewerVersion = viewerVersion == null ? FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION : Version.fromString(viewerVersion);
            String orientation = attr("orientation");
            cs.orientation = orientation == null ? null : SupportedOrientations.fromString(orientation);
            // parseDateString may throw ParseException, which readArticleFolioXml turns into a
            // FolioReaderException.
            cs.date = parseDateString(attr("date"));
            cs.lastUpdated = parseDateString(attr("lastUpdated"));
            boolean hasContentStack = false;
            for (String name = nextChild(); name != null; name = nextChild())
            {
                if (name.equals("targetDimensions"))
                {
                    cs.targetDimensions = TargetDimension.fromString(readXmlText(p));
                }
                else if (name.equals("contentStack"))
                {
                    // A second contentStack element would start fresh asset and overlay lists, so
                    // only the last one's pages and overlays remain.
                    readContentStack(cs);
                    hasContentStack = true;
                }
                else
                {
                    skip();
                }
            }
            // A folio without content would produce an article with no tiles, so it is rejected.
            if (!hasContentStack)
            {
                throw new FolioReaderException("Folio.xml has no contentStack");
            }
            return cs;
        }

        void readContentStack(ContentStack cs) throws XmlPullParserException, IOException
        {
            // Attributes come first because the child loop below moves the parser off the
            // contentStack start tag.
            cs.contentId = attr("id");
            cs.subFolio = attr("subfolio");
            String layout = attr("layout");
            // An absent attribute leaves the field's default in place.
            if (layout != null) cs.layout = LayoutType.fromString(layout);
            String smooth = attr("smoothScrolling");
            if (smooth != null) cs.smoothScrolling = SupportedOrientations.fromString(smooth);
            cs.alwaysDisplayOverlays = bool("alwaysDisplayOverlays", cs.alwaysDisplayOverlays);
            cs.enableZooming = bool("enableZooming", cs.enableZooming);
            cs.isTrustedContent = bool("isTrustedContent", cs.isTrustedContent);
            // Fresh lists mean an assets or overlays element that is absent yields empty lists.
            // tiles then returns null for an empty list.
            cs.portraitAssets = new ArrayList<ContentStackAsset>();
            cs.landscapeAssets = new ArrayList<ContentStackAsset>();
            cs.portraitOverlays = new ArrayList<Overlay>();
            cs.landscapeOverlays = new ArrayList<Overlay>();
            for (String name = nextChild(); name != null; name = nextChild())
            {
                switch (name)
                {
                    case "title": cs.title = readXmlTextNoFail(p); break;
                    case "description": cs.description = readXmlTextNoFail(p); break;
                    case "author": cs.author = readXmlTextNoFail(p); break;
                    case "kicker": cs.kicker = readXmlTextNoFail(p); break;
                    case "section": cs.section = readXmlTextNoFail(p); break;
                    // Unlike the metadata texts above, the toc text is read with readXmlText.
                    case "toc":
                        String toc = readXmlText(p);
                        cs.toc = toc == null ? null : Uri.parse(toc);
                        break;
                    case "tags": readTexts("tag", cs.tags); break;
                    case "intents": readTexts("intent", cs.intents); break;
                    case "hasPhoto": cs.hasPhoto = readTextAsBoolean(p); break;
                    case "hasVideo": cs.hasVideo = readTextAsBoolean(p); break;
                    case "hasAudio": cs.hasAudio = readTextAsBoolean(p); break;
                    case "hasSlideshow": cs.hasSlideshow = readTextAsBoolean(p); break;
                    case "isAdvertisement": cs.isAdvertisement = readTextAsBoolean(p); break;
                    case "hideFromToc": cs.hideFromToc = readTextAsBoolean(p); break;
                    // Each entry's key attribute is read before its text, because reading the text
                    // moves the parser past the entry's start tag.
                    case "otherMetadata":
                        for (String entry = nextChild(); entry != null; entry = nextChild())
                        {
                            if (entry.equals("entry")) cs.otherMetadata.put(attr("key"), readXmlTextNoFail(p));
                            else skip();
                        }
                        break;
                    case "assets":
                        for (String asset = nextChild(); asset != null; asset = nextChild())
                        {
                            if (asset.equals("asset"))
                            {
                                // The landscape flag must be read before readAsset, which moves
                                // the parser into the asset's children.
                                boolean landscape = bool("landscape", false);
                                ContentStackAsset csa = readAsset();
                                // The content rendition supplies the tile's image and its size, so
                                // an asset without one fails the article.
                                if (csa.content == null) throw new IllegalArgumentException("Asset without content rendition");
                                (landscape ? cs.landscapeAssets : cs.portraitAssets).add(csa);
                            }
                            else skip();
                        }
                        break;
                    // Overlays with both portrait and landscape bounds go into both lists as the
                    // same object.
                    case "overlays": readOverlays(cs.portraitOverlays, cs.landscapeOverlays); break;
                    default: skip();
                }
            }
        }

        /**
         * Appends the text of every child named element in document order and passes over any
         * other child.
         */
        void readTexts(String element, List<String> into) throws XmlPullParserException, IOException
        {
            for (String name = nextChild(); name != null; name = nextChild())
            {
                if (name.equals(element)) into.add(readXmlTextNoFail(p));
                else skip();
            }
        }

        /**
         * Reads the content, thumbnail and scrubber renditions. A repeated child replaces the
         * earlier one.
         */
        ContentStackAsset readAsset() throws XmlPullParserException, IOException
        {
            ContentStackAsset csa = new ContentStackAsset();
            for (String name = nextChild(); name != null; name = nextChild())
            {
                switch (name)
                {
                    case "content": csa.content = readRendition(); break;
                    case "thumbnail": csa.thumbnail = readRendition(); break;
                    case "scrubber": csa.scrubber = readRendition(); break;
                    default: skip();
                }
            }
            return csa;
        }

        /**
         * Reads everything from the rendition's attributes, then consumes the element. Any child
         * elements it might contain are ignored.
         */
        AssetRendition readRendition() throws XmlPullParserException, IOException
        {
            AssetRendition r = new AssetRendition();
            String type = attr("type");
            // Without a type attribute the rendition is raster.
            r.type = type == null ? AssetType.RASTER : AssetType.fromString(type);
            r.source = resolved("source");
            // A rendition without a source cannot be resolved, so it fails the article.
            if (r.source == null) throw new IllegalArgumentException("Asset rendition without source");
            r.size = size();
            r.paginated = bool("paginated", r.paginated);
            r.includesOverlays = bool("includesOverlays", r.includesOverlays);
            skipTag(p);
            return r;
        }

        /** Reads the overlay elements of an "overlays" or "children" element by the orientations they have bounds for. */
        void readOverlays(List<Overlay> portrait, List<Overlay> landscape) throws XmlPullParserException, IOException
        {
            // All overlays are read first and only then sorted by orientation. One overlay element
            // can add several entries, as a slideshow adds its buttons.
            List<Overlay> overlays = new ArrayList<Overlay>();
            for (String name = nextChild(); name != null; name = nextChild())
            {
                if (name.equals("overlay")) readOverlay(overlays);
                else skip();
            }
            for (Overlay o : overlays)
            {
                // An overlay with no bounds for either orientation is dropped, and one with both
                // goes into both lists. Later code relies on every listed overlay having bounds
                // for its list's orientation.
                if (o.portraitBounds != null) portrait.add(o);
                if (o.landscapeBounds != null) landscape.add(o);
            }
        }

        /**
         * Creates the model object from the type attribute, fills it from the element's children,
         * then converts parser-only kinds. Adds zero or more overlays to out.
         */
        void readOverlay(List<Overlay> out) throws XmlPullParserException, IOException
        {
            // The id and type are read while the parser is still on the overlay's start tag.
            String id = attr("id");
            OverlayType type = OverlayType.fromString(attr("type"));
            Overlay o;
            switch (type)
            {
                case AD: o = new AdOverlay(id); break;
                case AUDIO: o = new AudioOverlay(id); break;
                case BUTTON: o = new ButtonOverlay(id); break;
                case CONTAINER: o = new ContainerOverlay(id); break;
                case HYPERLINK: o = new HyperlinkOverlay(id); break;
                case IMAGE: o = new ImageOverlay(id); break;
                case IMAGE_PAN: o = new ImagePanOverlay(id); break;
                case IMAGE_SEQUENCE: o = new ImageSequenceOverlay(id); break;
                case PANORAMA: o = new PanoramaOverlay(id); break;
                case SCROLLABLE_FRAME: o = new ScrollableFrameOverlay(id); break;
                case SLIDESHOW: o = new SlideshowOverlay(id); break;
                case VIDEO: o = new VideoOverlay(id); break;
                case WEBVIEW: o = new WebviewOverlay(id); break;
                default:
                    // "application" overlays have no model in this viewer.
                    skip();
                    return;
            }
            // The content description is read before the child loop for the same reason.
            o.contentDescriptionForAutomation = attr("contentDescription");
            for (String name = nextChild(); name != null; name = nextChild())
            {
                switch (name)
                {
                    // The bounds element's attributes are read first, then the element is
                    // consumed.
                    case "portraitBounds": o.portraitBounds = rect(); skipTag(p); break;
                    case "landscapeBounds": o.landscapeBounds = rect(); skipTag(p); break;
                    case "data": readData(o); break;
                    default: skip();
                }
            }
            // A slideshow is never added itself, only the overlays it converts into.
            if (o instanceof SlideshowOverlay)
            {
                convertSlideshow((SlideshowOverlay) o, out);
                return;
            }
            // Nested containers have already been converted by their own readOverlay calls, so a
            // parent container only ever holds converted children.
            if (o instanceof ContainerOverlay)
            {
                o = convertContainer((ContainerOverlay) o);
            }
            else if (o instanceof ScrollableFrameOverlay)
            {
                // Frames written directly in the file get their chunk grids from the scrollable
                // bounds read in readData.
                buildChunkGrids((ScrollableFrameOverlay) o);
            }
            out.add(o);
        }

        /**
         * Reads the data element's attributes for the overlay's kind. The branches are tested in
         * order and only the first matching one runs. Each optional attribute keeps the model's
         * default when absent.
         */
        void readDataAttributes(Overlay o)
        {
            if (o instanceof HyperlinkOverlay)
            {
                HyperlinkOverlay h = (HyperlinkOverlay) o;
                h.uri = uri("url");
                h.uriDescription = attr("uriDescription");
                h.requestNavigationConfirmation = bool("requestNavigationConfirmation", h.requestNavigationConfirmation);
                h.openInApplication = bool("openInApplication", h.openInApplication);
                h.upStateAssetUri = resolved("upStateAsset");
                h.downStateAssetUri = resolved("downStateAsset");
            }
            else if (o instanceof ButtonOverlay)
            {
                ButtonOverlay b = (ButtonOverlay) o;
                b.stateTransitionDuration = integer("stateTransitionDuration", b.stateTransitionDuration);
            }
            else if (o instanceof ImageOverlay)
            {
                ImageOverlay i = (ImageOverlay) o;
                String color = attr("backgroundColor");
                // Color.parseColor throws IllegalArgumentException for text it cannot read, which
                // fails the article.
                if (color != null) i.backgroundColor = Color.parseColor(color);
                color = attr("pdfBackgroundColor");
                if (color != null) i.pdfBackgroundColor = Color.parseColor(color);
                String value = attr("scalingBehavior");
                if (value != null) i.scalingBehavior = ScalingBehavior.fromString(value);
                value = attr("verticalJustification");
                if (value != null) i.verticalJustification = VerticalJustification.fromString(value);
                value = attr("horizontalJustification");
                if (value != null) i.horizontalJustification = HorizontalJustification.fromString(value);
            }
            else if (o instanceof ImagePanOverlay)
            {
                ImagePanOverlay i = (ImagePanOverlay) o;
                // Each missing anchor coordinate keeps the current anchor point's value.
                i.anchorPoint = new PointF(number("anchorX", i.anchorPoint.x), number("anchorY", i.anchorPoint.y));
            }
            else if (o instanceof ImageSequenceOverlay)
            {
                ImageSequenceOverlay s = (ImageSequenceOverlay) o;
                s.circularViewEnabled = bool("circularViewEnabled", s.circularViewEnabled);
                s.swipeEnabled = bool("swipeEnabled", s.swipeEnabled);
                s.tapEnabled = bool("tapEnabled", s.tapEnabled);
                s.framesPerSecond = number("framesPerSecond", s.framesPerSecond);
                s.autoStart = bool("autoStart", s.autoStart);
                s.autoStartDelay = integer("autoStartDelay", s.autoStartDelay);
                s.loopCount = integer("loopCount", s.loopCount);
                s.autoPlayStopAtLast = bool("autoPlayStopAtLast", s.autoPlayStopAtLast);
                s.reverseImageOrder = bool("reverseImageOrder", s.reverseImageOrder);
            }
            else if (o instanceof PanoramaOverlay)
            {
                PanoramaOverlay p = (PanoramaOverlay) o;
                p.upLimit = number("upLimit", p.upLimit);
                p.downLimit = number("downLimit", p.downLimit);
                p.leftLimit = number("leftLimit", p.leftLimit);
                p.rightLimit = number("rightLimit", p.rightLimit);
                p.rotX = number("rotX", p.rotX);
                p.rotY = number("rotY", p.rotY);
                p.initialFieldOfView = number("initialFieldOfView", p.initialFieldOfView);
                p.minFieldOfView = number("minFieldOfView", p.minFieldOfView);
                p.maxFieldOfView = number("maxFieldOfView", p.maxFieldOfView);
                p.useRectilinearFieldOfView = bool("useRectilinearFieldOfView", p.useRectilinearFieldOfView);
            }
            else if (o instanceof AudioOverlay)
            {
                AudioOverlay a = (AudioOverlay) o;
                // Media urls go through resolved, so paths relative to the article folder work.
                a.uri = resolved("url");
                a.autoStart = bool("autoStart", a.autoStart);
                a.autoStartDelay = integer("autoStartDelay", a.autoStartDelay);
                a.continuePlayingInBackground = bool("continuePlayingInBackground", a.continuePlayingInBackground);
            }
            else if (o instanceof VideoOverlay)
            {
                VideoOverlay v = (VideoOverlay) o;
                v.uri = resolved("url");
                v.playInContext = bool("playInContext", v.playInContext);
                v.showControlsByDefault = bool("showControlsByDefault", v.showControlsByDefault);
                v.autoStart = bool("autoStart", v.autoStart);
                v.autoStartDelay = integer("autoStartDelay", v.autoStartDelay);
                v.hideWhenFinishedPlaying = bool("hideWhenFinishedPlaying", v.hideWhenFinishedPlaying);
                v.allowPause = bool("allowPause", v.allowPause);
            }
            else if (o instanceof WebviewOverlay)
            {
                WebviewOverlay w = (WebviewOverlay) o;
                w.uri = resolved("url");
                w.hasSoftBottom = bool("hasSoftBottom", w.hasSoftBottom);
                w.autoStart = bool("autoStart", w.autoStart);
                w.autoStartDelay = integer("autoStartDelay", w.autoStartDelay);
                w.useTransparentBackground = bool("useTransparentBackground", w.useTransparentBackground);
                w.userInteractionEnabled = bool("userInteractionEnabled", w.userInteractionEnabled);
                w.scaleContentToFit = bool("scaleContentToFit", w.scaleContentToFit);
                w.isTrustedContent = bool("isTrustedContent", w.isTrustedContent);
            }
            else if (o instanceof ScrollableFrameOverlay)
            {
                ScrollableFrameOverlay f = (ScrollableFrameOverlay) o;
                f.showScrollIndicators = bool("showScrollIndicators", f.showScrollIndicators);
                f.allowVerticalScroll = bool("allowVerticalScroll", f.allowVerticalScroll);
                f.allowHorizontalScroll = bool("allowHorizontalScroll", f.allowHorizontalScroll);
            }
            else if (o instanceof ContainerOverlay)
            {
                ContainerOverlay c = (ContainerOverlay) o;
                String policy = attr("layoutPolicy");
                // An absent policy keeps the default, which convertContainer compares with SNAP.
                if (policy != null) c.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(policy);
                c.showScrollIndicators = bool("showScrollIndicators", c.showScrollIndicators);
                c.hiddenUntilTriggered = bool("hiddenUntilTriggered", c.hiddenUntilTriggered);
                c.circularViewEnabled = bool("circularViewEnabled", c.circularViewEnabled);
                c.stateTransitionDuration = integer("stateTransitionDuration", c.stateTransitionDuration);
                // This names a state read later by readStates. convertContainer falls back to the
                // first state when the name is missing or unknown.
                c.defaultState = attr("defaultState");
            }
            else if (o instanceof SlideshowOverlay)
            {
                SlideshowOverlay s = (SlideshowOverlay) o;
                s.crossFadeImages = bool("crossFadeImages", s.crossFadeImages);
                s.crossFadeImageDelay = number("crossFadeImageDelay", s.crossFadeImageDelay);
                s.defaultSelected = bool("defaultSelected", s.defaultSelected);
                s.autoStart = bool("autoStart", s.autoStart);
                // The slideshow's delay and durations are read as float seconds, unlike the
                // integer delays of the other kinds. convertSlideshow multiplies them by 1000.
                s.autoStartDelay = number("autoStartDelay", s.autoStartDelay);
                s.loopCount = integer("loopCount", s.loopCount);
                s.reverseImageOrder = bool("reverseImageOrder", s.reverseImageOrder);
                s.tapEnabled = bool("tapEnabled", s.tapEnabled);
                s.swipeEnabled = bool("swipeEnabled", s.swipeEnabled);
                s.swipeStop = bool("swipeStop", s.swipeStop);
                s.autoTransitionDuration = number("autoTransitionDuration", s.autoTransitionDuration);
                s.autoPlayStopAtLast = bool("autoPlayStopAtLast", s.autoPlayStopAtLast);
            }
            else if (o instanceof AdOverlay)
            {
                AdOverlay a = (AdOverlay) o;
                // Provider and slot name are overwritten only when given.
                if (attr("provider") != null) a.provider = attr("provider");
                if (attr("slotName") != null) a.slotName = attr("slotName");
            }
        }

        /**
         * Attributes are read before the loop because the first nextChild call leaves the data
         * start tag. Overlay assets are collected and assigned after the loop, in document order.
         */
        void readData(Overlay o) throws XmlPullParserException, IOException
        {
            readDataAttributes(o);
            List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
            for (String name = nextChild(); name != null; name = nextChild())
            {
                switch (name)
                {
                    case "overlayAsset":
                        OverlayAsset a = new OverlayAsset();
                        a.id = attr("id");
                        a.tag = attr("tag");
                        a.source = attr("source");
                        // An overlay asset without a source cannot be resolved, so it fails the
                        // article.
                        if (a.source == null) throw new IllegalArgumentException("Overlay asset without source");
                        // Without a type attribute the asset keeps OverlayAsset's default type.
                        if (attr("type") != null) a.type = AssetType.fromString(attr("type"));
                        a.size = size();
                        // The asset's attributes are all read before skipTag consumes the element.
                        a.isLandscape = bool("landscape", false);
                        assets.add(a);
                        skipTag(p);
                        break;
                    case "bindings":
                        // Bindings are read only into overlays that can hold them, and skipped for
                        // any other kind.
                        if (o instanceof BindableOverlay) readBindings(((BindableOverlay) o).bindings);
                        else skip();
                        break;
                    case "children":
                        // Children are read by the same path as top-level overlays, so nested
                        // slideshows and containers are converted before being added.
                        if (o instanceof ContainerOverlay)
                            readOverlays(((ContainerOverlay) o).portraitChildren, ((ContainerOverlay) o).landscapeChildren);
                        else if (o instanceof ScrollableFrameOverlay)
                            readOverlays(((ScrollableFrameOverlay) o).portraitChildren, ((ScrollableFrameOverlay) o).landscapeChildren);
                        else skip();
                        break;
                    case "states":
                        if (o instanceof ContainerOverlay) readStates((ContainerOverlay) o);
                        else skip();
                        break;
                    case "events":
                        if (o instanceof ContainerOverlay) readEvents((ContainerOverlay) o);
                        else skip();
                        break;
                    case "portraitInitialViewport":
                    case "landscapeInitialViewport":
                    case "portraitScrollableBounds":
                    case "landscapeScrollableBounds":
                        // The element's attributes become a Rect, and setRect keeps it only for
                        // kinds and names that have a matching field.
                        setRect(o, name, rect());
                        skipTag(p);
                        break;
                    case "portraitLayout":
                    case "landscapeLayout":
                        // The element name decides which orientation the layout belongs to.
                        if (o instanceof SlideshowOverlay)
                        {
                            SlideshowOverlay.Layout layout = readSlideshowLayout();
                            if (name.startsWith("portrait")) ((SlideshowOverlay) o).portraitLayout = layout;
                            else ((SlideshowOverlay) o).landscapeLayout = layout;
                        }
                        else skip();
                        break;
                    case "keyword":
                    case "blockingKeyword":
                    case "keyValue":
                        if (o instanceof AdOverlay)
                        {
                            AdOverlay ad = (AdOverlay) o;
                            // The key is read before the text, because reading the text moves the
                            // parser off the start tag.
                            String key = attr("key");
                            String text = readXmlTextNoFail(p);
                            if (name.equals("keyword")) ad.keywords.add(text);
                            else if (name.equals("blockingKeyword")) ad.blockingKeywords.add(text);
                            else ad.keyValues.put(key, text);
                        }
                        else skip();
                        break;
                    default:
                        skip();
                }
            }
            // Assigning last means every asset sees the final overlay kind and all other data
            // already read.
            assignAssets(o, assets);
        }

        /**
         * Stores an initial viewport on an image pan overlay or scrollable bounds on a scrollable
         * frame. Any other pairing of kind and name is dropped.
         */
        void setRect(Overlay o, String name, Rect r)
        {
            if (o instanceof ImagePanOverlay && name.endsWith("InitialViewport"))
            {
                if (name.startsWith("portrait")) ((ImagePanOverlay) o).portraitInitialViewport = r;
                else ((ImagePanOverlay) o).landscapeInitialViewport = r;
            }
            else if (o instanceof ScrollableFrameOverlay && name.endsWith("ScrollableBounds"))
            {
                if (name.startsWith("portrait")) ((ScrollableFrameOverlay) o).portraitScrollableBounds = r;
                else ((ScrollableFrameOverlay) o).landscapeScrollableBounds = r;
            }
        }

        /**
         * Resolves each collected asset and stores it by overlay kind, orientation and tag. Tags
         * the kind does not use are ignored, and a repeated tag for a single-asset field keeps the
         * last one.
         */
        void assignAssets(Overlay o, List<OverlayAsset> assets)
        {
            for (OverlayAsset oa : assets)
            {
                // The asset is built with the same type mapping as the pages, so a PDF source can
                // name its page with a fragment.
                Asset asset = asset(oa.type, UriUtils.resolveUri(root, oa.source), oa.size);
                boolean l = oa.isLandscape;
                // A missing tag becomes an empty string, because a Java switch on a null String
                // throws NullPointerException.
                String tag = oa.tag == null ? "" : oa.tag;
                if (o instanceof ButtonOverlay)
                {
                    ButtonOverlay b = (ButtonOverlay) o;
                    switch (tag)
                    {
                        case "normal": if (l) b.landscapeNormalAsset = asset; else b.portraitNormalAsset = asset; break;
                        case "down": if (l) b.landscapeDownAsset = asset; else b.portraitDownAsset = asset; break;
                        case "disabled": if (l) b.landscapeDisabledAsset = asset; else b.portraitDisabledAsset = asset; break;
                        case "selected": if (l) b.landscapeSelectedAsset = asset; break;
                        default: break;
                    }
                }
                else if (o instanceof ImageOverlay)
                {
                    ImageOverlay i = (ImageOverlay) o;
                    // A "pdfThumbnail" tag sets the thumbnail, and any other tag sets the main
                    // image for that orientation.
                    if (tag.equals("pdfThumbnail")) { if (l) i.landscapePdfThumbnail = asset; else i.portraitPdfThumbnail = asset; }
                    else if (l) i.landscapeAsset = asset;
                    else i.portraitAsset = asset;
                }
                else if (o instanceof ImagePanOverlay)
                {
                    if (l) ((ImagePanOverlay) o).landscapeAsset = asset;
                    else ((ImagePanOverlay) o).portraitAsset = asset;
                }
                else if (o instanceof ImageSequenceOverlay)
                {
                    ImageSequenceOverlay s = (ImageSequenceOverlay) o;
                    // Sequence frames are appended in document order.
                    if (l) s.landscapeAssets = add(s.landscapeAssets, asset);
                    else s.portraitAssets = add(s.portraitAssets, asset);
                }
                else if (o instanceof PanoramaOverlay)
                {
                    int face = PANORAMA_FACES.indexOf(tag);
                    // Only the six face tags place an asset, at the index from PANORAMA_FACES.
                    if (face >= 0) (l ? ((PanoramaOverlay) o).landscapeAssets : ((PanoramaOverlay) o).portraitAssets)[face] = asset;
                }
                else if (o instanceof AudioOverlay)
                {
                    AudioOverlay a = (AudioOverlay) o;
                    // Only "play" and "pause" tags are kept, each appended to its orientation's
                    // list.
                    if (tag.equals("play")) { if (l) a.landscapePlayAssets = add(a.landscapePlayAssets, asset); else a.portraitPlayAssets = add(a.portraitPlayAssets, asset); }
                    else if (tag.equals("pause")) { if (l) a.landscapePauseAssets = add(a.landscapePauseAssets, asset); else a.portraitPauseAssets = add(a.portraitPauseAssets, asset); }
                }
                else if (o instanceof SlideshowOverlay)
                {
                    SlideshowOverlay s = (SlideshowOverlay) o;
                    // Slideshow maps are created on first use and keyed by asset id. A repeated id
                    // replaces the value but keeps its first position, which sets both the slide
                    // order and the default state.
                    if (l && s.landscapeAssets == null) s.landscapeAssets = new LinkedHashMap<String, Asset>();
                    if (!l && s.portraitAssets == null) s.portraitAssets = new LinkedHashMap<String, Asset>();
                    (l ? s.landscapeAssets : s.portraitAssets).put(oa.id, asset);
                }
            }
        }

        /**
         * Creates the list on first use and returns it, so callers must store the result back into
         * the field.
         */
        List<Asset> add(List<Asset> list, Asset asset)
        {
            List<Asset> result = list == null ? new ArrayList<Asset>() : list;
            result.add(asset);
            return result;
        }

        /**
         * Maps each state id to the ids of the children it shows. A repeated state id replaces the
         * earlier set, and a repeated ref collapses to one.
         */
        void readStates(ContainerOverlay c) throws XmlPullParserException, IOException
        {
            for (String name = nextChild(); name != null; name = nextChild())
            {
                if (!name.equals("state"))
                {
                    skip();
                    continue;
                }
                Set<String> refs = new LinkedHashSet<String>();
                // The state's id is read before its children move the parser on.
                c.overlayStates.put(attr("id"), refs);
                for (String ref = nextChild(); ref != null; ref = nextChild())
                {
                    if (ref.equals("ref")) refs.add(attr("id"));
                    // Each ref child is consumed whether or not it is a ref, so the loop stays
                    // level with the state's children.
                    skipTag(p);
                }
            }
        }

        /**
         * Each event element is read from its attributes alone and then consumed.
         */
        void readEvents(ContainerOverlay c) throws XmlPullParserException, IOException
        {
            for (String name = nextChild(); name != null; name = nextChild())
            {
                if (name.equals("event"))
                {
                    OverlayEvent e = new OverlayEvent();
                    e.type = OverlayEvent.Type.fromString(attr("type"));
                    e.handler = OverlayEvent.Handler.fromString(attr("handler"));
                    e.reverseDirection = bool("reverseDirection", e.reverseDirection);
                    c.overlayEvents.add(e);
                    skipTag(p);
                }
                else skip();
            }
        }

        /**
         * Reads the display area and the buttons of one orientation's slideshow layout.
         */
        SlideshowOverlay.Layout readSlideshowLayout() throws XmlPullParserException, IOException
        {
            SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
            layout.buttons = new ArrayList<SlideshowOverlay.Button>();
            for (String name = nextChild(); name != null; name = nextChild())
            {
                if (name.equals("displayBounds"))
                {
                    layout.displayBounds = rect();
                }
                else if (name.equals("button"))
                {
                    SlideshowOverlay.Button b = new SlideshowOverlay.Button();
                    b.bounds = rect();
                    b.defaultId = attr("defaultId");
                    b.selectedId = attr("selectedId");
                    b.targetId = attr("targetId");
                    b.stopEnabled = bool("stopEnabled", false);
                    layout.buttons.add(b);
                }
                else
                {
                    skip();
                    continue;
                }
                // displayBounds and button are read from attributes alone, so their element is
                // consumed here.
                skipTag(p);
            }
            return layout;
        }

        /**
         * Adds bindings in document order. An onEvent that yields no action is not added.
         */
        void readBindings(List<IOverlayBinding> bindings) throws XmlPullParserException, IOException
        {
            for (String name = nextChild(); name != null; name = nextChild())
            {
                if (name.equals("onEvent"))
                {
                    OnEventOverlayBinding b = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(attr("type")));
                    // targets is read before readActions moves the parser into the onEvent's
                    // children.
                    b.target = attr("targets");
                    List<BaseOverlayAction> actions = readActions();
                    // The onEvent element is already consumed by readActions, so continue does not
                    // leave the parser inside it.
                    if (actions.isEmpty()) continue;
                    // A single action is used as it is, and several are wrapped in a sequence so
                    // they run in document order.
                    b.action = actions.size() == 1 ? actions.get(0) : sequence(actions.toArray(new BaseOverlayAction[actions.size()]));
                    bindings.add(b);
                }
                else if (name.equals("matchOverlays"))
                {
                    MatchOverlayBinding m = new MatchOverlayBinding();
                    m.target = attr("targets");
                    m.attributeToMatch = attr("attr");
                    m.valueToMatch = attr("value");
                    m.attributeToSet = attr("setAttr");
                    m.valueToSetIfMatch = attr("ifMatch");
                    m.valueToSetIfNoMatch = attr("ifNoMatch");
                    bindings.add(m);
                    skipTag(p);
                }
                else skip();
            }
        }

        /**
         * Reads every child of the current element as an action, leaving out unknown ones, and
         * ends on the parent's end tag.
         */
        List<BaseOverlayAction> readActions() throws XmlPullParserException, IOException
        {
            List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();
            for (String name = nextChild(); name != null; name = nextChild())
            {
                BaseOverlayAction action = readAction(name);
                if (action != null) actions.add(action);
            }
            return actions;
        }

        /** Reads one action element through its end tag; null (after skipping it) for an unknown element. */
        BaseOverlayAction readAction(String name) throws XmlPullParserException, IOException
        {
            // Actions made in the switch fall through to the shared target, loopCount and consume
            // steps below. group and unknown elements return early.
            BaseOverlayAction action;
            switch (name)
            {
                case "play":
                    StartOverlayAction play = new StartOverlayAction();
                    play.stopAtEnd = bool("stopAtEnd", play.stopAtEnd);
                    action = play;
                    break;
                case "pause": action = new PauseOverlayAction(); break;
                case "stop": action = new StopOverlayAction(); break;
                case "reset": action = new ResetOverlayAction(); break;
                case "changeState":
                    ChangeStateOverlayAction change = new ChangeStateOverlayAction();
                    change.state = attr("state");
                    action = change;
                    break;
                case "nextState":
                case "previousState":
                    // One class serves both directions, and the element name picks forward or
                    // backward.
                    NextStateOverlayAction next = new NextStateOverlayAction(name.equals("nextState"));
                    next.stopAtEnd = bool("stopAtEnd", next.stopAtEnd);
                    action = next;
                    break;
                case "setProperty":
                    SetPropertyOverlayAction set = new SetPropertyOverlayAction();
                    set.propertyName = attr("name");
                    set.propertyValue = attr("value");
                    action = set;
                    break;
                case "sleep":
                    SleepOverlayAction sleep = new SleepOverlayAction();
                    sleep.timeInMs = integer("timeInMs", sleep.timeInMs);
                    action = sleep;
                    break;
                case "playSlideshow":
                    PlaySlideshowOverlayAction slides = new PlaySlideshowOverlayAction();
                    slides.delayInMs = integer("delayInMs", slides.delayInMs);
                    slides.stopAtEnd = bool("stopAtEnd", slides.stopAtEnd);
                    slides.reverseDirection = bool("reverseDirection", slides.reverseDirection);
                    slides.toggle = bool("toggle", slides.toggle);
                    slides.stateTransitionDurationInMs = integer("stateTransitionDurationInMs", slides.stateTransitionDurationInMs);
                    action = slides;
                    break;
                case "openLink":
                    // The link is parsed as written, not resolved against the article.
                    // Confirmation and opening in the app both default to false.
                    action = new OpenLinkAction(uri("url"), bool("requestConfirmation", false), bool("openInApp", false));
                    break;
                case "group":
                    // The group's attributes are read first because readActions moves into its
                    // children.
                    OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(attr("type")));
                    group.loopCount = integer("loopCount", group.loopCount);
                    group.actions = readActions();
                    // The group returns before the shared steps, so it gets no target. Its end tag
                    // has already been consumed by readActions.
                    return group;
                default:
                    skip();
                    return null;
            }
            // Only actions of the OverlayAction type have a target to set.
            if (action instanceof OverlayAction)
            {
                ((OverlayAction) action).target = attr("targets");
            }
            action.loopCount = integer("loopCount", action.loopCount);
            // The element is consumed here, so any children of a non-group action are ignored.
            skipTag(p);
            return action;
        }
    }
}
