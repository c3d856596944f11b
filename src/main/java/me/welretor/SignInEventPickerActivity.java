/*
 * Lets a signed-in user choose an event, then switches the app over to it and finishes with
 * RESULT_OK. onResume fetches the event list and splits it into upcoming and past sections in
 * EventListAdapter. A tap, or the single-event auto-pick, runs a chain of callbacks: selectEvent
 * cleans the old event's data, linkUser links the user and resets app state, getUserSettings
 * stores settings, and downloadConfig starts the config download. This class is the download
 * listener, so onConfigDownloadSuccess then fetches the data dump and the user dump in turn.
 * Login-flow flags read in onResume are written back to LoginFlowMetricsTracker at several steps
 * of this chain.
 */
package me.welretor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.model.v2.services.UsersInAppFetcher;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.gcm.GcmUtils;
import me.welretor.ibeacon.BeaconService;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.User;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.dialog.LogoutAlertDialog;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.ConfigAndAssetsDownloader;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.util.OldEventPlumber;
import me.welretor.util.SupportAppHelper;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Implements the config download listener so that a finished config download moves the chain on to
 * the data dumps.
 */
public class SignInEventPickerActivity extends ActionBarActivity implements ConfigAndAssetsDownloader.ConfigAndAssetsDownloadListener {
    public static final String PROPERTY_REG_ID                      = "registration_id";
    public static final String EXTRA_MESSAGE                        = "message";
    /**
     * Intent extra; when true, the Up button is hidden and goBack plays the slide transition.
     */
    public static final String FROM_MAIN_ACTIVITY_KEY               = "frommainactivity";

    /**
     * Event config loaded in onCreate; the adapter compares each row's id with it to show the
     * current-event marker.
     */
    private Admin mCurrentlySelectedEvent;

    /**
     * Indeterminate dialog shown while old event data is cleaned; it is null whenever no such
     * dialog is showing.
     */
    private ProgressDialog mCleanOldDataProgressDialog;

    private boolean mFromMainActivity = false;
    /**
     * Number of events in both sections, not counting header or spacer rows; sent as "Count" in
     * the selection metric.
     */
    private int mTotalRows;
    /**
     * Copied from LoginFlowMetricsTracker in onResume and written back before later steps save the
     * tracker, so those saves keep the flags seen on resume.
     */
    private boolean mInitialLogin               = false;
    private boolean mIsPasswordActivityCalled   = false;

    private MetricSessionHandler mMetricSessionHandler;


    @InjectView(R.id.signin_event_list)
    ListView mEventsList;
    @InjectView(R.id.signin_add_event_layout)
    LinearLayout mAddEventLayout;
    @InjectView(R.id.signin_add_event_button)
    ColoredButton mAddEventButton;
    @InjectView(R.id.signin_signed_in_as)
    TextView mSignedInAsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mMetricSessionHandler = MetricSessionHandler.getInstance(this);
        setContentView(R.layout.signin_event_picker);
        ButterKnife.inject(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getIntent().getExtras() != null) {
            mFromMainActivity = getIntent().getExtras().getBoolean(FROM_MAIN_ACTIVITY_KEY, false);
        }
        // Beacon monitoring stays stopped while an event is chosen; it is started again only after
        // both data dumps succeed.
        stopService(new Intent(this, BeaconService.class));

        getSupportActionBar().setTitle(R.string.choose_event);
        // Up navigation is offered only when this screen was not opened from the main activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!mFromMainActivity);
        getSupportActionBar().setHomeButtonEnabled(!mFromMainActivity);

        final String username = StateManager.getUsername(this);

