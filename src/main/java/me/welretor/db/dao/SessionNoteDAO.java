/*
 * Gives access to locally stored session notes through SquidDB: cursor loaders for one session or
 * for all notes, a list copy of every note, and delete and persist calls that each notify
 * observers of SessionNote.CONTENT_URI afterwards. Both query builders order rows by UPDATED_AT
 * descending, so the newest note comes first in every read path. The constructor injects the
 * database that all other methods use.
 */
package me.welretor.db.dao;

import android.content.ContentResolver;
import android.content.Context;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.sql.Query;
import com.yahoo.squidb.support.SquidSupportCursorLoader;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.spec.SessionNote;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class SessionNoteDAO extends BaseDao {

    public static final String TAG = LogUtils.getTag(SessionNoteDAO.class);

    @Inject
    DDSquidDatabase mDDSquidDatabase;

    public SessionNoteDAO() {
        WelreTorApplication.getInstance().inject(this);
    }

    /**
     * Create the SquidCursorLoader to retrieve the notes of a session by its session ID
     */
    public SquidSupportCursorLoader<SessionNote> getLoaderBySessionID(String sessionID, Context context) {
        // The session-id query matches case-insensitively, so session ids differing only in letter
        // case share the same notes.
        return new SquidSupportCursorLoader<>(context,
                mDDSquidDatabase,
                SessionNote.class,
                getNotesBySessionID(sessionID));
    }

    public SquidSupportCursorLoader<SessionNote> getLoaderForAllNotes(Context context) {
        return new SquidSupportCursorLoader<>(context,
                mDDSquidDatabase,
                SessionNote.class,
                getAllNotes());
    }

    /**
     * Retrieves all notes stored locally, most recently updated first
     */
    public List<SessionNote> getAllNotesByUser() {
        // Uses the unfiltered query, so every row of the note table is returned whatever its
        // session; the cursor is closed in finally even if building a note throws.
        SquidCursor<SessionNote> noteSquidCursor = mDDSquidDatabase.query(SessionNote.class, getAllNotes());

        List<SessionNote> noteList = new ArrayList<>();
        try {
            for (noteSquidCursor.moveToFirst(); !noteSquidCursor.isAfterLast(); noteSquidCursor.moveToNext()) {
                noteList.add(new SessionNote(noteSquidCursor));
            }
        } finally {
            noteSquidCursor.close();
        }

        return noteList;
    }

    /**
     * Delete the notes of a session from the table
     *
     * @param sessionId SessionID for the session
     */
    public void deleteNoteWithSessionID(Context context, String sessionId) {
        // Deletes without a transaction, and the notification below is sent even when no row
        // matched the session id.
        mDDSquidDatabase.deleteWhere(SessionNote.class, SessionNote.SESSION_I_D.eqCaseInsensitive(sessionId));

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.notifyChange(SessionNote.CONTENT_URI, null);
    }

    /**
     * Update session entry in notes table
     *
     * @param sessionNote the note to be persisted
     */
    public void updateNoteWithSessionID(Context context, SessionNote sessionNote) {
        boolean persisted = mDDSquidDatabase.persist(sessionNote);

        // A failed persist is only logged; the caller gets no signal and observers are still
        // notified.
        if (!persisted) {
            DDLog.e(TAG, "Something went wrong while updating entry in notes table");
        }

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.notifyChange(SessionNote.CONTENT_URI, null);
    }

    @Override
    public String type() {
        return "SessionNote";
    }

    private Query getNotesBySessionID(String sessionID) {
        return Query.selectDistinct().from(SessionNote.TABLE).where(SessionNote.SESSION_I_D
                .eqCaseInsensitive(sessionID))
                .orderBy(SessionNote.UPDATED_AT.desc());
    }

    private Query getAllNotes() {
        return Query.selectDistinct().from(SessionNote.TABLE)
                .orderBy(SessionNote.UPDATED_AT.desc());
    }
}
