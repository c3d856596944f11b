/*
 * Follows notes from the session screen: it checks the empty note list, writes a note, edits it,
 * shares it by intent and by email, then lists two notes newest first and shares them all. save
 * writes and saves a note in NewNoteActivity, and choose picks an entry in the bottom sheet
 * dialog. Each step starts the next one from the intent the previous screen started. The emailed
 * note is checked through the StandIn server's outbox.
 */
package me.welretor.ui.notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.welretor.R;
import me.welretor.testing.StandIn;
import me.welretor.ui.agenda.details.SessionAboutFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = StandIn.server();
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
    }

    @Test
    public void notesAreWrittenEditedSharedEmailedAndListedNewestFirst() {
        NoteCardListFragmentActivity emptyList = Robolectric.buildActivity(NoteCardListFragmentActivity.class).setup().get();
        TextView empty = emptyList.findViewById(R.id.empty_list_textview);
        StandIn.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(empty.getText().toString().startsWith("No notes yet."));
        // The share-all menu item stays hidden while the list is empty.
        assertFalse(shadowOf(emptyList).getOptionsMenu().findItem(R.id.share_all_notes).isVisible());

        ItemDetailsFragmentActivity details = Robolectric.buildActivity(ItemDetailsFragmentActivity.class,
                ItemDetailsFragmentActivity.createItemDetailsIntent("501", mContext)).setup().get();
        // Stays null if no SessionAboutFragment is attached, and the click below then throws.
        View about = null;
        for (android.support.v4.app.Fragment fragment : details.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SessionAboutFragment) {
                about = fragment.getView();
            }
        }
        about.findViewById(R.id.add_note).performClick();
        // The add-note button starts NewNoteActivity; save writes the text there and saves it.
        save(shadowOf(details).getNextStartedActivity(), "Ask about grippers");
        NoteCard card = about.findViewById(R.id.session_note_card);
        TextView content = card.findViewById(R.id.note_content);
        StandIn.idleUntil(() -> card.getVisibility() == View.VISIBLE && "Ask about grippers".equals(content.getText().toString()));

        card.findViewById(R.id.edit_note).performClick();
        // The editor opens with the existing text, so appending " and arms" gives "Ask about
        // grippers and arms".
        save(shadowOf(details).getNextStartedActivity(), " and arms");
        StandIn.idleUntil(() -> "Ask about grippers and arms".equals(content.getText().toString()));

        card.findViewById(R.id.share_note).performClick();
        // Entry 1 shares by intent, which starts an ACTION_SEND carrying the note text.
        choose(1);
        Intent send = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Ask about grippers and arms"));

        card.findViewById(R.id.share_note).performClick();
        choose(0);
        // Entry 0 sends an email through the server; waits for exactly one mail in the outbox.
        StandIn.idleUntil(() -> mServer.outbox().size() == 1);
        JsonObject mail = mServer.outbox().get(0);
        assertTrue(mail.toString().contains("ann@welretor.test") && mail.toString().contains("Ask about grippers and arms"));

        // A second note, for session 502, is written directly through NewNoteActivity without
        // opening that session's screen.
        save(NewNoteActivity.createIntent(mContext, "502", "Robots in Retail"), "Visit booth 12");
        card.findViewById(R.id.view_all_button).performClick();
        Activity list = Robolectric.buildActivity(NoteCardListFragmentActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        ListView notes = list.findViewById(android.R.id.list);
        StandIn.idleUntil(() -> notes.getCount() == 2);
        // Position 0 holds the newer note, the one for session 502.
        assertEquals("Robots in Retail", ((TextView) notes.getAdapter().getView(0, null, notes).findViewById(R.id.note_title)).getText().toString());
        shadowOf(list).clickMenuItem(R.id.share_all_notes);
        // The share-all sheet opens asynchronously; choose needs it showing because it acts on the
        // latest dialog.
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        choose(1);
        String all = shadowOf(list).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // In the combined text the newer note comes before the older one.
        assertTrue(all.indexOf("Visit booth 12") < all.indexOf("Ask about grippers and arms"));
    }

    /** Writes text at the end of the note that the intent opens, and saves it. */
    private static void save(Intent intent, String text) {
        NewNoteActivity activity = Robolectric.buildActivity(NewNoteActivity.class, intent).setup().get();
        EditText content = activity.findViewById(R.id.new_note_content);
        content.append(text);
        activity.findViewById(R.id.new_note_save).performClick();
        // The editor finishing confirms that the save went through.
        assertTrue(activity.isFinishing());
    }

    /** Chooses an entry of the open bottom sheet: 0 email, 1 share. */
    private static void choose(int position) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The grid id comes from the bottom sheet library's resources.
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Clicks the entry with no view, passing the adapter's item id for that position.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
    }
}
