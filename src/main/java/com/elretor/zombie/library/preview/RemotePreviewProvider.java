/*
 * Downloads the preview for a folio and orientation from the distribution service, blocking the
 * calling thread, and scales it to the descriptor's width and height with the bitmap factory. When
 * scaling returns a different bitmap, the downloaded one is released so the caller receives
 * exactly one reference to own. When the service returns null, the failure is logged and null is
 * returned.
 */
package com.elretor.zombie.library.preview;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;

/**
 * This class is responsible for synchronously loading folio previews from a service. Its usage is
 * synchronous and blocks the current thread.
 */
class RemotePreviewProvider implements PreviewProvider {
  private final DistributionService _distributionService;
  private final BitmapFactory _bitmapFactory;

  public RemotePreviewProvider(
      final DistributionService distributionService, final BitmapFactory bitmapFactory) {
    _distributionService = distributionService;
    _bitmapFactory = bitmapFactory;
  }

  @Override
  public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
    final Folio folio = descriptor.folio;
    final Orientation orientation = descriptor.orientation;
    final int width = descriptor.dimensions.width;
    final int height = descriptor.dimensions.height;

    RefCountedBitmap bitmap = null;

    DpsLog.i(
        DpsLogCategory.PREVIEW_IMAGES,
        "[%s] [Remote Preview Provider] [%s] Starting download.",
        android.os.Process.myTid(),
        descriptor);

    // The service is asked by folio and orientation only; the size comes from the scaling step
    // below.
    bitmap = _distributionService.getLibraryPreview(folio, orientation);
    if (bitmap != null) {
      RefCountedBitmap scaledBitmap = _bitmapFactory.createScaledBitmap(bitmap, width, height);

      // The factory may return the same object when no scaling is needed, and releasing it then
      // would drop the reference handed to the caller.
      if (scaledBitmap != bitmap) {
        // release the original and return the scaled version
        bitmap.release();
        bitmap = scaledBitmap;
      }

      DpsLog.i(
          DpsLogCategory.PREVIEW_IMAGES,
          "[%s] [Remote Preview Provider] [%s] Successfully downloaded.",
          android.os.Process.myTid(),
          descriptor);
    } else {
      DpsLog.i(
          DpsLogCategory.PREVIEW_IMAGES,
          "[%s] [Remote Preview Provider] [%s] Download failed.",
          android.os.Process.myTid(),
          descriptor);
    }

    return bitmap;
  }
}
