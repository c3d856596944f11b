package me.welretor.ui.agenda.attendeescan;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.welretor.EventConfigManager;
import me.welretor.api.ServerApi;
import me.welretor.db.dao.AttendeeScanDAO;
import me.welretor.db.spec.AttendeeScan;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Loads the scans stored for one session in the current event and pairs each with local user
 * details. It asks the server for users that are not stored locally and reloads when the scan or
 * user tables change.
 */
public class AttendeeScanLoader extends AsyncTaskLoader<List<AttendeeScanViewModel>> {
  /**
   * Static and thread-safe so every loader instance shares it; a user id is requested at most once
   * while its request is outstanding.
   */
  private static Set<String> mUsersNetworkFetched = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private Context mContext;
  private String mSessionId;
  private String mEventId;
  private List<AttendeeScanViewModel> mAttendeeScanViewModelList;
  private ForceLoadContentObserver mObserver;

  public AttendeeScanLoader(Context context, String sessionId) {
    super(context);
    mContext = context;
    mEventId = EventConfigManager.getInstance(mContext).getEventConfig().getId();
    mSessionId = sessionId;
  }

  @Override
  public List<AttendeeScanViewModel> loadInBackground() {
    ContentResolver contentResolver = mContext.getContentResolver();
    Set<String> uniqueUserIds = new HashSet<>();
    Set<String> requiredToFetchUserIds = new HashSet<>();
    Map<String, User> userDetailMap;
    // Built apart from the delivered list, which stays as it was until this result is delivered.
    List<AttendeeScanViewModel> attendeeScanViewModelList = new ArrayList<>();

    // Without both ids nothing is loaded, and null is returned to the callers.
    if (!StringUtils.isBlank(mEventId) && !StringUtils.isBlank(mSessionId)) {
      AttendeeScanDAO attendeeScanDAO = new AttendeeScanDAO();
      List<AttendeeScan> attendeeScanList = attendeeScanDAO.getAllAttendeesBySession(mSessionId, mEventId);

      for (AttendeeScan attendeeScan : attendeeScanList) {
        if (StringUtils.isNotBlank(attendeeScan.getScannedUserId())) {
          uniqueUserIds.add(attendeeScan.getScannedUserId());
        }
      }
      // Get set of userIds which has to be fetched from network initially uniqueUserIds
      requiredToFetchUserIds.addAll(uniqueUserIds);
      userDetailMap = new HashMap<>();
      if (!uniqueUserIds.isEmpty()) {
        // if set has ids then get the user details of all the users present in set
        userDetailMap = getScannedUserDetails(uniqueUserIds, contentResolver);
      }
      for (String userId : uniqueUserIds) {
        // Users already present locally don't need to be fetched from network
        if (userDetailMap.containsKey(userId)) {
          requiredToFetchUserIds.remove(userId);
        }
      }
      // Only ids with no local row are requested; when they arrive, the user table observer
      // triggers a reload.
      fetchUsersFromNetwork(requiredToFetchUserIds);

      for (AttendeeScan attendeeScan : attendeeScanList) {
        AttendeeScanViewModel attendeeScanViewModel =
          new AttendeeScanViewModel(mContext, attendeeScan.getUpdatedAt(), attendeeScan.getSyncStatus());
        String scannedUserId = attendeeScan.getScannedUserId();
        if (StringUtils.isNotBlank(scannedUserId)) {
          attendeeScanViewModel.userId = scannedUserId;
        }
        // Blank or unknown ids give a null user, which setValues receives as-is.
        User user = userDetailMap.get(scannedUserId);
        int syncStatus = attendeeScan.getSyncStatus();
        attendeeScanViewModel.setValues(user, syncStatus);
        attendeeScanViewModelList.add(attendeeScanViewModel);
      }
    } else {
      return null;
    }
    return attendeeScanViewModelList;
  }

  @Override
  protected void onStopLoading() {
    super.onStopLoading();
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

  /**
   * Handles a request to start the Loader
   *
   */
  @Override
  protected void onStartLoading() {
    super.onStartLoading();
    if (mAttendeeScanViewModelList != null) {
      // If we currently have a result available, deliver it
      // immediately.
      deliverResult(mAttendeeScanViewModelList);
    }
    // Register all the content observers to be notified if
    // the data set backing this loader changes.
    // Registered once, until onReset unregisters it.
    if (mObserver == null) {
      mObserver = new ForceLoadContentObserver();
      // Watches descendants of both tables, so new scans and newly fetched users both force a
      // reload.
      getContext().getContentResolver().registerContentObserver(AttendeeScan.CONTENT_URI, true, mObserver);
      getContext().getContentResolver().registerContentObserver(UserTable.CONTENT_URI, true, mObserver);
    }
    // There is a change to the data set.
    if (takeContentChanged() || mAttendeeScanViewModelList == null) {
      // Force a new load
      forceLoad();
    }
  }

  @Override
  protected void onReset() {
    super.onReset();
    // Ensure the loader has been stopped.
    onStopLoading();
    // At this point we can release the resources associated with
    // the cached list.
    mAttendeeScanViewModelList = null;
    // unregister all data set observers.
    if (mObserver != null) {
      getContext().getContentResolver().unregisterContentObserver(mObserver);
      mObserver = null;
    }
  }

  /**
   * Called when there is new data to deliver to the client. The super class will take care of delivering it; the
   * implementation here just adds a little more logic.
   */
  @Override
  public void deliverResult(List<AttendeeScanViewModel> data) {
    // Keep the new data unless the Loader was reset while still holding data.
    if (!isReset() || mAttendeeScanViewModelList == null) {
      // Hold a reference to the delivered data.
      mAttendeeScanViewModelList = data;
      if (isStarted()) {
        // If the Loader is currently started, we can immediately deliver its results.
        super.deliverResult(mAttendeeScanViewModelList);
      }
    }
  }

  /**
   * Reads the user details from the database for the given user ids.
   */
  private Map<String, User> getScannedUserDetails(Set<String> userIdsTofetch, ContentResolver contentResolver) {
    String userId;
    String userImageUrl;
    String firstName;
    String lastName;
    Map<String, User> scannedAttendees = new HashMap<>();

    // Column indices 0 to 3 below follow the order of the PROJECTION array and must change with
    // it.
    Cursor cursor = contentResolver.query(UserTable.buildUserListApi(new ArrayList<>(userIdsTofetch)),
      AttendeeScanViewModel.AttendeeScanUserColumn.PROJECTION, null, null, null);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            User user = new User();
            userId = cursor.getString(0);
            userImageUrl = cursor.getString(1);
            firstName = cursor.getString(2);
            lastName = cursor.getString(3);
            user.setUserId(userId);
            user.setImageUrl(userImageUrl);
            user.setFirstName(firstName);
            user.setLastName(lastName);
            scannedAttendees.put(userId, user);
          } while (cursor.moveToNext());
        }
      } catch (Exception e) {
        DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
      } finally {
        cursor.close();
      }
    }
    return scannedAttendees;
  }

  private void fetchUsersFromNetwork(Set<String> toFetchUsers) {
    for (final String id : toFetchUsers) {
      // add is atomic and false when the id is already there, so two loads cannot both request it.
      if (mUsersNetworkFetched.add(id)) {
        ServerApi.getUserById(id, new ResultReceiver(null) {
          @Override
          protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A result code of 2 removes the id so a later load can request that user again.
            if (resultCode == 2) {
              mUsersNetworkFetched.remove(id);
            }
          }
        });
      }
    }
  }
}
