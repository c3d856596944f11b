package me.welretor.ui.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The join button of a topic channel; it is disabled while a join is under way.
 */
public class ChannelJoinButton extends Button {

    public ChannelJoinButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showProgress() {
        setEnabled(false);
    }

    public void hideProgress() {
        setEnabled(true);
    }
}
