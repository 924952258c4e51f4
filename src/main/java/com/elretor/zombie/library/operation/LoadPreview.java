package com.elretor.zombie.library.operation;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * Downloads the library preview image of a Folio for a given orientation into the image loader's disc cache and
 * exposes the absolute path of the cached file.
 */
public class LoadPreview extends Operation<Void> {

    @Inject
    FolioViewUtils _folioViewUtils;

    private Folio _folio;
    private Orientation _orientation;
    private String _previewImageURL;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    DistributionService _distributionService;
    @Inject
    ImageLoader _imageloader;

    /**
     * The width and height arguments are not stored; the preview is cached at whatever size the
     * image loader decodes. Passing false marks this operation as not state changing.
     */
    protected LoadPreview(Folio folio, Orientation orientation, int width, int height) {
        super(false);
        _folio = folio;
        _orientation = orientation;
        // This overwrites any injected loader only if injection runs before construction; member
        // injection runs after, so the injected binding wins.
        _imageloader = ImageLoader.getInstance();
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // The owner is set after super.postConstruct so the signals exist and the operation is
        // already registered with the manager when the folio sees it.
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        String previewImageURI = _distributionService.getLibraryPreviewURL(_folio, _orientation);

        // The cache file is resolved before downloading so the same path is returned whether the
        // image was already cached or just fetched.
        File previewImage = _imageloader.getDiscCache().get(previewImageURI);

        if (!previewImage.exists()) {

            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", android.os.Process.myTid(), _folio.getId());

            // loading the image synchronously stores it in the disc cache file resolved above
            if (_imageloader.loadImageSync(previewImageURI) != null) {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", android.os.Process.myTid(), _folio.getId());
            } else {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", android.os.Process.myTid(), _folio.getId());
                // Throwing makes run() record the throwable and move to FAILED; the path stays
                // null.
                throw new FileNotFoundException(_folio.getId() + " download failed.");
            }
        }
        // Only reached when the file existed or the download succeeded.
        _previewImageURL = previewImage.getAbsolutePath();
    }

    /**
     * This method returns the file path of the downloaded image once the operation has completed.
     *
     * @return the file path of the downloaded image if the download was successful, or null otherwise
     */
    public String getPreviewImagePath() {
        return _previewImageURL;
    }
}
