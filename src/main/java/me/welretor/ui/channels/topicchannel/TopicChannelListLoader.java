package me.welretor.ui.channels.topicchannel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.AsyncTaskLoader;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.welretor.api.ServerApi;
import me.welretor.db.tables.UserTable;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.util.ChannelUnreadMessageHandler;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class TopicChannelListLoader extends AsyncTaskLoader<List<TopicChannelViewModel>> {

    private List<TopicChannelViewModel> mTopicChannelViewModels;

    private Context mContext;

    private ChannelUnreadMessageHandler mUnreadMessageHandler;

    private ForceLoadContentObserver mObserver;

    private static Set<String> mUsersNetworkFetched = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public TopicChannelListLoader(Context context) {
        super(context);
        mContext = context;
        mUnreadMessageHandler = new ChannelUnreadMessageHandler(mContext);
    }

    @Override
    public List<TopicChannelViewModel> loadInBackground() {
        ContentResolver contentResolver = mContext.getContentResolver();
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        Set<String> userIdsToFetch = new HashSet<>();

        final List<TopicChannelViewModel> topicChannelViewModels = getTopicChannelList(contentResolver, dm);
        for (TopicChannelViewModel topicChannelViewModel : topicChannelViewModels) {
            if (topicChannelViewModel.sampleMembersIds != null && !topicChannelViewModel.sampleMembersIds.isEmpty()) {
                userIdsToFetch.addAll(topicChannelViewModel.sampleMembersIds);
            }
        }

        if (!userIdsToFetch.isEmpty()) {
            List<TopicChannelViewModel.TopicChannelUser> localUsers = getAllUsers(userIdsToFetch, contentResolver);
            for (TopicChannelViewModel.TopicChannelUser topicChannelUser : localUsers) {
                userIdsToFetch.remove(topicChannelUser.userId);
            }
            fetchUsersFromNetwork(userIdsToFetch);
            for (TopicChannelViewModel topicChannelViewModel : topicChannelViewModels) {
                topicChannelViewModel.sampleMembers = getUserForTopicChannel(localUsers, topicChannelViewModel);
            }
        }
        for (TopicChannelViewModel topicChannelViewModel : topicChannelViewModels) {
            topicChannelViewModel.unReadMessageCount = mUnreadMessageHandler.getUnreadMessage(topicChannelViewModel.roomId);
        }

        return topicChannelViewModels;
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mTopicChannelViewModels != null) {
            deliverResult(mTopicChannelViewModels);
        }

        // Registered once, until onReset unregisters it.
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(RoomTable.CONTENT_URI, true, mObserver);
            getContext().getContentResolver().registerContentObserver(UserTable.CONTENT_URI, true, mObserver);
            getContext().getContentResolver().registerContentObserver(MessageTable.CONTENT_URI, true, mObserver);
        }

        if (takeContentChanged() || mTopicChannelViewModels == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mTopicChannelViewModels = null;
        mUnreadMessageHandler = null;
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void deliverResult(List<TopicChannelViewModel> data) {
        if (!isReset() || mTopicChannelViewModels == null) {
            mTopicChannelViewModels = data;
            if (isStarted()) {
                super.deliverResult(mTopicChannelViewModels);
            }
        }
    }


    private List<TopicChannelViewModel.TopicChannelUser> getUserForTopicChannel(List<TopicChannelViewModel.TopicChannelUser> users, TopicChannelViewModel topicChannelViewModel) {
        if (topicChannelViewModel.sampleMembers == null) {
            return new ArrayList<TopicChannelViewModel.TopicChannelUser>();
        }
        List<TopicChannelViewModel.TopicChannelUser> list = new ArrayList<>(users);
        list.retainAll(topicChannelViewModel.sampleMembers);
        return getUsersToDisplay(list);

    }

    private void fetchUsersFromNetwork(Set<String> toFetchUsers) {
        for (final String id : toFetchUsers) {
            if (!mUsersNetworkFetched.contains(id)) {
                mUsersNetworkFetched.add(id);
            } else {
                continue;
            }
            ServerApi.getUserById(id, new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // a failed fetch lets the user be requested again later
                    if(resultCode == 2) {
                        mUsersNetworkFetched.remove(id);
                    }
                }
            });
        }
    }

    private ArrayList<TopicChannelViewModel.TopicChannelUser> getUsersToDisplay(List<TopicChannelViewModel.TopicChannelUser> topicChannelUsers) {
        int minsize = 4;
        final ArrayList<TopicChannelViewModel.TopicChannelUser> validUsersList = new ArrayList<>();
        final Set<TopicChannelViewModel.TopicChannelUser> imageUsersSet = new HashSet<>();
        final Set<TopicChannelViewModel.TopicChannelUser> initialUsersSet = new HashSet<>();

        if (topicChannelUsers.size() < 4) {
            minsize = topicChannelUsers.size();
        }

        for(TopicChannelViewModel.TopicChannelUser user: topicChannelUsers) {
            if (StringUtils.isNotEmpty(user.image)) {
                imageUsersSet.add(user);
            } else if (StringUtils.isNotEmpty(user.firstName) && StringUtils.isNotEmpty(user.lastName)) {
                initialUsersSet.add(user);
            }
        }

        int count = 0;

        for (TopicChannelViewModel.TopicChannelUser user : imageUsersSet) {
            if (count < minsize) {
                validUsersList.add(user);
                count++;
            }
        }

        for (TopicChannelViewModel.TopicChannelUser user : initialUsersSet) {
            if (count < minsize) {
                validUsersList.add(user);
                count++;
            }
        }

        return validUsersList;
    }

    private List<TopicChannelViewModel.TopicChannelUser> getAllUsers(Set<String> userIdsToFetch, ContentResolver contentResolver) {
        List<TopicChannelViewModel.TopicChannelUser> topicChannelUsers = new ArrayList<>();
        Cursor cursor = contentResolver.query(UserTable.buildUserListApi(new ArrayList<>(userIdsToFetch)),
                TopicChannelViewModel.TopicChannelUser.TopicChannelUserColumn.PROJECTION,
                null,
                null,
                null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    topicChannelUsers.add(new TopicChannelViewModel.TopicChannelUser(cursor));
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return topicChannelUsers;

    }

    private List<TopicChannelViewModel> getTopicChannelList(ContentResolver contentResolver, DisplayMetrics dm) {
        List<TopicChannelViewModel> topicChannelViewModels = new ArrayList<>();
        Cursor cursor = contentResolver.query(RoomTable.buildRoomForTypeUri("TOPIC"),
                TopicChannelViewModel.RoomChannelColumn.PROJECTION,
                null,
                null,
                "sort_order");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    topicChannelViewModels.add(new TopicChannelViewModel(cursor, dm));
                }
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
            } finally {
                cursor.close();
            }
        }
        return topicChannelViewModels;
    }
}
