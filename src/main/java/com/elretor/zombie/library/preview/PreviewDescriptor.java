package com.elretor.zombie.library.preview;

import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.TargetDimension;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;

/**
 * Contains enough information to uniquely specify a particular preview. Some sample preview
 * descriptions are:
 * <li>
 *
 *     <ul>
 *       Folio = "Pets Magazine Issue 10"; Orientation = "PORTRAIT"; Height = 400; Width = 300;
 *     </ul>
 *     <ul>
 *       Folio = "Boats Magazine Issue 11"; Orientation = "LANDSCAPE"; Height = 800; Width = 1200;
 *     </ul>
 * </li>
 */
public class PreviewDescriptor {
  public final Folio folio;
  public final Orientation orientation;
  public final Dimension dimensions;

  /**
   * Constructs a preview descriptor given a folio, orientation, and width. The height is calculated
   * given the folio's target dimension. If the target dimension is not specified, the image has a
   * height based on an assumed aspect ratio.
   *
   * @param folio The folio that this preview represents
   * @param orientation The orientation of this preview
   * @param width The width of the requested preview
   */
  public PreviewDescriptor(Folio folio, Orientation orientation, int width) {
    this.folio = folio;
    this.orientation = orientation;

    // Rejects zero and negative widths, because the height derivation would divide by or scale a
    // non-positive width.
    if (width <= 0) {
      throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
    }

    TargetDimension targetDimension = folio.getTargetDimensions();
    if (targetDimension != null) {
      // Despite the name, this is the scale factor narrow/width. Example: narrow 600 with width
      // 300 gives 2.0, so wide 800 yields height 400.
      double aspectRatio = (double) targetDimension.narrowDimension / (double) width;
      int desiredHeight = (int) ((double) targetDimension.wideDimension / aspectRatio);
      this.dimensions = new Dimension(width, desiredHeight);
    } else {
      // Without target dimensions, the height assumes a 16:9 shape, so width 300 gives height 533.
      this.dimensions = new Dimension(width, (int) (width * 1.777));
    }
  }

  @Override
  public boolean equals(final Object other) {
    boolean result = false;
    if (other != null) {
      result = (other == this);
      if (!result && other instanceof PreviewDescriptor) {
        PreviewDescriptor otherDescriptor = (PreviewDescriptor) other;
        // Height is left out because it is always derived from the folio and width.
        result = otherDescriptor.folio.equals(folio);
        result = result && otherDescriptor.orientation.equals(orientation);
        result = result && otherDescriptor.dimensions.width == dimensions.width;
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Adds dimensions.hashCode(), which includes height. Equal descriptors always share a derived
    // height, so the result stays consistent with equals.
    return ((folio.hashCode() << 2) + orientation.hashCode() << 2) + dimensions.hashCode();
  }

  @Override
  public String toString() {
    return folio.getMagazineTitle()
        + ", "
        + orientation.toString()
        + ", "
        + dimensions.toString();
  }
}
