/*
 * Shows one session note as a card and runs its actions: editing, opening the full list, and a
 * bottom sheet that emails or shares one note or a list of notes. Construction inflates the
 * layout, binds the views and injects the job manager. setup then fills the text and installs
 * click listeners that read the current note at click time. The bottom sheet gets a
 * BottomSheetActionListener holding the notes. When an option is chosen, that listener records a
 * metric and either queues an EmailNoteJob with the notes as HTML or sends the same HTML through
 * an ACTION_SEND intent.
 */
package me.welretor.ui.notes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.spec.SessionNote;
import me.welretor.job.ApiJobManager;
import me.welretor.job.EmailNoteJob;
import me.welretor.model.GlobalUser;
import me.welretor.ui.cards.BaseCardView;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Card Component for displaying Session Notes Summary
 */
@SuppressWarnings("FieldCanBeLocal")
public class NoteCard extends BaseCardView {

    /**
     * ButterKnife binds these view fields in init, so they stay null until the layout has been
     * inflated and injected.
     */
    @InjectView(R.id.note_title)
    TextView mNoteTitle;

    @InjectView(R.id.note_content)
    TextView mNoteContent;

    @InjectView(R.id.view_all_button)
    Button mViewAllButton;

    @InjectView(R.id.edit_note)
    Button mEditButton;

    @InjectView(R.id.share_note)
    Button mShareButton;

    /**
     * Context the card was built with; both bottom-sheet methods cast it to Activity, so a card
     * that shows a sheet must be built from an Activity context.
     */
    private Context mContext;
    /**
     * Note currently shown; the listeners read this field when clicked, so a later setup call
     * changes what they act on.
     */
    private SessionNote mSessionNote;

    /**
     * The application's injector fills this in init; it is used only to queue the email job.
     */
    @Inject
    ApiJobManager mApiJobManager;

    /**
     * Constructor with context passed in
     *
     * @param context The context passed.
     */
    public NoteCard(Context context) {
        this(context, null);
    }

    /**
     * Constructor with context and AttributeSet passed in
     *
     * @param context      The context passed.
     * @param attributeSet The attribute set passed.
     */
    public NoteCard(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Constructor with Context, AttributeSet and Default Style Attribute passed in.
     *
     * @param context      The context passed.
     * @param attributeSet The attribute set passed.
     * @param defStyle     The default style attribute passed.
     */
    public NoteCard(Context context, AttributeSet attributeSet, int defStyle) {
        // Every constructor chains down to this one, so init runs exactly once per card.
        super(context, attributeSet, defStyle);

        mContext = context;
        // Runs after the superclass constructor so inflation has a fully built parent view to
        // attach to.
        init();
    }

    /**
     * Setup this card with session note item. It registers listeners to Button clicks
     *
     * @param sessionNote Session Note to be displayed on the card
     */
    public void setup(SessionNote sessionNote) {
        mSessionNote = sessionNote;
        // With a null note, the text and listeners keep whatever was set before, which on a
        // recycled view means the previous note's values.
        if (mSessionNote != null) {
            mNoteTitle.setText(mSessionNote.getTitle());
            mNoteContent.setText(mSessionNote.getContent());

            mEditButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the view and button metrics first, then opens the editor with the
                    // note's session id, title and content.
                    trackEditButtonMetrics(mSessionNote.getSessionID());
                    mContext.startActivity(NewNoteActivity.createIntent(mContext,
                            mSessionNote.getSessionID(),
                            mSessionNote.getTitle(),
                            mSessionNote.getContent()));

                }
            });

            mViewAllButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Track View All button click
                    MetricBuilder.create().setMetricType("action").setIdentifier("viewAllNotesButton").track();

