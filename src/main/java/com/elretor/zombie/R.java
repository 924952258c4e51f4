package com.elretor.zombie;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class styleable {
        public static final int AppTheme_progressBarStyle = 0;
        /** Attributes for AppTheme.
           @see #AppTheme_progressBarStyle
         */
        public static final int[] AppTheme = {
            0x7f010000
        };
        public static final int CoverGridView_android_horizontalSpacing  = 0;
        public static final int CoverGridView_android_verticalSpacing  = 1;
        /** Attributes that can be used with a CoverGridView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CoverGridView_android_horizontalSpacing android:horizontalSpacing}</code></td><td></td></tr>
           <tr><td><code>{@link #CoverGridView_android_verticalSpacing android:verticalSpacing}</code></td><td></td></tr>
           </table>
           @see #CoverGridView_android_horizontalSpacing
           @see #CoverGridView_android_verticalSpacing
         */
        public static final int[] CoverGridView = {
            0x01010114, 0x01010115
        };
        public static final int CoverTextView_font = 0;
        public static final int CoverTextView_defaultColor = 1;
        public static final int CoverTextView_highlightColor = 2;
        public static final int CoverTextView_darkColor = 3;
        /** Attributes for CoverTextView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CoverTextView_font com.elretor.zombie:font}</code></td><td></td></tr>
           <tr><td><code>{@link #CoverTextView_darkColor com.elretor.zombie:darkColor}</code></td><td></td></tr>
           <tr><td><code>{@link #CoverTextView_defaultColor com.elretor.zombie:defaultColor}</code></td><td></td></tr>
           <tr><td><code>{@link #CoverTextView_highlightColor com.elretor.zombie:highlightColor}</code></td><td></td></tr>
           </table>
           @see #CoverTextView_font
           @see #CoverTextView_darkColor
           @see #CoverTextView_defaultColor
           @see #CoverTextView_highlightColor
         */
        public static final int[] CoverTextView = {
            0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005
        };
        public static final int CoverView_selector = 0;
        /** Attributes for CoverView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CoverView_selector com.elretor.zombie:selector}</code></td><td></td></tr>
           </table>
           @see #CoverView_selector
         */
        public static final int[] CoverView = {
            0x7f010001
        };
        public static final int ProgressBar_max = 0;
        public static final int ProgressBar_progress = 1;
        public static final int ProgressBar_secondaryProgress = 2;
        public static final int ProgressBar_indeterminate = 3;
        public static final int ProgressBar_indeterminateOnly = 4;
        public static final int ProgressBar_indeterminateDrawable = 5;
        public static final int ProgressBar_progressDrawable = 6;
        public static final int ProgressBar_indeterminateDuration = 7;
        public static final int ProgressBar_indeterminateBehavior = 8;
        public static final int ProgressBar_minWidth = 9;
        public static final int ProgressBar_maxWidth = 10;
        public static final int ProgressBar_minHeight = 11;
        public static final int ProgressBar_maxHeight = 12;
        public static final int ProgressBar_interpolator = 13;
        public static final int ProgressBar_mirrorForRtl = 14;
        /** Attributes for ProgressBar.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ProgressBar_interpolator com.elretor.zombie:interpolator}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_mirrorForRtl com.elretor.zombie:mirrorForRtl}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_indeterminateBehavior com.elretor.zombie:indeterminateBehavior}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_maxWidth com.elretor.zombie:maxWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_progress com.elretor.zombie:progress}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_secondaryProgress com.elretor.zombie:secondaryProgress}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_indeterminate com.elretor.zombie:indeterminate}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_minHeight com.elretor.zombie:minHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_minWidth com.elretor.zombie:minWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_max com.elretor.zombie:max}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_progressDrawable com.elretor.zombie:progressDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_indeterminateDrawable com.elretor.zombie:indeterminateDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_maxHeight com.elretor.zombie:maxHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_indeterminateOnly com.elretor.zombie:indeterminateOnly}</code></td><td></td></tr>
           <tr><td><code>{@link #ProgressBar_indeterminateDuration com.elretor.zombie:indeterminateDuration}</code></td><td></td></tr>
           </table>
           @see #ProgressBar_interpolator
           @see #ProgressBar_mirrorForRtl
           @see #ProgressBar_indeterminateBehavior
           @see #ProgressBar_maxWidth
           @see #ProgressBar_progress
           @see #ProgressBar_secondaryProgress
           @see #ProgressBar_indeterminate
           @see #ProgressBar_minHeight
           @see #ProgressBar_minWidth
           @see #ProgressBar_max
           @see #ProgressBar_progressDrawable
           @see #ProgressBar_indeterminateDrawable
           @see #ProgressBar_maxHeight
           @see #ProgressBar_indeterminateOnly
           @see #ProgressBar_indeterminateDuration
         */
        public static final int[] ProgressBar = {
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 
            0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 
            0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 
            0x7f010012, 0x7f010013, 0x7f010014
        };
    };
}
