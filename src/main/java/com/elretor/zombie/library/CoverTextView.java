/*
 * Text view that takes its typeface and three text colors from layout attributes, then lets
 * callers switch among those colors. Both constructors run the same attribute processing, which
 * loads a font file from the assets folder, resolves the default, highlight and dark colors once,
 * and starts the view in the default color.
 */
package com.elretor.zombie.library;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elretor.zombie.R;

public class CoverTextView extends TextView {
  private int _defaultColor;
  private int _highlightColor;
  private int _darkColor;
  
  public CoverTextView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    processAttributes(context, attributeSet);
  }

  public CoverTextView(Context context, AttributeSet attributeSet, int defaultStyle) { 
    super(context, attributeSet, defaultStyle);
    processAttributes(context, attributeSet);
  }
  
  /**
   * The typed array is read completely before it is recycled at the end; all three colors are
   * cached in fields so the color setters below need no resource lookups.
   */
  private void processAttributes(Context context, AttributeSet attributeSet) {
    Resources resources = context.getResources();
    TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CoverTextView);
    
    // With no font attribute the name falls back to Roboto-Regular, so the path becomes
    // fonts/Roboto-Regular.ttf inside the assets.
    String fontName = typedArray.getString(R.styleable.CoverTextView_font);
    if (fontName == null) {
      fontName = "Roboto-Regular";
    }
    AssetManager am = context.getAssets(); 
    String fontFileName = "fonts/" + fontName + ".ttf";
    Typeface typeface = Typeface.createFromAsset(am, fontFileName); 
    
    if (typeface != null) {
      setTypeface(typeface);
    }
    // An unset color attribute yields the fallback resource id, for example R.color.text_default
    // here, which getColor then turns into the actual color value.
    _defaultColor = resources.getColor(typedArray.getResourceId(R.styleable.CoverTextView_defaultColor, R.color.text_default));
    _highlightColor = resources.getColor(typedArray.getResourceId(R.styleable.CoverTextView_highlightColor, android.R.color.holo_blue_bright));
    _darkColor = resources.getColor(typedArray.getResourceId(R.styleable.CoverTextView_darkColor, R.color.text_dark));
  
    setDefaultColor();
    
    typedArray.recycle();
  }
  
  public void setDefaultColor() {
    setTextColor(_defaultColor);
  }
  
  public void setHighlightColor() {
    setTextColor(_highlightColor);
  }
  
  public void setDarkColor() {
    setTextColor(_darkColor);
  }
}