                    mContext.startActivity(NoteCardListFragmentActivity.createIntent(mContext));
                }
            });

            // A tap anywhere on the card opens the same editor as the edit button but records no
            // metric.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(NewNoteActivity.createIntent(mContext,
                            mSessionNote.getSessionID(),
                            mSessionNote.getTitle(),
                            mSessionNote.getContent()));

                }
            });

            mShareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackShareButtonMetrics(mSessionNote.getSessionID());
                    // "item" becomes the View metadata for every metric the sheet records.
                    showBottomSheetForActions(mSessionNote, "item");
                }
            });
        }
    }

    /**
     * Method to set the Title of the card
     *
     * @param sessionTitle The content to be displayed on the title label
     */
    public void setTitle(String sessionTitle) {
        mNoteTitle.setText(sessionTitle);
    }

    /**
     * Method to adjust the views in order to support this view on a list
     */
    public void adjustButtonLayout() {
        // Hide the View All button since its redundant to have it since we are already in a view with all notes
        mViewAllButton.setVisibility(GONE);
        // Align the edit button to the right edge of the parent
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEditButton.getLayoutParams();
        // The cast holds only while the button's parent is a RelativeLayout; the params are set
        // back so the button is laid out again with the new rule.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mEditButton.setLayoutParams(params);
    }

    /**
     * Method to set the bottom sheet actions
     */
    public void showBottomSheetForActions(SessionNote sessionNote, String viewConstant) {
        // Tints both sheet icons with the primary colour.
        int primaryColor = UIUtils.getPrimaryColor(mContext);

        BottomSheet.Builder builder = new BottomSheet.Builder((Activity) mContext);
        // The listener wraps the single note in a one-element list with share type "item".
        BottomSheetActionListener bottomSheetListener = new BottomSheetActionListener(sessionNote);

        // Set after construction, so the constructor itself never sees this value.
        bottomSheetListener.setMetricViewConstant(viewConstant);


        // Force email only if it has the user email passed
        if (StringUtils.isNotBlank(getUserEmail())) {
            // The email entry appears only when the user has a non-blank address, which also fills
            // in the entry's label.
            builder.sheet(R.id.session_note_email,
                    UIUtils.colorImageDrawables(R.drawable.ic_action_email, mContext, primaryColor),
                    mContext.getString(R.string.email_to, getUserEmail()));
        }
        // Share option is enabled always
        builder.sheet(R.id.session_note_share,
                 UIUtils.colorImageDrawables(R.drawable.ic_social_share, mContext, primaryColor),
                    mContext.getString(R.string.share)).listener(bottomSheetListener).show();

    }

    /**
     * Same sheet as the single-note overload, but the listener holds the whole list with share
     * type "all", and its constructor records a share-button metric as soon as it is built.
     */
    public void showBottomSheetForActions(List <SessionNote> sessionNoteList, String viewConstant) {
        int primaryColor = UIUtils.getPrimaryColor(mContext);

        BottomSheet.Builder builder = new BottomSheet.Builder((Activity) mContext);
        BottomSheetActionListener bottomSheetListener = new BottomSheetActionListener(sessionNoteList, viewConstant);

        // Force email only if it has the user email passed
        if (StringUtils.isNotBlank(getUserEmail())) {
            builder.sheet(R.id.session_note_email,
                    UIUtils.colorImageDrawables(R.drawable.ic_action_email, mContext, primaryColor),
                    mContext.getString(R.string.email_to, getUserEmail()));
        }
        // Share option is enabled always
        builder.sheet(R.id.session_note_share,
                UIUtils.colorImageDrawables(R.drawable.ic_social_share, mContext, primaryColor),
                mContext.getString(R.string.share)).listener(bottomSheetListener).show();

    }

    /**
     * Method to initialize the views
     */
    private void init() {
        // Inflation must come before ButterKnife.inject, which looks up the annotated view ids
        // inside this card.
        inflate(mContext, R.layout.session_note_card, this);
        ButterKnife.inject(this);
        WelreTorApplication.getInstance().inject(this);
    }

    /**
     * Return the Attendee's email
     *
     * @return Email address
     */
    private String getUserEmail() {

        // Never returns null: a missing user and a blank address both give an empty string.
        String emailAddress = "";

        GlobalUser globalUser = StateManager.getGlobalUser(mContext);
        if (globalUser != null) {
            emailAddress = StringUtils.isNotBlank(globalUser.getEmailAddress()) ? globalUser.getEmailAddress() : "";
        }

        return emailAddress;
    }

    /**
     * Method to email all the session notes
     *
     * @param sessionNoteList - List that will be formatted and emailed
     */
    private void emailSessionNotes(List<SessionNote> sessionNoteList) {
        // Builds the same HTML as getNoteContent. For example, title "A" and content "x" give
        // "<b>A</b><br></br>x<br></br>", followed by the dash line and one more break. The result
        // is handed to EmailNoteJob with the current user id, and an empty list queues a job with
        // an empty body.
        StringBuilder noteContent = new StringBuilder();
        String newLine = "<br></br>";
        String lineSeparator = "----------------------------------------";

        for (SessionNote s : sessionNoteList) {
            noteContent.append("<b>" + s.getTitle() + "</b>");
            noteContent.append(newLine);
            noteContent.append(s.getContent());
            noteContent.append(newLine);
            noteContent.append(lineSeparator);
            noteContent.append(newLine);
        }

        // Let the job manager handle the emailing of the session notes
        mApiJobManager.addJobInBackground(new EmailNoteJob(StateManager.getUserId(mContext), noteContent.toString()));
    }

    /**
     * Method to share all the session notes
     *
     * @param sessionNotes  - The contents of the session note
     */
    private void shareSessionNotes(String sessionNotes) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Html.fromHtml turns the markup from getNoteContent into a Spanned, so the tags are not
        // sent as literal text.
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sessionNotes));
        sendIntent.setType("text/plain");
        mContext.startActivity(sendIntent);
    }

    /**
     * Formats each note as a bold title, its content and a dashed separator, each followed by a
     * break; the share path uses this text.
     */
    private String getNoteContent(List<SessionNote> sessionNoteList) {

        StringBuilder noteContent = new StringBuilder();
        String newLine = "<br></br>";
        String lineSeparator = "----------------------------------------";

        for (SessionNote s : sessionNoteList) {
            noteContent.append("<b>" + s.getTitle() + "</b>");
            noteContent.append(newLine);
            noteContent.append(s.getContent());
            noteContent.append(newLine);
            noteContent.append(lineSeparator);
            noteContent.append(newLine);
        }


        return noteContent.toString();
    }

    /**
     * Listener to handle the bottom sheet actions
     */
    private class BottomSheetActionListener implements DialogInterface.OnClickListener {

        /**
         * Stays null when the single-note constructor receives a null note.
         */
        private List<SessionNote> mSessionNoteList;
        private String mMetricViewConstant = null;
        /**
         * "all" from the list constructor, "item" from the single-note one;
         * trackShareOptionsMetrics uses it as Type and to pick the id metadata key.
         */
        private String mShareType = null;


        public BottomSheetActionListener(List<SessionNote> sessionNoteList, String viewConstant) {
            mSessionNoteList = sessionNoteList;
            mMetricViewConstant = viewConstant;
            mShareType = "all";
            // Records the share-all tap when the sheet is built, with no option passed, so the
            // identifier is shareSessionNotesButton.
            trackShareOptionsMetrics(mSessionNoteList, mMetricViewConstant, mShareType, null);
        }

        public BottomSheetActionListener(SessionNote sessionNote) {
            if (sessionNote != null) {
                mSessionNoteList = new ArrayList<SessionNote>();
                mSessionNoteList.add(sessionNote);
                mShareType = "item";
            }
        }

        /**
         * The single-note overload calls this right after construction; the value is read when an
         * option is chosen.
         */
        public void setMetricViewConstant(String viewConstant) {
            mMetricViewConstant = viewConstant;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // which is the id given to the chosen sheet entry, so these ids must match the ones
            // passed to builder.sheet.
            if (which == R.id.session_note_email) {
                trackShareOptionsMetrics(mSessionNoteList, mMetricViewConstant, mShareType, "email");
                emailSessionNotes(mSessionNoteList);
            } else if (which == R.id.session_note_share) {
                // Sharing an empty list does nothing and records no metric; the email branch has
                // no such check.
                if (!mSessionNoteList.isEmpty()) {
                    trackShareOptionsMetrics(mSessionNoteList, mMetricViewConstant, mShareType, "share");
                    shareSessionNotes(getNoteContent(mSessionNoteList));
                }
            }

        }
    }

    /**
     * Method to track metrics for Edit button
     *
     * @param sessionId - SessionId associated with this session note
     */
    private void trackEditButtonMetrics(String sessionId) {
        // Track the view
        MetricBuilder.create().setMetricType("view").setIdentifier("editSessionNote").addMetadata("ItemId", sessionId)
                .addMetadata("Exists", true).track();

        // Track the button click for editing this session note
        MetricBuilder.create().setMetricType("action").setIdentifier("editSessionNoteButton").addMetadata("ItemId", sessionId)
                .addMetadata("View", "item").track();
    }

    /**
     * Method to track metrics for Share button
     *
     * @param sessionId - SessionId associated with this session note
     */
    private void trackShareButtonMetrics(String sessionId) {
        // Track the button click for sharing this session note
        MetricBuilder.create().setMetricType("action").setIdentifier("shareSessionNotesButton").addMetadata("ItemId", sessionId)
                .addMetadata("View", "item").addMetadata("Type", "item").track();
    }

    /**
     * Method to capture on click bottom sheet metrics
     */
    public void trackShareOptionsMetrics(List<SessionNote> sessionNoteList, String viewConstant, String shareType, String shareOption) {

        // Session ids are stored as strings and parsed here; a non-numeric id throws
        // NumberFormatException before any metric is sent.
        List<Integer> sessionIdList = new ArrayList<Integer>();
        for (SessionNote sessionNote : sessionNoteList) {
            sessionIdList.add(Integer.parseInt(sessionNote.getSessionID()));
        }

        MetricBuilder metricBuilder = MetricBuilder.create().
                setMetricType("action")
                .addMetadata("View", viewConstant)
                .addMetadata("Type", shareType);

        // override the action constant
        if (shareOption != null) {
            // A chosen option renames the event and adds the option. For example, one note with id
            // "42", view "item" and option "email" tracks shareSessionNotesOptionButton with View
            // item, Type item, Option email and ItemId [42].
            metricBuilder.setIdentifier("shareSessionNotesOptionButton")
                    .addMetadata("Option", shareOption);
        } else {
            metricBuilder.setIdentifier("shareSessionNotesButton");
        }

        // sets the correct way for metadata items values
        if ("all".equals(shareType)) {
            // Both keys carry the full id list; only the key name differs between sharing all
            // notes and sharing one.
            metricBuilder.addMetadata("ItemIds", sessionIdList);
        } else  {
            metricBuilder.addMetadata("ItemId", sessionIdList);
        }

        metricBuilder.track();
    }
}
