/*
 * Layout that, once inflated, finds two optional text views, fills each with HTML from a string
 * resource and turns every link in that HTML into a clickable span. Clicks open nothing
 * themselves; they pass the link's URL to the listener set through setOnLinkClickListener, and do
 * nothing if none is set. The links are also drawn without an underline.
 */
package com.elretor.zombie.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elretor.zombie.R;

/**
 * A simple layout that laysout the static content for the library.
 * It's primary use is for handling how to bind up text views to
 * handle linking.
 */
public class LibraryInfoView extends LinearLayout {
  private TextView _signInTextView;
  private TextView _learnMoreTextView;
  /**
   * Read at click time, not at bind time, so a listener set after inflation still receives clicks.
   */
  private OnLinkClickListener _onLinkClickListener;
  
  public LibraryInfoView(Context context) {
    super(context);
  }
  
  public LibraryInfoView(Context context, AttributeSet attr) {
    super(context, attr);
  }
  
  public LibraryInfoView(Context context, AttributeSet attr, int defStyle) {
    super(context, attr, defStyle);
  }
  
  public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
    _onLinkClickListener = onLinkClickListener;
  }
  
  @Override
  protected void onFinishInflate() {
    // Either child may be missing from the layout; each one is set up only when it is found.
    _signInTextView = (TextView)findViewById(R.id.sign_in_text);
    
    if(_signInTextView != null) {
      // LinkMovementMethod is what routes taps on the text to the ClickableSpan instances added
      // below.
      _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());

      String signInLink = getResources().getString(R.string.library_sign_in_to_download);
      setTextViewHTML(_signInTextView, signInLink);
    }
    
    _learnMoreTextView = (TextView)findViewById(R.id.learn_more_text);
    
    if(_learnMoreTextView != null) {
      _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());

      String learnMoreLink = getResources().getString(R.string.library_learn_more);
      setTextViewHTML(_learnMoreTextView, learnMoreLink);
    }
  }
  
  /**
   * Html.fromHtml produces a URLSpan for each anchor; each one is swapped for a custom span in a
   * mutable copy before the text is set.
   */
  protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class); 
        for(final URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
  }

  /**
   * The replacement span reuses the original start, end and flags so it covers exactly the same
   * characters, for example 0 to 7 for a link on a seven-letter word at the very start.
   */
  protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
  {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
          @Override
          public void onClick(View view) {
            if(_onLinkClickListener != null) {
              _onLinkClickListener.onClick(span.getURL());
            }
        }
       
        @Override
        public void updateDrawState(TextPaint ds)
        {
          super.updateDrawState(ds);
          ds.setUnderlineText(false); // set to false to remove underline
        }
      };
      strBuilder.setSpan(clickable, start, end, flags);
      // Removing the URLSpan leaves the custom span as the only clickable span on that range, so
      // the default URL handling does not run as well.
      strBuilder.removeSpan(span);
  }
  
  public interface OnLinkClickListener {
    public void onClick(String link);
  } 
}
