/*
 * Maps a row of the session_note table through SquiDB: a note's title and content, tied to a
 * session id, plus an update time. Each setter writes one column and returns this so calls chain,
 * and the cursor constructor loads the fields of the cursor's current row. UPDATED_AT can be set
 * here but has no getter.
 */
package me.welretor.db.spec;

import android.net.Uri;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.TableModel;
import com.yahoo.squidb.sql.Property.LongProperty;
import com.yahoo.squidb.sql.Property.StringProperty;
import com.yahoo.squidb.sql.Table;

import me.welretor.db.dao.DDContentProvider;

/**
 * The user's note on a session.
 */
public class SessionNote extends TableModel {
    public static final Table TABLE = new Table("session_note");
    /**
     * Appends the table name to the provider's base uri.
     */
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("session_note").build();

    public static final StringProperty SESSION_I_D = new StringProperty("sessionID");
    public static final StringProperty TITLE = new StringProperty("title");
    public static final StringProperty CONTENT = new StringProperty("content");
    public static final LongProperty UPDATED_AT = new LongProperty("updatedAt");

    public SessionNote() {
    }

    /**
     * The cursor must already be on a row, and its columns are copied into this model.
     */
    public SessionNote(SquidCursor<SessionNote> cursor) {
        readPropertiesFromCursor(cursor);
    }

    public String getSessionID() {
        return get(SESSION_I_D);
    }

    public SessionNote setSessionID(String sessionID) {
        set(SESSION_I_D, sessionID);
        return this;
    }

    public String getTitle() {
        return get(TITLE);
    }

    public SessionNote setTitle(String title) {
        set(TITLE, title);
        return this;
    }

    public String getContent() {
        return get(CONTENT);
    }

    public SessionNote setContent(String content) {
        set(CONTENT, content);
        return this;
    }

    /**
     * Takes a boxed Long, so a null time can be stored.
     */
    public SessionNote setUpdatedAt(Long updatedAt) {
        set(UPDATED_AT, updatedAt);
        return this;
    }
}
