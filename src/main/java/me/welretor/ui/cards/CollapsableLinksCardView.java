/*
 * Inflates a card whose rows are either person rows with a picture or plain text rows; addRow
 * styles and wires both kinds. Tapping the title shows or hides the rows. The color and bold flags
 * are read when a row is added, so they must be set before the rows they should affect.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

/**
 * Card with a title (the files title unless set) and rows that open their intent when tapped.
 */
public class CollapsableLinksCardView extends BaseCardView {
    private final TextView mTitle;
    private final LinearLayout mRows;
    /**
     * By default rows get the primary color and normal weight, unless setBoldLinkText(true) is
     * called first.
     */
    private boolean mColorLinkText = true;
    private boolean mBoldLinkText;

    public CollapsableLinksCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.session_links_card, this);
        mTitle = (TextView) findViewById(R.id.links_card_title);
        mRows = (LinearLayout) findViewById(R.id.links_card_rows);
        mTitle.setOnClickListener(v -> mRows.setVisibility(mRows.getVisibility() == VISIBLE ? GONE : VISIBLE));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setColorLinkText(boolean colorLinkText) {
        mColorLinkText = colorLinkText;
    }

    public void setBoldLinkText(boolean boldLinkText) {
        mBoldLinkText = boldLinkText;
    }

    /**
     * Adds a row with the person's picture and name.
     */
    public void addPersonView(String name, Intent click, String imageUrl) {
        // Inflated without a parent, so the row takes the LinearLayout's default layout params
        // rather than those of the layout's root.
        View row = inflate(getContext(), R.layout.session_person_row, null);
        ((CircularPersonView) row.findViewById(R.id.person_picture)).setGenericData(imageUrl, name);
        addRow(row, (TextView) row.findViewById(R.id.person_name), name, click);
    }

    /**
     * Adds a text row; the last argument is unused.
     */
    public void addConnectionItem(String name, Intent click, Object unused) {
        TextView row = new TextView(getContext());
        // The padding is in raw pixels, not density-independent units.
        row.setPadding(0, 16, 0, 16);
        addRow(row, row, name, click);
    }

    private void addRow(View row, TextView text, String name, final Intent click) {
        text.setText(name);
        if (mColorLinkText) {
            text.setTextColor(UIUtils.getPrimaryColor(getContext()));
        }
        if (mBoldLinkText) {
            text.setTypeface(null, Typeface.BOLD);
        }
        // Each tap starts the same intent object that was given when the row was added.
        row.setOnClickListener(v -> getContext().startActivity(click));
        mRows.addView(row);
    }
}
