/*
 * Builds the about tab of a session's detail screen from an AgendaDTO passed as a serialized
 * argument. createInstance stores the DTO, onCreate reads it back along with the event time zone,
 * and onCreateView fills the notes, speakers, files and details cards and then sets up the
 * contextual button. The session's saved note comes from a cursor loader that onResume restarts
 * each time, so the note card and the add-note buttons swap visibility as notes change. Attendee
 * showups arrive through the OnActivityDataLoadedListener callback. While resumed, the fragment
 * listens to the user context cache and rebuilds the contextual button on each update.
 */
package me.welretor.ui.agenda.details;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.support.SquidSupportCursorLoader;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.dao.SessionNoteDAO;
import me.welretor.db.spec.SessionNote;
import me.welretor.model.Admin;
import me.welretor.model.ItemFile;
import me.welretor.model.Showup;
import me.welretor.ui.ItemDetailsWebViewClient;
import me.welretor.ui.agenda.details.view.HorizontalPersonListView;
import me.welretor.ui.cards.BaseCardView;
import me.welretor.ui.cards.CollapsableAboutWebCardView;
import me.welretor.ui.cards.CollapsableLinksCardView;
import me.welretor.ui.notes.NewNoteActivity;
import me.welretor.ui.notes.NoteCard;
import me.welretor.ui.notes.NoteCardListFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.repacked.StringUtils;

public class SessionAboutFragment extends Fragment implements UserContextCacheListener, SessionActivityFragment.OnActivityDataLoadedListener, LoaderManager.LoaderCallbacks<SquidCursor<SessionNote>> {
    /**
     * Identifies the note loader within this fragment's LoaderManager; onResume restarts it under
     * this ID.
     */
    private static final int SESSION_NOTE_LOADER_ID = 0;

    public static final String ARGS_SESSION_ID = "sessionID";
    public static final String ARGS_SESSION_TITLE = "sessionTitle";
    public static final String ARGS_SESSION_EXISTING_NOTE = "sessionExistingNote";

    /**
     * Set in onAttach, so it is available to the notes setting checks and click handlers created
     * in onCreateView.
     */
    private Context mContext;
    private CollapsableAboutWebCardView mCollapsableAboutWebCardView;
    private int mButtonColor;
    private ColoredButton mContextualButton;
    /**
     * Null until initContextualButton first runs with the fragment added; each later call replaces
     * it with a new manager.
     */
    private ContextualButtonManager mContextualButtonManager;
    private AgendaDTO mAgendaDTO;
    private HorizontalPersonListView mHorizontalPersonListView;
    private BaseCardView mSessionAttendeeCard;
    private TextView mAttendingText;
    private NoteCard mNoteCard;
    /**
     * Last note read by the loader; onLoaderReset clears it.
     */
    private SessionNote mSessionNote;
    /**
     * Stays null when no event config is found, and is passed as is to DateUtils.getPeriod.
     */
    private String mTimeZone;
    private LinearLayout mInfoContainer;
    private LinearLayout mNotesButtonContainer;
    private ColoredButton mAddNotes;
    private Button mViewAllNotes;
    private SessionNoteDAO mSessionNoteDao;

    public static SessionAboutFragment createInstance(AgendaDTO agendaDTO) {
        SessionAboutFragment sessionAboutfragment = new SessionAboutFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreate.
        args.putSerializable("ARGS", agendaDTO);
        sessionAboutfragment.setArguments(args);
        return sessionAboutfragment;
    }

