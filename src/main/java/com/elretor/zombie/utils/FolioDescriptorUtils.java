package com.elretor.zombie.utils;

import com.google.common.base.Strings;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.vo.ArticleDescriptor;
import com.elretor.zombie.model.vo.FolioDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils {

    @Inject
    public FolioDescriptorUtils() {
    }

    /**
     * Determine orientations supported by Folio, basically supports portrait if any and every page
     * supports portrait, etc.
     *
     * Articles without orientations are skipped.
     *
     * @see com.elretor.zombie.foliomodel.SupportedOrientations
     *
     * @return specific supported orientation for the Folio as a whole
     */
    public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor) {
        // Stays null when the folio has no articles.
        SupportedOrientations supportedOrientations = null;

        // We need to figure out the orientation of this Folio as a whole, eg we need to work out what
        // orientations to show as supported in the list view.
        if (!folioDescriptor.articleDescriptors.isEmpty()) {
            // The first article seeds the result. Later articles can only narrow it.
            supportedOrientations = folioDescriptor.articleDescriptors.get(0).orientations;

            for (ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors) {
                if (articleDescriptor.orientations != null) {
                    // Articles with null orientations are left out of the combination.
                    supportedOrientations = SupportedOrientations.lowestCommonSupportedOrientation(supportedOrientations, articleDescriptor.orientations);

                    // Normally last case, but nothing will ever get greater than no so we can shortcut out, yay
                    if (supportedOrientations == SupportedOrientations.NONE) {
                        // NONE cannot be narrowed further, so the remaining articles are skipped.
                        break;
                    }
                }
            }
        }

        return supportedOrientations;
    }

    @Inject
    LibraryModel _libraryModel;

    public boolean isViewable(FolioDescriptor folioDescriptor) {
        // Looks the folio up by descriptor id. An unknown id counts as not viewable.
        Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);

        if (folio == null) {
            // This should never happen, but if it does best to assume we can't view :(
            return false;
        }

        return folio.isViewable();
    }

    public boolean isStage(FolioDescriptor folioDescriptor) {
        // A null or empty subpath means the folio is not a stage folio.
        return !Strings.isNullOrEmpty(folioDescriptor.subpath);
    }
}