        this.mAddEventButton.setData(getString(R.string.add_event), getResources().getColor(R.color.material_color_primary), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackAddEventButton("addevent");
                launchAddEventScreen();
            }
        });

        if (StateManager.isGuestMode(this)) {
            this.mSignedInAsTextView.setText(getString(R.string.signed_in_as_a_guest));
        } else {
            this.mSignedInAsTextView.setText(getString(R.string.signed_in_as, username));
        }

        this.mCurrentlySelectedEvent = EventConfigManager.getInstance(this).getEventConfig();

        //On event change, cancel alarms for agenda items. WE will re-create these once new event is downloaded.
        Intent service = AgendaAlarmService.createIntent(getApplicationContext(), "CANCEL");
        getApplicationContext().startService(service);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Logout is offered only once the user context cache is initialized.
        if(UserContextCacheImpl.getInstance().isInitialized()){
            inflater.inflate(R.menu.logout_menu, menu);
        }
        // The add menu appears only when the add-event flow URL resource is non-blank.
        if (hasAddEventOption()) {
            inflater.inflate(R.menu.add_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up, like Back, cancels the picker through goBack.
        if(item.getItemId() == android.R.id.home){
            goBack();
        } else if (item.getItemId() == R.id.menu_logout ) {
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("logoutButton")
                    .addMetadata("View","eventPicker")
                    .track();
            new LogoutAlertDialog(this).show();
        } else if (item.getItemId() == R.id.menu_add) {
            trackAddEventButton("plus");
            launchAddEventScreen();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override public void onBackPressed() {
        // goBack sets RESULT_CANCELED and finishes before the default back handling runs.
        goBack();
        super.onBackPressed();
    }

    @Override
    public void onConfigDownloadSuccess() {
        // Config is in place, so the next step of the selection chain begins.
        fetchDataDump();
    }

    /**
     * A config error stops the chain here: no dump is fetched and the activity stays open.
     */
    @Override
    public void onConfigDownloadError() {

    }



    @Override protected void onResume() {
        super.onResume();

        // The list is fetched again on every resume, so events added in the add-event screen show
        // up when the user returns.
        LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());

        mInitialLogin = tracker.getInitialLogin();
        mIsPasswordActivityCalled = tracker.getEnterPasswordActivityCalled();

        // getEvents only starts the request; the flags are saved right away with the values just
        // read.
        getEvents();
        tracker.setInitialLogin(mInitialLogin);
        tracker.setEnterPasswordActivityCalled(mIsPasswordActivityCalled);
        tracker.save(getApplicationContext(), tracker);

        // Reads the tracker again to report which login path led here.
        trackEventPickerMetric();
        this.mMetricSessionHandler.onAppReturnedToForeground();
    }

    @Override protected void onStop() {
        super.onStop();

        // The cleaning dialog is dropped so it is not left attached to a stopped activity.
        dismissDialog();
        // The metric session is told about background only when the whole app has left the
        // foreground, not just this screen.
        if(Utils.isApplicationBroughtToBackground()) {
            this.mMetricSessionHandler.onAppInBackGround();
        }
    }

    private void goBack(){
        setResult(RESULT_CANCELED);
        finish();

        if(this.mFromMainActivity) {
            // Called after finish so that the slide animation replaces the default closing
            // transition.
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    private void getEvents(){
        ServerApi.listApplicationsV2(new NetworkRequestProgressDialogCallback<List<Admin>>(this, R.string.fetching_events_) {
            @Override
            public void onResult(ApiResponse<List<Admin>> response) {
                List<Admin> events = response.getValue();
                if (null != events) {
                    // Sorting happens before the split, and the split keeps order, so each section
                    // is in start-date order.
                    Admin.sortEventsByStartDate(events);

                    List<Admin> upcoming = new ArrayList<Admin>();
                    List<Admin> past = new ArrayList<Admin>();

                    for (Admin someEvent : events) {
                        // An event counts as past only from one day after its end date; events without an end date are upcoming.
                        Date date = someEvent.getEndDate();
                        // Because one day is added, an event ending at 18:00 moves to past only
                        // after 18:00 the next day.
                        if (date != null) {
                            // Adding one day to end date.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            cal.add(Calendar.DATE, 1);
                            date = cal.getTime();
                        }

                        if (date != null && DateUtils.isInPast(date)) {
                            past.add(someEvent);
                        } else {
                            upcoming.add(someEvent);
                        }
                    }

                    EventListAdapter adapter = new EventListAdapter(SignInEventPickerActivity.this, upcoming, past);

                    mTotalRows = upcoming.size() + past.size();

                    // Default state: the list is shown and the add-event wizard is hidden; the
                    // branch below may swap them.
                    SignInEventPickerActivity.this.mEventsList.setAdapter(adapter);
                    SignInEventPickerActivity.this.mEventsList.setVisibility(View.VISIBLE);
                    SignInEventPickerActivity.this.mAddEventLayout.setVisibility(View.GONE);
                    //If no event is found through Application/list endpoint, list the wizard where end user can add a new event.
                    if (events.isEmpty() && hasAddEventOption()) {
                        SignInEventPickerActivity.this.mEventsList.setVisibility(View.GONE);
                        SignInEventPickerActivity.this.mAddEventLayout.setVisibility(View.VISIBLE);
                    } else if (events.size() == 1 && !SignInEventPickerActivity.this.mFromMainActivity) { // Otherwise, only select event if it is the only one
                        selectEvent(events.get(0));
                    }

                    // Reports the view as "empty" only when the server returned no events.
                    trackView(events.isEmpty());
                }
            }

            // On failure the list keeps whatever adapter it had before.
            @Override
            public void onError(ResponseException error) {

            }
        });
    }

    // Cleans the data of the previous event, then links the user to the selected event.
    private void selectEvent(final Admin event) {

        // Indeterminate progress dialog that stays up until cleaning completes or dismissDialog
        // runs.
        this.mCleanOldDataProgressDialog = ProgressDialog.show(this, "", getString(R.string.login_cleaning_old_data), true);
        OldEventPlumber cleaner = new OldEventPlumber(this, new OldEventPlumber.EventCleanerListener() {
            @Override
            public void onCleaningComplete() {
                // Skips linking if the user has already left the picker while cleaning ran.
                if (!SignInEventPickerActivity.this.isFinishing()) {
                    // runOnUiThread puts the dialog work and the network call on the main thread,
                    // whichever thread the cleaner calls back on.
                    SignInEventPickerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
                            tracker.setInitialLogin(mInitialLogin);
                            tracker.setEnterPasswordActivityCalled(mIsPasswordActivityCalled);
                            tracker.save(getApplicationContext(), tracker);
                            dismissDialog();
                            // The listener fires from downloadConfig once the config download has
                            // been started; it sends the agenda alarm service "CANCEL" again.
                            linkUser(event, new ApiCallerListener() {
                                @Override
                                public void onSuccess() {
                                    Intent service = AgendaAlarmService.createIntent(SignInEventPickerActivity.this, "CANCEL");
                                    startService(service);
                                }
                            });
                        }
                    });
                }
            }
        });
        cleaner.clean();


    }

    /**
     * cancel() can throw if the dialog's window is already gone; the exception is logged and the
     * field may then stay non-null.
     */
    private void dismissDialog() {
        try {
            if (this.mCleanOldDataProgressDialog != null && this.mCleanOldDataProgressDialog.isShowing()) {
                this.mCleanOldDataProgressDialog.cancel();
                this.mCleanOldDataProgressDialog = null;
            }
        } catch (Exception e) {
            DDLog.e(SignInEventPickerActivity.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Links the user to the event on the server, then resets local state to the new event and
     * continues with user settings.
     */
    private void linkUser(final Admin event, final ApiCallerListener listener) {
        ServerApi.linkUser(event.getId(), new NetworkRequestProgressDialogCallback<List<User>>(this, R.string.selecting_event_) {
            @Override
            public void onResult(ApiResponse<List<User>> response) {
                // The metric session for the old event is closed before state is reset and a new
                // one is started afterwards.
                mMetricSessionHandler.endSession(false);

                List<User> users = response.getValue();
                // Only the first user in the response is used; its password token is stored and
                // given to the application.
                User user = users.get(0);
                String token = user.getPasswordToken();

                //Cancel all state
                StateManager.clearSharedPref(SignInEventPickerActivity.this, true);

                StateManager.setCurrentEvent(SignInEventPickerActivity.this, event);

                registerForPushNotification();

                StateManager.keepPasswordToken(SignInEventPickerActivity.this, token);

                WelreTorApplication.getInstance().setLoggedIn(SignInEventPickerActivity.this, user, user.getPasswordToken());

                WelreTorApplication tempApp = (WelreTorApplication)getApplication();
                // The event-changed flag is true only while initialize() runs, and is reset right
                // after.
                tempApp.setEventChanged(true);
                tempApp.initialize();
                tempApp.setEventChanged(false);

                // Continues the chain; the listener is passed on to downloadConfig.
                getUserSettings(listener);

                // Once we have the password token, sync remaining leads
                WelreTorApplication.getInstance().syncLeads();
                mMetricSessionHandler.startSession();

                new SupportAppHelper(getApplicationContext());

            }

            @Override
            public void onError(ResponseException error) {
                // A failed link shows a toast and ends the chain; the picker stays open for
                // another try.
                Toast.makeText(SignInEventPickerActivity.this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
            }
        });
    }



    private void getUserSettings(final ApiCallerListener listener) {
        ServerApi.getCurrentUserSettings(new NetworkRequestProgressDialogCallback<CurrentUserSettings>(SignInEventPickerActivity.this, R.string.selecting_event_) {
            @Override
            public void onResult(ApiResponse<CurrentUserSettings> response) {
                CurrentUserSettings settings = response.getValue();
                // Settings are stored before the config step starts.
                StateManager.keepUserSettings(SignInEventPickerActivity.this, settings);
                downloadConfig(listener);
            }

            @Override
            public void onError(ResponseException error) {
                Toast.makeText(SignInEventPickerActivity.this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The listener is called right after the download starts, not when it finishes. If
     * shouldDownloadConfig returns false, no download starts and onConfigDownloadSuccess is never
     * reached.
     */
    private void downloadConfig(final ApiCallerListener listener) {
        if (ConfigAndAssetsDownloader.shouldDownloadConfig(SignInEventPickerActivity.this)) {
            ConfigAndAssetsDownloader.downloadConfig(SignInEventPickerActivity.this, SignInEventPickerActivity.this);
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private void fetchDataDump() {
        // Nothing is fetched if the activity is already finishing, since the dialog needs a live
        // window.
        if (!SignInEventPickerActivity.this.isFinishing()) {
            final ProgressDialog dialog = new ProgressDialog(SignInEventPickerActivity.this);
            dialog.setMessage(getString(R.string.downloading_data_));
            // The dialog cannot be cancelled, which keeps the user on this screen until both dumps
            // end.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            DataDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
                @Override
                public void onSuccess(final Bundle resultData) {
                    // The user dump is requested only after the data dump succeeds; the two run in
                    // sequence.
                    UserDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
                        @Override
                        public void onSuccess(final Bundle resultData) {
                            LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
                            tracker.setInitialLogin(mInitialLogin);
                            tracker.setEnterPasswordActivityCalled(mIsPasswordActivityCalled);
                            tracker.save(getApplicationContext(), tracker);

                            trackEventSelectionMetric();

                            try {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
                            }

                            // RESULT_OK is set only here, once both dumps are in, so the caller
                            // sees success only for a full switch.
                            setResult(RESULT_OK);

                            // Start service for iBeacon monitoring.
                            Intent intentCheckin = new Intent(getApplicationContext(), BeaconService.class);
                            startService(intentCheckin);

                            // Start to collect users in current app
                            UsersInAppFetcher.fetchDump();

                            // We need to set all the alarms related to agenda items for the current user for the selected event.
                            Intent service = AgendaAlarmService.createIntent(getApplicationContext(), "CREATE");
                            // Agenda alarms cancelled in onCreate and after linking are rebuilt
                            // here for the new event.
                            getApplicationContext().startService(service);

                            finish();
                        }

                        @Override
                        public void onRunning() {}

                        @Override
                        public void onError(final Bundle resultData) {
                            // On a user-dump error the dialog is closed and the activity stays
                            // open without setting a result.
                            dialog.dismiss();

                            Toast.makeText(SignInEventPickerActivity.this, R.string.error_downloading_user_data,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onRunning() {}

                @Override
                public void onError(final Bundle resultData) {
                    // A data-dump error ends the chain before the user dump is requested.
                    dialog.dismiss();

                    Toast.makeText(SignInEventPickerActivity.this, R.string.error_downloading_data, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }



    /**
     * Registers for GCM push only when Play Services are available and no registration id is
     * stored yet, so an existing id is not requested again.
     */
    private void registerForPushNotification() {
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (GcmUtils.checkPlayServices(this)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String regid = StateManager.getPushRegistrationId(getApplicationContext());
            if (StringUtils.isEmpty(regid)) {
                GcmUtils.registerInBackground(gcm);
            }
        }
    }

    /**
     * Single callback that carries the selection chain from linkUser through to downloadConfig.
     */
    private interface ApiCallerListener {
        void onSuccess();
    }

    /**
     * Backs the list with one mixed list: String items are header or spacer rows, and Admin items
     * are events. The super adapter gets no items, so getCount, getItemViewType and getView all
     * read mObjects instead.
     */
    private class EventListAdapter extends ArrayAdapter<Admin> {
        private final static int VIEW_TYPE_HEADER = 0;
        private final static int VIEW_TYPE_EVENT = 1;
        private List<Object> mObjects;
        private Context mContext;


        public EventListAdapter(Context context, List<Admin> upcoming, List<Admin> past) {
            super(context, 0);

            this.mContext = context;

            // Build list
            mObjects = new ArrayList<Object>();
            createEventList(upcoming, past);
        }

        @Override
        public int getCount() {
            return mObjects.size();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView recycle header views only into header rows and event
            // views only into event rows, which the casts in getHeaderView and getEventView rely
            // on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = mObjects.get(position);
            if (obj instanceof String) {
                return VIEW_TYPE_HEADER;
            } else {
                return VIEW_TYPE_EVENT;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            if (viewType == VIEW_TYPE_HEADER) {
                return getHeaderView(position, convertView);
            } else {
                return getEventView(position, convertView);
            }
        }

        /**
         * Builds rows in this order: upcoming header, upcoming events, an empty spacer, past
         * header, past events. For example, two upcoming and one past give six rows, with events
         * at 1, 2 and 5. The spacer is added only when there are upcoming events.
         */
        private void createEventList(List<Admin> upcoming, List<Admin> past) {
            String pastHeader = "";
            String upcomingHeader = "";

            if (upcoming != null && !upcoming.isEmpty()) {
                upcomingHeader = getContext().getString(R.string.upcoming_events);
                mObjects.add(upcomingHeader);
                mObjects.addAll(upcoming);

                // Add space
                mObjects.add("");
            }

            // Add past events section
            if (past != null && !past.isEmpty()) {
                pastHeader = getContext().getString(R.string.past_events);

                mObjects.add(pastHeader);
                mObjects.addAll(past);
            }
        }

        private View getHeaderView(int position, View convertView) {
            View view = convertView;
            if (view == null) {
                // The header layout's root must be a TextView, because it is cast directly below;
                // the empty spacer uses the same layout.
                view = LayoutInflater.from(mContext).inflate(R.layout.signin_event_list_header, null);
            }

            String text = (String) mObjects.get(position);
            ((TextView) view).setText(text);

            // Consuming every touch keeps header and spacer rows from being clicked or
            // highlighted.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            return view;
        }

        private View getEventView(final int position, View convertView) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.signin_event_listitem, null);
            }

            // In the six-row example, rows 1 and 5 follow a header and get the top border, while
            // row 2 gets the middle/bottom one. Since a recycled view keeps its old background,
            // one is set on every bind.
            if (position == 0 || getItemViewType(position - 1) == VIEW_TYPE_HEADER) {
                // First row of a section
                view.setBackgroundResource(R.drawable.v3_button_with_border_top);
            } else {
                view.setBackgroundResource(R.drawable.v3_button_with_border_middle_bottom);
            }

            final Admin event = (Admin) mObjects.get(position);

            View selector = view.findViewById(R.id.signin_current_event_indicator_view);
            // INVISIBLE rather than GONE keeps the marker's space, so event names stay aligned
            // across rows.
            if (event.getId().equals(mCurrentlySelectedEvent.getId())) {
                selector.setVisibility(View.VISIBLE);
                selector.setBackgroundColor(UIUtils.getPrimaryColor(mContext));
            } else {
                selector.setVisibility(View.INVISIBLE);
            }

            TextView name = (TextView) view.findViewById(R.id.signin_event_name);
            name.setText(event.getName());

            TextView time = (TextView) view.findViewById(R.id.signin_event_time);
            // The period is shown only when both dates exist; otherwise the field is cleared so a
            // recycled row keeps no stale text.
            if (event.getStartDate() != null && event.getEndDate() != null) {
                String period = DateUtils.getEventPeriod(event.getStartDate(), event.getEndDate());
                time.setText(period);
            } else {
                time.setText("");
            }

            TextView location = (TextView) view.findViewById(R.id.signin_event_location);
            location.setText(event.getDescription());

            final ImageView icon = (ImageView) view.findViewById(R.id.signin_event_image);
            // Picasso scales the icon to fit the view and shows the app icon if loading fails.
            Picasso.with(getApplicationContext()).load(event.getIcon()).error(R.drawable.icon).fit().centerInside().into(icon);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MetricBuilder metricBuilder = MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("eventSelectButton")
                            .addMetadata("View", "eventPicker")
                            .addMetadata("Index",position)
                            .addMetadata("Count", mTotalRows);
                    String eventtime= "upcoming";
                    // This uses the raw end date without the extra day used for sectioning, so an
                    // event in the upcoming section can be reported as "past" during the day after
                    // it ends.
                    if (event.getEndDate() != null && DateUtils.isInPast(event.getEndDate())) {
                        eventtime = "past";
                    }

                    metricBuilder.addMetadata("Type",eventtime)
                            .track();
                    selectEvent(event);
                }
            });

            return view;
        }
    }

    private Map<String, Object> makeActionMetadataMap() {
        Map<String, Object> metadataMap = new HashMap<String, Object>();
        metadataMap.put("View", "eventPicker");
        return metadataMap;
    }

    private boolean hasAddEventOption() {
        // The add-event flow is enabled by a non-blank string resource with the flow URL.
        return StringUtils.isNoneBlank(getString(R.string.add_event_flow_url));
    }

    private void launchAddEventScreen() {
        Intent intent = WebOAuthActivity.createIntent(this, WebOAuthActivity.FLOW_ADD_EVENT);
        startActivity(intent);
    }

    private void trackView(boolean isEmpty) {
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("eventPicker")
                .addMetadata("Type", isEmpty ? "empty" : null)
                .track();
    }

    private void trackAddEventButton(String type) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("addEventButton")
                .addMetadata("Type", type)
                .track();
    }

    private void trackEventPickerMetric() {
        String eventRegType = null;
        Context context = getApplicationContext();
        LoginFlowMetricsTracker loginMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(context);
        boolean isEnterPasswordActivityCalled = loginMetricsTracker.getEnterPasswordActivityCalled();
        boolean isInitialLogin = loginMetricsTracker.getInitialLogin();
        boolean isEnterEmailActivityCalled = loginMetricsTracker.getEnterEmailActivityCalled();
        boolean ssoLoginSuccess = loginMetricsTracker.getSSOLoginSuccess();
        // The registration type is set only for an initial login: "closed" if the password screen
        // was used, otherwise "open". For later logins it stays null and the else branch runs.
        if (isInitialLogin) {
            if (isEnterPasswordActivityCalled) eventRegType = "closed";
            else eventRegType = "open";
        }
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("checkpoint");

        if ("open".equals(eventRegType)) {
            // Open registration reports whether the email entry screen or the account picker was
            // used, and adds the user's email address.
            metricBuilder.setIdentifier(isEnterEmailActivityCalled ? "enterEmailLoginSuccess" : "accountPickerLoginSuccess")
                    .addMetadata("InitialLogin", isInitialLogin)
                    .addMetadata("EventRegType", eventRegType)
                    .addMetadata("EmailAddress", StateManager.getUserName(this));
        } else if ("closed".equals(eventRegType)) {
            // The closed and null branches build the same metric: the web login identifier when
            // SSO succeeded, otherwise the password one.
            metricBuilder.setIdentifier(ssoLoginSuccess ? "webLoginSuccess" : "enterPasswordLoginSuccess")
                    .addMetadata("InitialLogin", isInitialLogin);
        } else {
            metricBuilder.setIdentifier(ssoLoginSuccess ? "webLoginSuccess" : "enterPasswordLoginSuccess")
                    .addMetadata("InitialLogin", isInitialLogin);
        }
        metricBuilder.track();
    }

    /**
     * Checkpoint sent only after both dumps succeed, marking that event selection finished the
     * login.
     */
    private void trackEventSelectionMetric() {
        LoginFlowMetricsTracker loginMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
        boolean isInitialLogin = loginMetricsTracker.getInitialLogin();
        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("eventPickerLoginSuccess")
                .addMetadata("InitialLogin", isInitialLogin)
                .track();
    }
}