    @Override
    public void onShowupsLoaded(List<Showup> showupList) {
        // Showups can arrive after the fragment is detached, or before onCreateView has set the
        // attendee views; without this check the view calls would act on views that do not exist.
        if (isAdded() && mHorizontalPersonListView != null) {
            // An empty list hides the whole attendee card.
            if (!showupList.isEmpty()) {
                mSessionAttendeeCard.setVisibility(View.VISIBLE);
                mHorizontalPersonListView.setVisibility(View.VISIBLE);
                mAttendingText.setVisibility(View.VISIBLE);
                mHorizontalPersonListView.bindData(showupList, null);
            } else {
                mSessionAttendeeCard.setVisibility(View.GONE);
                mHorizontalPersonListView.setVisibility(View.GONE);
                mAttendingText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because the loader that uses it is only restarted later, in onResume.
        mSessionNoteDao = new SessionNoteDAO();
        Admin admin = CloudConfigFileManager.getEventConfig(getActivity());
        if (admin != null) {
            mTimeZone = admin.getTimeZone();
        }
        // Reads the DTO under the same "ARGS" key that createInstance used.
        mAgendaDTO = (AgendaDTO) getArguments().getSerializable("ARGS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.session_about, container, false);

        // Read before initNotesCard, which colours the add-note button with it.
        mButtonColor = UIUtils.getPrimaryColor(getContext());
        mContextualButton = (ColoredButton) result.findViewById(R.id.contextual_button);
        mCollapsableAboutWebCardView = (CollapsableAboutWebCardView) result.findViewById(R.id.session_about_collapsable_web_card);
        mInfoContainer = (LinearLayout) result.findViewById(R.id.session_about_info_container);
        UIUtils.setAnimateLayoutTransitionChanges(mInfoContainer);
        mHorizontalPersonListView = (HorizontalPersonListView) result.findViewById(R.id.session_detail_showup_horizontalPersonView);
        mAttendingText = (TextView) result.findViewById(R.id.session_attending);
        mSessionAttendeeCard = (BaseCardView) result.findViewById(R.id.session_attendees_card);
        // The attendee views start hidden and are shown only when onShowupsLoaded reports a
        // non-empty list.
        mHorizontalPersonListView.setVisibility(View.GONE);
        mSessionAttendeeCard.setVisibility(View.GONE);
        mAttendingText.setVisibility(View.GONE);

        // The order matters: initNotesCard needs mButtonColor, and initContextualButton needs
        // mContextualButton, both set above.
        initNotesCard(result);
        initSpeakersCard(result);
        initItemFilesCard(result);
        initDetailsCard();
        initContextualButton();
        return result;
    }

    @Override
    public Loader<SquidCursor<SessionNote>> onCreateLoader(int id, Bundle args) {
        // Queries notes by the session's item ID, so mAgendaDTO and its item must be set by this
        // point.
        SquidSupportCursorLoader<SessionNote> loader = mSessionNoteDao.getLoaderBySessionID(mAgendaDTO.getItem().getId(), getActivity());
        // Makes the loader reload whenever a change is notified on SessionNote.CONTENT_URI.
        loader.setNotificationUri(SessionNote.CONTENT_URI);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SquidCursor<SessionNote>> loader, SquidCursor<SessionNote> data) {
        // The setting is checked again because when it is off, initNotesCard hid both views and
        // left the note card unconfigured.
        if (CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_SESSION_NOTES)) {
            SessionNote sessionNote = new SessionNote();
            // Only the first row is used. With zero rows, the add and view-all buttons are shown
            // instead of the card.
            if (data.moveToFirst()) {
                sessionNote.readPropertiesFromCursor(data);
                mSessionNote = sessionNote;
                mNoteCard.setup(mSessionNote);
                mNoteCard.setVisibility(View.VISIBLE);
                mNotesButtonContainer.setVisibility(View.GONE);
            } else {
                mNoteCard.setVisibility(View.GONE);
                mNotesButtonContainer.setVisibility(View.VISIBLE);
            }
            // Reports Exists true only if a note is held and the card is visible. When no row was
            // found the card is GONE, so the impression says false even if mSessionNote still
            // holds an earlier note.
            trackNoteCardImpression(mSessionNote);
        }
    }

    @Override
    public void onLoaderReset(Loader<SquidCursor<SessionNote>> loader) {
        // Drops the note when the loader's data is released.
        mSessionNote = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting rather than initialising forces a fresh note query on every resume.
        getLoaderManager().restartLoader(SESSION_NOTE_LOADER_ID, null, this);

        if (mAgendaDTO != null && mAgendaDTO.getItem() != null) {
            String sessionId = mAgendaDTO.getItem().getId();
            MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("item")
                    .addMetadata("ItemId", sessionId)
                    .track();
        } else {
            // Without a session item there is nothing to show, so the hosting activity is closed.
            getActivity().finish();
        }

        // Both fields are normally set during onCreateView; this refreshes the button's state each
        // time the screen returns.
        if (mContextualButtonManager != null && mContextualButton != null) {
            updateContextualButton();
        }

        // Added here and removed in onPause, so cache updates rebuild the button only while the
        // fragment is resumed.
        UserContextCacheImpl.getInstance().addListener(this);
    }

    @Override
    public void userContextCacheUpdated() {
        // Rebuilds the manager so the button reflects the updated user context.
        initContextualButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        UserContextCacheImpl.getInstance().removeListener(this);
    }

    private void initNotesCard(View result) {
        mNotesButtonContainer = (LinearLayout) result.findViewById(R.id.notes_button_container);
        mNoteCard = (NoteCard) result.findViewById(R.id.session_note_card);

        // When session notes are disabled, both views stay hidden and mAddNotes and mViewAllNotes
        // remain null.
        if (!CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_SESSION_NOTES)) {
            mNotesButtonContainer.setVisibility(View.GONE);
            mNoteCard.setVisibility(View.GONE);
        } else {
            mAddNotes = (ColoredButton) result.findViewById(R.id.add_note);
            mAddNotes.setData(getString(R.string.add_notes), mButtonColor, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the note editor needs the session ID and name; without an item, a
                    // toast is shown instead.
                    if (mAgendaDTO != null && mAgendaDTO.getItem() != null) {
                        String sessionID = mAgendaDTO.getItem().getId();
                        trackEditNoteMetrics(sessionID);
                        startActivity(NewNoteActivity.createIntent(mContext, sessionID, mAgendaDTO.getItem().getName()));
                    } else {
                        Toast.makeText(mContext, getString(R.string.error_session_info), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            mViewAllNotes = (Button) result.findViewById(R.id.view_all);
            mViewAllNotes.setText(getResources().getString(R.string.view_all_notes));
            mViewAllNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("viewAllNotesButton")
                            .track();
                    mContext.startActivity(NoteCardListFragmentActivity.createIntent(mContext));
                }
            });
        }
    }

    private void initSpeakersCard(View result) {
        CollapsableLinksCardView speakersCardView = (CollapsableLinksCardView) result.findViewById(R.id.session_about_speakers_card);
        speakersCardView.setTitle(getString(R.string.speakers));
        speakersCardView.setColorLinkText(false);
        speakersCardView.setBoldLinkText(true);
        // Each speaker becomes a person entry that opens that speaker's item details. With no
        // speakers, the card is hidden.
        if (!mAgendaDTO.getSpeakers().isEmpty()) {
            for (AgendaDTO.ItemLink speakerItemLink : mAgendaDTO.getSpeakers()) {
                Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(speakerItemLink.getId(), getActivity());
                speakersCardView.addPersonView(speakerItemLink.getName(), intent, speakerItemLink.getImageUrl());
            }
        } else {
            speakersCardView.setVisibility(View.GONE);
        }
    }

    private void initItemFilesCard(View result) {
        CollapsableLinksCardView linksCardView = (CollapsableLinksCardView) result.findViewById(R.id.session_about_links_card);
        if (!mAgendaDTO.getItemFiles().isEmpty()) {
            for (ItemFile itemFile : mAgendaDTO.getItemFiles()) {
                // Each file becomes an ACTION_VIEW intent on its URL, carrying the file ID and its
                // item ID as extras. With no files, the card is hidden.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(itemFile.getUrl()));
                i.putExtra("item_file_id", itemFile.getId());
                i.putExtra("item_file_item_id", itemFile.getItemId());
                linksCardView.addConnectionItem(itemFile.getName(), i, null);
            }
        } else {
            linksCardView.setVisibility(View.GONE);
        }
    }

    private void initDetailsCard() {
        if (mAgendaDTO != null && mAgendaDTO.getItem() != null) {
            // The start and end dates are formatted as a period in the event time zone, which may
            // be null.
            String sessionTime = DateUtils.getPeriod(mAgendaDTO.getItem().getStartDate(), mAgendaDTO.getItem().getEndDate(), mTimeZone);
            String sessionLocation = mAgendaDTO.getItem().getLocation();
            WebViewClient itemDetailsWebViewClient = new ItemDetailsWebViewClient(getActivity());

            mCollapsableAboutWebCardView.setWaitlistStateForItem(mAgendaDTO.getItem());
            mCollapsableAboutWebCardView.setTitle(mAgendaDTO.getItem().getName());

            // For example, with location "Hall B" the subtitle is the period, a line break, then
            // "Hall B". A blank location leaves just the period.
            String subtitle = sessionTime;
            if (StringUtils.isNotBlank(sessionLocation)) {
                subtitle += "\n" + sessionLocation;
            }

            mCollapsableAboutWebCardView.setSubTitle(subtitle);
            mCollapsableAboutWebCardView.setVisibility(View.VISIBLE);
            mCollapsableAboutWebCardView.setWebViewData(mAgendaDTO.getItem().getDescription());
            mCollapsableAboutWebCardView.setWebviewClient(itemDetailsWebViewClient);
        }
    }

    private void initContextualButton() {
        // The guard matters because this also runs from the cache callback and after a button
        // click, which can happen once the fragment is detached.
        if (isAdded()) {
            // The callback reruns this method after each click, so every click builds a new
            // manager and sets the button up again.
            mContextualButtonManager = new ContextualButtonManager(mContextualButton, getActivity(), new ContextualButtonManager.ContextualButtonClickCallback() {
                @Override
                public void showContextualButtonLoading() {
                    showLoadingContextualButton();
                }

                @Override
                public void afterContextualButtonClicked() {
                    initContextualButton();
                }
            });
            mContextualButtonManager.setViewTracking("item");
            updateContextualButton();
        }
    }

    private void updateContextualButton() {
        // Clears any spinner started by showLoadingContextualButton before the button is set up
        // for the current DTO.
        mContextualButton.hideProgress();
        mContextualButtonManager.setupContextualButton(mAgendaDTO);
    }

    private void showLoadingContextualButton() {
        mContextualButton.showProgress();
    }

    /**
     * The ItemId metadata is null when the DTO has no item.
     */
    private void trackNoteCardImpression(SessionNote sessionNote) {
        String sessionId = null;
        if (mAgendaDTO.getItem() != null) {
            sessionId = mAgendaDTO.getItem().getId();
        }
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("sessionNoteOptions")
                .addMetadata("ItemId", sessionId);
        if (sessionNote != null && mNoteCard.getVisibility() == View.VISIBLE) {
            metricBuilder.addMetadata("Exists", true).track();
        } else {
            metricBuilder.addMetadata("Exists", false).track();
        }
    }

    /**
     * Each add-note tap records two events: the button action, and a view of the edit screen with
     * Exists false. That button is only shown when the loader found no note.
     */
    private void trackEditNoteMetrics(String sessionId) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("addSessionNoteButton")
                .addMetadata("ItemId", sessionId)
                .track();
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("editSessionNote")
                .addMetadata("ItemId", sessionId)
                .addMetadata("Exists", false)
                .track();
    }
}
