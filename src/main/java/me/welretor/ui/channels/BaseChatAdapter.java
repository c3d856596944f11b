/*
 * Holds a message cursor for subclasses, which bind each row in onBindViewHolder. Rows inflate
 * chat_message_row and keep its name and text views.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;

/**
 * RecyclerView adapter over a message cursor, one chat_message_row per row.
 */
public abstract class BaseChatAdapter extends RecyclerView.Adapter<BaseChatAdapter.ViewHolder> {
    protected final Context mContext;
    protected Cursor mCursor;

    public BaseChatAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
    }

    /**
     * Only replaces the reference and redraws. The old cursor is not closed here, so closing it
     * stays with its owner.
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as empty. So a cursor closed by its loader yields no rows
        // instead of a failing read.
        return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_row, parent, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView mName;
        public final TextView mText;

        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.chat_message_name);
            mText = (TextView) view.findViewById(R.id.chat_message_text);
        }
    }
}
