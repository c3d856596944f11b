/*
 * Edits the note for one session. The intent carries the session id and a title (the session
 * name), plus optional existing content to prefill. On save, a SessionNote is built from the id,
 * title, text and current time. The DAO deletes the session's note and then writes this one before
 * the screen closes.
 */
package me.welretor.ui.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import me.welretor.R;
import me.welretor.db.dao.SessionNoteDAO;
import me.welretor.db.spec.SessionNote;

/**
 * Writes the note of one session; the note's title is the session name. Saving replaces the
 * session's note and closes the screen.
 */
public class NewNoteActivity extends AppCompatActivity {
    /**
     * Extra keys; EXTRA_CONTENT is set only by the four-argument overload.
     */
    private static final String EXTRA_SESSION_ID = "sessionId";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CONTENT = "content";

    public static Intent createIntent(Context context, String sessionId, String sessionName) {
        return new Intent(context, NewNoteActivity.class)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_TITLE, sessionName);
    }

    /**
     * Same as the three-argument version plus prefilled text, for editing an existing note.
     */
    public static Intent createIntent(Context context, String sessionId, String title, String content) {
        return createIntent(context, sessionId, title).putExtra(EXTRA_CONTENT, content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_new_note);
        final String sessionId = getIntent().getStringExtra(EXTRA_SESSION_ID);
        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(title);
        final EditText content = (EditText) findViewById(R.id.new_note_content);
        // A missing content extra gives null, which leaves the field empty.
        content.setText(getIntent().getStringExtra(EXTRA_CONTENT));
        findViewById(R.id.new_note_save).setOnClickListener(v -> {
            SessionNote note = new SessionNote();
            note.setSessionID(sessionId);
            note.setTitle(title);
            note.setContent(content.getText().toString());
            // Wall-clock milliseconds since the epoch at the moment of saving.
            note.setUpdatedAt(System.currentTimeMillis());
            SessionNoteDAO sessionNoteDAO = new SessionNoteDAO();
            // The delete runs before the write, so the session is left with this note as its only
            // one.
            sessionNoteDAO.deleteNoteWithSessionID(this, sessionId);
            sessionNoteDAO.updateNoteWithSessionID(this, note);
            // Closes as soon as both DAO calls return.
            finish();
        });
    }
}
