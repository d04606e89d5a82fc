/*
 * A TextView whose typeface is set from its XML attributes when it is inflated. An explicit font
 * asset name wins; otherwise AppLanguage supplies a bold or regular font.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.util.AppLanguage;

public class CustomFontTextView extends TextView{
	public CustomFontTextView(Context context,
			android.util.AttributeSet attrs) {
		super(context, attrs);
		readAttrs(context, attrs);
	}
	public CustomFontTextView(Context context,
			android.util.AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttrs(context, attrs);
	}
	/**
	 * Reads no attributes, so no custom typeface is applied through this constructor.
	 */
	public CustomFontTextView(Context context) {
		super(context);
	}
	private void readAttrs(Context context, AttributeSet attrs) {
        // Skipped in the layout editor, where isInEditMode is true.
        if (!isInEditMode()) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
            // Indexes 0 and 1 follow the order of the attributes in the CustomFontTextView
            // styleable.
            String font = ta.getString(0);
            String style = ta.getString(1);
            if (font != null && font.length() > 0) setCustomFont(context, font);
            else {
                // Only the exact value "bold" asks for the bold font; any other style, or none at
                // all, gives the regular one.
                if (style != null) setCustomFont(context, AppLanguage.getFontName(context, style.equals("bold")));
                else setCustomFont(context, AppLanguage.getFontName(context, false));
            }
            ta.recycle();
        }
    }
	
	public boolean setCustomFont(Context context, String asset) {
		setTypeface(AppLanguage.getTypeFace(context, asset));
		// Always returns true.
		return true;
	}

}
