/*
 * Fills a horizontal LinearLayout inside the scroll view with one inflated person row per showup.
 * Each row is named from the first and last name and made clickable.
 */
package me.welretor.ui.agenda.details.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.model.Showup;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

/**
 * A row of people that scrolls sideways, each with picture and name.
 */
public class HorizontalPersonListView extends HorizontalScrollView {
    private final LinearLayout mPeople;

    public HorizontalPersonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPeople = new LinearLayout(context);
        addView(mPeople);
    }

    /**
     * Shows the people; a tap calls the listener, or opens the person's profile when it is null.
     */
    public void bindData(List<Showup> showups, View.OnClickListener onClickListener) {
        // Clears the earlier rows, so binding again replaces the list instead of appending to it.
        // showups must not be null.
        mPeople.removeAllViews();
        for (final Showup showup : showups) {
            View person = inflate(getContext(), R.layout.session_person_row, null);
            // StringUtils.join writes null parts as empty, and trim drops the spare space. For
            // example, "Ana" and null give "Ana".
            String name = StringUtils.join(new String[]{showup.getFirstName(), showup.getLastName()}, ' ').trim();
            ((CircularPersonView) person.findViewById(R.id.person_picture)).setGenericData(showup.getImageUrl(), name);
            ((TextView) person.findViewById(R.id.person_name)).setText(name);
            // One listener is shared by all rows. Without one, each row's lambda captures its own
            // showup, so it opens that user's profile.
            person.setOnClickListener(onClickListener != null ? onClickListener : v -> getContext().startActivity(
                    ProfileDisplayFragmentActivity.createProfileActivityIntent(showup.getUserId(), getContext())));
            mPeople.addView(person);
        }
    }
}
