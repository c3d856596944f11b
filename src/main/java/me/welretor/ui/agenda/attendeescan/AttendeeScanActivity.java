/*
 * Runs a portrait camera screen that scans attendee badges for one session, turns each scan into
 * an identifier and queues an AttendeeScanJob for it. initSetup takes the session id and title
 * from the launching intent, and onCreate then asks the server for the session's attendance. On
 * each resume the toolbar is styled, the scanner starts and an AttendeeScanLoader is restarted;
 * the size of its list becomes the scanned count, which is shown in the footer and controls the
 * View All menu item. After a scan, a 1-second Handler delay restarts the camera, and onPause
 * clears those pending restarts before stopping it.
 */
package me.welretor.ui.agenda.attendeescan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.job.ApiJobManager;
import me.welretor.job.AttendeeScanJob;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.RandomStringUtils;
import org.apache.commons.lang3.repacked.StringUtils;

public class AttendeeScanActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler,
  LoaderManager.LoaderCallbacks<List<AttendeeScanViewModel>> {
  /**
   * restartLoader in onResume replaces any loader under this id with a fresh one.
   */
  private static final int ATTENDEE_SCAN_COUNT_LOADER_ID = 1;
  private String mSessionName;
  private String mSessionId;
  private String mEventId;
  private Context mContext;
  /**
   * Size of the last loaded list; it drives the footer text, the View All item's visibility, the
   * view metric and the count passed to the list screen.
   */
  private int mScanCount;
  /**
   * Holds the delayed camera restarts posted by handleResult; onPause removes all of them so none
   * fires after the camera is stopped.
   */
  private Handler mScanDelayHandler;
  @InjectView(R.id.scan_user_view) ZBarScannerView mScannerView;
  @InjectView(R.id.footer_scan_user) LinearLayout mScannedAttendeeFooter;
  @InjectView(R.id.scanned_user_count) TextView mScannedUsers;
  @InjectView(R.id.scanner_overlay_view) View mScannerOverlayView;
  @Inject ApiJobManager mApiJobManager;

  @Override
  public Loader<List<AttendeeScanViewModel>> onCreateLoader(int id, final Bundle args) {
    // Built with the session id read in initSetup, so it depends on onCreate having run first.
    return new AttendeeScanLoader(mContext, mSessionId);
  }

  @Override
  public void onLoadFinished(Loader<List<AttendeeScanViewModel>> loader, List<AttendeeScanViewModel> data) {
    // A null list (the loader's result for a blank event or session id) and an empty list both
    // show 0.
    if (data != null && data.size() > 0) {
      mScanCount = data.size();
      mScannedUsers.setText(mScanCount + " " + getString(R.string.scanned));
    } else {
      mScanCount = 0;
      mScannedUsers.setText("0 " + getString(R.string.scanned));
    }
    // Rebuilds the menu so onCreateOptionsMenu hides View All when the count is 0 and shows it
    // once scans exist.
    invalidateOptionsMenu();
  }

  @Override
  public void onLoaderReset(Loader<List<AttendeeScanViewModel>> loader) {
    mScannedUsers.setText("");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    super.onCreate(savedInstanceState);
    mScanDelayHandler = new Handler();
    initSetup();
    // Uses mSessionId, so it must come after initSetup has read the intent extras.
    triggerDataSync();
  }

  @Override
  protected void onResume() {
    super.onResume();
    setupCustomToolbar();
    mScannerView.setResultHandler(this);
    // Restarted rather than initialized, so every return to this screen reloads the count from the
    // database.
    getSupportLoaderManager().restartLoader(ATTENDEE_SCAN_COUNT_LOADER_ID, null, this);
    mScannerView.startCamera();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Reports mScanCount as last set by onLoadFinished.
    trackAttendeeScanView(mSessionId, mScanCount);
    mScanDelayHandler.removeCallbacksAndMessages(null);
    mScannerView.stopCamera();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.menu_view_all_scan, menu);
    if (mScanCount == 0) {
      menu.findItem(R.id.view_all_scan).setVisible(false);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    if (item.getItemId() == R.id.view_all_scan) {
      trackViewAllMetric();
      // The scan count is passed as a String.
      Intent viewAllIntent = ScannedUserListActivity.createIntent(mContext, mSessionId, String.valueOf(mScanCount));
      mContext.startActivity(viewAllIntent);
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void handleResult(final Result result) {
    final String scannedData = result.getContents();
    // Blank contents are only logged, and the camera restarts after the same delay as a scan.
    if (StringUtils.isBlank(scannedData)) {
      DDLog.e("Scanned content is either empty or in idle mode scanning random numbers");
      mScanDelayHandler.postDelayed(() -> mScannerView.startCamera(), 1000);
    } else {
      String identifier;
      if (scannedData.startsWith("dd://")) {
        identifier = StringUtils.substringAfter(scannedData, "dd://");
      } else {
        // This is to parse the expression depending on the values of cloud config and parse the id from scanned data
        identifier = parseIdFromScannedData(scannedData);
      }
      // The raw scanned text is tracked for every non-blank scan, whether or not an id is found.
      trackAttendeeScanMetric(mSessionId, scannedData);
      try {
        if (StringUtils.isNotBlank(identifier)) {
          // syncId is a random 10-character alphanumeric key and createdAt is the scan time in
          // milliseconds; both go to the job with the raw data.
          String syncId = RandomStringUtils.randomAlphanumeric(10);
          long createdAt = System.currentTimeMillis();
          mApiJobManager.addJobInBackground(new AttendeeScanJob(mSessionId, identifier, scannedData, mEventId, syncId, createdAt));
          // Posting to the overlay view runs the flash on the UI thread after the current message.
          mScannerOverlayView.post(new Runnable() {
            public void run() {
              triggerFlashAnimation();
            }
          });
          Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
          vibrator.vibrate(150);
          mScanDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // If any session field or view is missing when the delay fires, initSetup re-reads
              // the intent and re-inflates the layout before the camera restarts.
              if (StringUtils.isBlank(mSessionId) || StringUtils.isBlank(mSessionName)
                  || mScannerView == null || mScannerOverlayView == null) {
                initSetup();
              }
              mScannerView.startCamera();
            }
          }, 1000);
        } else {
          // An invalid scan shows a toast, and the camera restarts after the same delay.
          Toast.makeText(mContext, mContext.getString(R.string.scan_invalid), Toast.LENGTH_SHORT).show();
          mScanDelayHandler.postDelayed(() -> mScannerView.startCamera(), 1000);
        }
      } catch (Exception e) {
        // Any exception while queuing or giving feedback ends the screen instead of restarting the
        // camera.
        Toast.makeText(this, "Scanned Failed! Data not recognized", Toast.LENGTH_SHORT).show();
        DDLog.e("Offline", e.getMessage(), e);
        finish();
      }
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  /**
   * Requests the attendance data of this session from the server.
   */
  private void triggerDataSync() {
    ServerApi.getSessionAttendance(mSessionId);
  }

  private void setupCustomToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.scan_toolbar);
    toolbar.setTitleTextColor(Color.WHITE);
    setSupportActionBar(toolbar);
    // Setup custom brand color and white title to this toolbar
    int brandColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(this), R.color.action_bar_background,
      this);
    ColorDrawable colorDrawable = new ColorDrawable(brandColor);
    getSupportActionBar().setBackgroundDrawable(colorDrawable);
    getSupportActionBar().setTitle(mSessionName);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void initSetup() {
    mContext = this;
    // The launcher must set the extras "sessionID" and "sessionTitle". Blank values show a toast
    // and call finish(), but execution continues past finish(), so the layout and injection below
    // still run.
    mSessionId = getIntent().getStringExtra("sessionID");
    mSessionName = getIntent().getStringExtra("sessionTitle");
    mEventId = EventConfigManager.getInstance(mContext).getEventConfig().getId();
    if (StringUtils.isBlank(mSessionId) || StringUtils.isBlank(mSessionName)) {
      Toast.makeText(this, "Session has invalid identifier", Toast.LENGTH_SHORT).show();
      finish();
    }
    setContentView(R.layout.session_scan_user);
    // ButterKnife binds the @InjectView fields from the layout just set, so it must follow
    // setContentView.
    ButterKnife.inject(this);
    WelreTorApplication.getInstance().inject(this);
  }

  private void trackAttendeeScanMetric(String itemId, String scannedData) {
    MetricBuilder.create()
      .setMetricType("action")
      .setIdentifier("scanBadge")
      .addMetadata("ItemId", itemId)
      .addMetadata("ScannedData", scannedData)
      .track();
  }

  private void trackAttendeeScanView(String itemId, int itemCount) {
    MetricBuilder.create()
      .setMetricType("view")
      .setIdentifier("scanner")
      .addMetadata("ItemId", itemId)
      .addMetadata("ScanCount", itemCount)
      .track();
  }

  private void trackViewAllMetric() {
    MetricBuilder.create()
      .setMetricType("action")
      .setIdentifier("viewAllScanListButton")
      .addMetadata("ItemId", mSessionId)
      .track();
  }

  private void triggerFlashAnimation() {
    mScannerOverlayView.setVisibility(View.VISIBLE);
    // Fades the overlay from fully opaque to transparent over 450 ms. With no fill after, the view
    // does not stay at alpha 0, and the end listener hides it with GONE.
    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    fadeOut.setDuration(450L);
    fadeOut.setFillAfter(false);
    fadeOut.setFillEnabled(false);
    fadeOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        mScannerOverlayView.setVisibility(View.GONE);
        mScannerOverlayView.setAnimation(null);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    mScannerOverlayView.startAnimation(fadeOut);
  }

  /**
   * Returns the scanned text unchanged unless both cloud settings are non-empty, the pattern finds
   * a match and some entry in the group list is "id".
   */
  private String parseIdFromScannedData(String scannedData) {
    String expressionSetting = CloudConfigFileManager.getSetting(this, CloudConfigSetting.BADGE_SCAN_PARSE_EXPRESSION);
    String groupSetting = CloudConfigFileManager.getSetting(this, CloudConfigSetting.BADGE_SCAN_PARSE_GROUPS);
    if (!StringUtils.isEmpty(groupSetting) && !StringUtils.isEmpty(expressionSetting)) {
      Pattern p = Pattern.compile(expressionSetting, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      Matcher m = p.matcher(scannedData);
      if (m.find()) {
        // mapping each group (between 0 and the max number of groups) to whatever the settings is
        int count = m.groupCount();
        // Entries name capture groups by position and are compared without trimming. With
        // expression "(\w+)-(\d+)", groups "event,id" and data "ABC-42", "id" is at index 1 and
        // groupCount is 2, so group 2 gives "42".
        String[] split = groupSetting.split(",");
        for (int i = 0; i < split.length; i++) {
          if (count > i && "id".equalsIgnoreCase(split[i])) {
            // An optional group that did not take part in the match yields null, which
            // handleResult treats as an invalid scan.
            scannedData = m.group(i + 1);
            break;
          }
        }
      }
    }
    return scannedData;
  }
}
