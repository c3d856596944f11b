/*
 * Wraps the body in a TEXT-typed Message and POSTs it to the room's messages path on the chat base
 * URL. It then applies one provider batch holding the returned message's own operations plus
 * RoomDAO's operations that set the room count to the message's index. Any failure, whether in the
 * request or in the batch, is only logged, and nothing is reported back to whoever ran the job.
 */
package me.welretor.job.channels;

import android.content.ContentProviderOperation;
import android.content.Context;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.channels.Data;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.db.dao.RoomDAO;
import me.welretor.util.DDLog;

/**
 * Sends a text message to a room and stores the message the server returns, with the room's new count.
 */
public class ChannelSendMessageJob implements Runnable {
    private final String mRoomId;
    private final String mBody;

    public ChannelSendMessageJob(String roomId, String body) {
        mRoomId = roomId;
        mBody = body;
    }

    @Override
    public void run() {
        Data data = new Data();
        data.setBody(mBody);
        Message request = new Message();
        request.setType("TEXT");
        request.setData(data);
        try {
            JsonServiceProvider provider = JsonServiceProvider.getInstance();
            Message message = provider.execute("POST", provider.getServiceInfo().getChatBaseUrl() + "/rooms/" + mRoomId + "/messages",
                    request, Message.class);
            // The returned message's operations come first and the room-count operations are
            // appended after them, so both go through the same applyBatch call.
            ArrayList<ContentProviderOperation> batch = message.getContentProviderOperation();
            batch.addAll(new RoomDAO().updateRoomCount(mRoomId, message.getIndex()));
            Context context = WelreTorApplication.getInstance();
            context.getContentResolver().applyBatch(context.getString(R.string.provider_authority), batch);
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        }
    }
}
