/*
 * Holds one chat message of a room and moves it between the content provider and memory. The
 * cursor constructor reads the room, index, type, user, creation time and body from fixed column
 * positions, and getContentValues writes the same fields back under named columns, so
 * getContentProviderOperation can queue them as a single insert into the message table.
 */
package me.welretor.api.model.v2.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.model.BaseModel;

public class Message extends BaseModel {

    private int index;
    private int room_id;
    private int userId;
    private String type;
    private Data data;
    private Date created;
    /**
     * Marked transient so default Java serialization skips it; it is also neither read from the
     * cursor nor written to the content values, so it lives only in memory.
     */
    private transient int status;

    public Message() {
    }

    public Message(int index, int room_id, int userId, String type, Data data, Date created, int status) {
        this.index = index;
        this.room_id = room_id;
        this.userId = userId;
        this.type = type;
        this.data = data;
        this.created = created;
        this.status = status;

    }

    public Message(Cursor cursor) {
        this.room_id = cursor.getInt(1);
        this.type = cursor.getString(3);
        this.index = cursor.getInt(2);
        this.userId = cursor.getInt(4);
        // Column 5 holds epoch milliseconds, the same value getContentValues stores from
        // created.getTime().
        this.created = new Date(cursor.getLong(5));
        // Only the body of Data is persisted, so a message read back carries a Data holding just
        // the body.
        Data data = new Data();
        data.setBody(cursor.getString(6));
        this.data = data;

    }

    public int getRoom_id() {
        return room_id;
    }

    public void setRoom_id(int room_id) {
        this.room_id = room_id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Both data and created must be non-null here; the no-argument constructor leaves them null,
     * and calling this before setting them throws a NullPointerException.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("room_id", room_id);
        cv.put("type", type);
        cv.put("message_index", index);
        cv.put("user_id", userId);
        cv.put("data", data.getBody());
        cv.put("created", created.getTime());
        return cv;
    }

    @Override
    public String toString() {
        return "Message{" +
                "index=" + index +
                ", room_id=" + room_id +
                ", userId=" + userId +
                ", type='" + type + '\'' +
                ", data=" + data +
                ", created=" + created +
                ", status=" + status +
                '}';
    }

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(ContentProviderOperation.newInsert(MessageTable.CONTENT_URI)
                .withValues(getContentValues())
                .build());
        return batch;
    }
}
