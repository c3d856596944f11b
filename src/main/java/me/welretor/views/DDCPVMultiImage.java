/*
 * Fills the layout with one 32dp square for each listed user, then adds a text with the member
 * count and the joined label. A user with an image gets a picture that Picasso loads into an
 * ImageView; any other user gets a text view with initials. initViews removes all children first,
 * so calling it again rebuilds the row instead of adding to it.
 */
package me.welretor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.welretor.R;
import me.welretor.ui.channels.topicchannel.TopicChannelViewModel;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A row of sample member pictures (initials for members without one) followed by the member count.
 */
public class DDCPVMultiImage extends LinearLayout {

    public DDCPVMultiImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initViews(Context context, int memberCount, List<TopicChannelViewModel.TopicChannelUser> users) {
        removeAllViews();
        // Converts 32dp to pixels; at density 2.0 this is 64px per square.
        int size = Math.round(32 * getResources().getDisplayMetrics().density);
        for (TopicChannelViewModel.TopicChannelUser user : users) {
            if (StringUtils.isNotEmpty(user.image)) {
                ImageView imageView = new ImageView(context);
                addView(imageView, new LayoutParams(size, size));
                Picasso.with(context).load(user.image).fit().into(imageView);
            } else {
                TextView initials = new TextView(context);
                // Takes at most the first character of each name part; a first name starting with
                // A and a last name starting with L give AL.
                initials.setText(StringUtils.left(user.firstName, 1) + StringUtils.left(user.lastName, 1));
                addView(initials, new LayoutParams(size, size));
            }
        }
        TextView count = new TextView(context);
        count.setText(memberCount + " " + context.getString(R.string.joined));
        addView(count);
    }
}
