package me.welretor.ui.channels;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import me.welretor.api.model.v2.channels.ChannelMessageUser;
import me.welretor.api.model.v2.channels.Message;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Shows each message with its sender's name; INFO messages have no sender.
 */
public class ChannelAdapter extends BaseChatAdapter {

    public ChannelAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * Session rooms show their messages like any other room, so the item id changes nothing here.
     */
    public void setItemId(String itemId) {
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        mCursor.moveToPosition(position);
        Message message = new Message(mCursor);
        ChannelMessageUser user = new ChannelMessageUser(mCursor);
        boolean info = StringUtils.equals(message.getType(), "INFO");
        holder.mName.setVisibility(info ? View.GONE : View.VISIBLE);
        holder.mName.setText(user.getFirstName() + " " + user.getLastName());
        holder.mText.setText(message.getData().getBody());
    }
}
