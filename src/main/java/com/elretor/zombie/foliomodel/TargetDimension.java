package com.elretor.zombie.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Describes the maximum anticipated
 * viewer dimensions.
 * <p>
 * The wide-dimension must be larger than or EQUAL to the narrow-dimension.
 * </p>
 * <p>
 * This class is immutable.
 * </p>
 */
public class TargetDimension implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Larger dimension of the viewer.
	 */
	public final int wideDimension;

	/**
	 * Smaller dimension of the viewer.
	 */
	public final int narrowDimension;

	public TargetDimension(int wideDimension, int narrowDimension) {
		// Rejects negative values and any wide smaller than narrow; 0x0 passes.
		if (wideDimension < 0 || narrowDimension < 0 || wideDimension < narrowDimension) {
			throw new IllegalArgumentException("Invalid target dimensions");
		}
		this.wideDimension = wideDimension;
		this.narrowDimension = narrowDimension;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (obj instanceof TargetDimension) {
			TargetDimension other = (TargetDimension)obj;
			// The same reference is always equal; otherwise both dimensions must match.
			if (other != this
			&&  (this.wideDimension != other.wideDimension
			||   this.narrowDimension != other.narrowDimension)) {
				result = false;
			}
			else {
				result = true;
			}
		}
		else {
			result = false;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// For example, 1024x768 hashes to 1024*37+768 = 38656.
		return this.wideDimension * 37 + this.narrowDimension;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// Wide comes first, e.g. "1024x768".
		return String.format("%dx%d", this.wideDimension, this.narrowDimension);
	}
	
	private static Pattern _dimensionParsePattern = null;
	/**
	 * Gets the proper dimensions based on a string such as '768x1024'.
	 * If the numbers are not in descending magnitude, the numbers will be swapped.
	 * For example, all of the following are equivalent:
	 * TargetDimension.fromString('768x1024') == TargetDimension.fromString('1024x768')
	 * @param value
	 * @return A TargetDimension object with a wideDimension that is greater than or equal to narrowDimension
	 */
	public static TargetDimension fromString(String value) {
		// First, instantiate the dimension parse Pattern, if needed.
		if (_dimensionParsePattern == null) _dimensionParsePattern = Pattern.compile("x");
		if (value != null && !value.isEmpty()) {
			// Split drops trailing empty parts, so '768x' gives one part and throws. 'x768' parses
			// an empty string and throws NumberFormatException.
			String[] valuesString = _dimensionParsePattern.split(value);
			if (valuesString.length != 2) {
				throw new IllegalArgumentException("Parameter needs to include exactly two numbers "
						+ "separated by an 'x'");
			}
			
			int w = Integer.parseInt(valuesString[0]);
			int h = Integer.parseInt(valuesString[1]);
			// Swap so wide >= narrow: '768x1024' becomes 1024x768. A negative number still reaches
			// the constructor, which rejects it.
			if (w < h) {
				int z = h;
				h = w;
				w = z;
			}
			
			return new TargetDimension(w, h);
		}
		else {
			// Null or empty input yields 0x0 instead of throwing.
			return new TargetDimension(0, 0);
		}
	}
}
