package me.welretor.views;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * Text field with suggestions; named in CacheModule's injects.
 */
public class SocialAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public SocialAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
