/*
 * Reduces a list of folio descriptors to one rendition per issue, or per issue and subpath for
 * staged folios, ranked against the device's portrait and landscape display space.
 * filterFolioByRenditions reads the display spaces and default orientation once, then decides for
 * each folio whether it replaces the folio already kept for its key. compareFolioRenditions ranks
 * two folios with three per-orientation scorers: exact match, at least as large as the display,
 * and letterbox area. Each scorer considers only the orientations the folio supports, and treats a
 * null result from evaluateSupportedOrientations as both. The pixel count and the folio date break
 * the remaining ties.
 */
package com.elretor.zombie.utils;

import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.foliomodel.TargetDimension;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RenditionUtils {
    @Inject
    LibraryModel _libraryModel;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    FolioDescriptorUtils _folioDescriptorUtils;

    @Inject
    public RenditionUtils() {

    }

    /**
     * Filter folios:
     *
     * 1. Group the folios by issue id; staged folios are grouped by issue id and subpath.
     * 2. Keep only one folio per group.
     * 3. Prefer viewable folios over non-viewable ones.
     * 4. Prefer folios matching the display space, then folios larger than it, then the smaller letterbox area.
     * 5. For ties prefer the earlier date.
     */
    public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folios) {

        //Group the folios based on stage/issue id
        Map<String, FolioDescriptor> filteredFoliosMap = new HashMap<String, FolioDescriptor>();

        // These values are read once, so every comparison in the loop uses the same display spaces
        // and orientation.
        Dimension portraitSpace = _deviceUtils.getPortraitDisplaySpace();
        Dimension landscapeSpace = _deviceUtils.getLandscapeDisplaySpace();
        Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();

        for(FolioDescriptor folio:folios) {
            String issueId = folio.issueId;
            // Staged folios get the key issueId + "_" + subpath. Two staged folios of one issue
            // with different subpaths are therefore both kept.
            if (_folioDescriptorUtils.isStage(folio)) {
                issueId = issueId+"_"+folio.subpath;
            }

            FolioDescriptor keptFolio = filteredFoliosMap.get(issueId);


            // The first folio seen for a key is kept unconditionally; later folios must win a
            // comparison to replace it.
            if (keptFolio == null) {
                filteredFoliosMap.put(issueId, folio);
            } else {
                //A viewable folio already kept is replaced only by another viewable folio.
                if (!_folioDescriptorUtils.isViewable(keptFolio) || _folioDescriptorUtils.isViewable(folio)) {
                    // Given the outer condition, the viewability flags can differ only when the
                    // new folio is viewable and the kept one is not, so the new folio takes the
                    // slot without ranking.
                    if (_folioDescriptorUtils.isViewable(folio) != _folioDescriptorUtils.isViewable(keptFolio)) {
                        filteredFoliosMap.put(issueId, folio);
                    } else {
                        // Reached only when both folios are viewable or both non-viewable; rc > 0
                        // means the new folio ranks higher.
                        int rc = compareFolioRenditions(folio, keptFolio, portraitSpace, landscapeSpace, defaultOrientation);
                        // On a positive result the new folio replaces the kept one; on a negative
                        // result the kept folio stays.
                        if (rc > 0) {
                            filteredFoliosMap.put(issueId, folio);

                        } else if (rc == 0) {
                            Date foliodate = folio.date;
                            Date fdate = keptFolio.date;
                            // When the ranks are equal, a dated folio replaces an undated one and
                            // an earlier date replaces a later one. An undated new folio, or one
                            // with an equal date, leaves the folio seen first in place.
                            if ((foliodate != null && fdate == null) || (foliodate != null && fdate!= null && foliodate.before(fdate))) {
                                filteredFoliosMap.put(issueId, folio);
                            }
                        }
                    }
                }
            }

        }

        // The values come from a HashMap, so the result order does not follow the input order.
        return new ArrayList<FolioDescriptor>(filteredFoliosMap.values());
    }

    /**
     * Rendition area in pixels, narrow times wide; for example 768 x 1024 gives 786432. Used only
     * to break ties when neither folio covers the display.
     */
    protected Integer getFolioPixelCount(FolioDescriptor fo) {
        TargetDimension v = fo.targetDimensions;
        return v.narrowDimension*v.wideDimension;
    }

    /**
     * Returns 1 for each supported orientation where the folio covers the display in both axes,
     * and 0 otherwise. In portrait, the narrow side is checked against the width; in landscape,
     * against the height. For example, a 768x1024 folio against portrait 768x1004 and landscape
     * 1024x748 scores 1 in both orientations.
     */
    protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor fo,
                                                               Dimension portraitSpace, Dimension landscapeSpace) {
        Map<Orientation, Integer> resMap = new HashMap<Orientation, Integer>();
        resMap.put(Orientation.LANDSCAPE, 0);
        resMap.put(Orientation.PORTRAIT, 0);

        SupportedOrientations so = _folioDescriptorUtils.evaluateSupportedOrientations(fo);
        TargetDimension v = fo.targetDimensions;

        if (so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.PORTRAIT_ONLY) {
            boolean larger = v.narrowDimension >= portraitSpace.width && v.wideDimension >= portraitSpace.height;
            if (larger) {
                resMap.put(Orientation.PORTRAIT, 1);
            }
        }

        if (so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.LANDSCAPE_ONLY) {
            boolean larger = v.narrowDimension >= landscapeSpace.height && v.wideDimension >= landscapeSpace.width;
            if (larger) {
                resMap.put(Orientation.LANDSCAPE, 1);
            }
        }
        return resMap;

    }

    /**
     * Unsupported orientations keep Integer.MAX_VALUE, so in the smaller-is-better comparison they
     * lose to any real area. The float products are truncated to int.
     */
    protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor fo,
                                                              Dimension portraitSpace, Dimension landscapeSpace){

        Map<Orientation, Integer> resMap = new HashMap<Orientation, Integer>();

        resMap.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
        resMap.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

        SupportedOrientations so = _folioDescriptorUtils.evaluateSupportedOrientations(fo);
        TargetDimension v = fo.targetDimensions;

        // Example: folio 768x1024 in portrait space 800x1000. The height is fitted first, so vlp =
        // 768*1000/1024 = 750, which is not above 800, so area = 1000*(800-750) = 50000. A result
        // wider than the display instead fits the width and measures the gap in height.
        if (so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.PORTRAIT_ONLY) {
            //There are two ways to fit the folio into the displayspace,
            // match the width or match the height
            //match the height:
            int vlp = (int) ((float)v.narrowDimension*portraitSpace.height/v.wideDimension);
            int area = 0;
            if (vlp > portraitSpace.width) {
                vlp = portraitSpace.width;
                int vwp = (int) ((float)v.wideDimension*vlp/v.narrowDimension);
                area = vlp*(portraitSpace.height-vwp);
            } else {
                area = portraitSpace.height*(portraitSpace.width - vlp);
            }
            resMap.put(Orientation.PORTRAIT, area);
        }

        // In landscape the wide side runs along the display width. Example: 768x1024 in 1000x800
        // gives vlp = 1024*800/768 = 1066, which is above 1000. The width is then fitted: vwp =
        // 768*1000/1024 = 750, so area = 1000*(800-750) = 50000.
        if (so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.LANDSCAPE_ONLY) {
            //There are two ways to fit the folio into the displayspace,
            // match the width or match the height
            //match the height:
            int vlp = (int) ((float)v.wideDimension*landscapeSpace.height/v.narrowDimension);
            int area = 0;
            if (vlp > landscapeSpace.width) {
                vlp = landscapeSpace.width;
                int vwp = (int) ((float)v.narrowDimension*vlp/v.wideDimension);
                area = vlp*(landscapeSpace.height-vwp);
            } else {
                area = landscapeSpace.height*(landscapeSpace.width - vlp);
            }
            resMap.put(Orientation.LANDSCAPE, area);
        }
        return resMap;
    }

    /**
     * Scores an exact pixel match per supported orientation: 2 when that orientation is the one
     * passed in, 1 for the other, 0 for no match. A folio that matches both with a portrait
     * default scores 2 + 1 = 3.
     */
    protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor fo,
                                                          Dimension portraitSpace, Dimension landscapeSpace, Orientation orientation) {
        Map<Orientation, Integer> resMap = new HashMap<Orientation, Integer>();
        resMap.put(Orientation.LANDSCAPE, 0);
        resMap.put(Orientation.PORTRAIT, 0);

        SupportedOrientations so = _folioDescriptorUtils.evaluateSupportedOrientations(fo);
        TargetDimension v = fo.targetDimensions;

        if (so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.PORTRAIT_ONLY ) {
            boolean width = v.narrowDimension == portraitSpace.width;
            boolean height = v.wideDimension == portraitSpace.height;
            if (width && height) {
                resMap.put(Orientation.PORTRAIT, orientation == Orientation.PORTRAIT ? 2 : 1);
            }
        }

        if (so == null || so == SupportedOrientations.BOTH || so == SupportedOrientations.LANDSCAPE_ONLY ) {
            boolean width = v.narrowDimension == landscapeSpace.height;
            boolean height = v.wideDimension == landscapeSpace.width;
            if (width && height) {
                resMap.put(Orientation.LANDSCAPE, orientation == Orientation.LANDSCAPE ? 2 : 1);
            }
        }
        return resMap;
    }

    /**
     * Return positive value if f0 is ranked higher than f1
     */
    protected int compareFolioRenditions(FolioDescriptor f0, FolioDescriptor f1,
                                         Dimension portraitSpace, Dimension landscapeSpace, Orientation orientation) {
        // The ranking is antisymmetric in its tiers: an exact display match beats everything, then
        // covering the display, then the smaller letterbox area.
        int rc = 0;

        //Counts the portrait or landscape orientation matches
        Map<Orientation, Integer> f0map = matchDisplaySpace(f0, portraitSpace, landscapeSpace, orientation);
        Integer f0p = f0map.get(Orientation.PORTRAIT) + f0map.get(Orientation.LANDSCAPE);

        Map<Orientation, Integer> f1map = matchDisplaySpace(f1, portraitSpace, landscapeSpace, orientation);
        Integer f1p = f1map.get(Orientation.PORTRAIT) + f1map.get(Orientation.LANDSCAPE);


        // The fallback tiers run only when neither folio matches exactly. If either one matches,
        // the match scores decide the ranking at the end.
        if (f0p <= 0 && f1p <= 0 ) {
            //Prefer the larger image
            Map<Orientation, Integer> f0larger = largerThanDisplaySpace(f0, portraitSpace, landscapeSpace);
            Integer f0lp = f0larger.get(Orientation.PORTRAIT) + f0larger.get(Orientation.LANDSCAPE);

            Map<Orientation, Integer> f1larger = largerThanDisplaySpace(f1, portraitSpace, landscapeSpace);
            Integer f1lp = f1larger.get(Orientation.PORTRAIT) + f1larger.get(Orientation.LANDSCAPE);

            // A zero product means at least one folio covers the display in no orientation.
            // Different counts (say 1 vs 0) favour the higher; if both are 0, the larger pixel
            // count wins.
            if (f0lp*f1lp == 0) {
                //at most one of the folios is larger than the display space, prefer that one.
                if (f0lp != f1lp) {
                    rc = f0lp.compareTo(f1lp);
                } else {
                    rc = getFolioPixelCount(f0).compareTo(getFolioPixelCount(f1));
                }
            } else {
                //prefer the folio with the smaller resulting letterbox area
                Map<Orientation, Integer> f0lbox = getFolioLetterBoxArea(f0, portraitSpace, landscapeSpace);
                // Letterbox areas are compared for the given orientation and negated, so a smaller
                // area yields a positive rc. For example, 50000 vs 80000 makes f0 rank higher.
                Integer f0label = f0lbox.get(orientation);

                Map<Orientation, Integer> f1lbox = getFolioLetterBoxArea(f1, portraitSpace, landscapeSpace);
                Integer f1label = f1lbox.get(orientation);

                rc = (-1)*f0label.compareTo(f1label);

                if (rc == 0) {
                    //Tie: compare the letterbox area of the other orientation.
                    Orientation ao = orientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                    f0label = f0lbox.get(ao);
                    f1label = f1lbox.get(ao);
                    rc = (-1)*f0label.compareTo(f1label);
                }

            }

        } else {
            // Higher match score wins; for example, 3 beats 1. Equal non-zero scores return 0 and
            // leave the decision to the date.
            rc = f0p.compareTo(f1p);
        }

        return rc;
    }

}
