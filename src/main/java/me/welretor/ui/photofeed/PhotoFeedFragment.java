/*
 * Shows a grid of photo feed cards, newest first, read from PhotoFeedTable through a CursorLoader.
 * Syncing runs separately. ServerApi.getPhotoFeedImages is asked for page 1 on start and for later
 * pages when the infinite-scroll delegate asks for them. Its progress codes come back through a
 * CResultReceiver and only switch the loading view on and off. Rows reach the grid only through
 * the loader, which swaps cursors into PhotoFeedAdapter. Tapping a card opens its comments by
 * activity id. A floating button opens the update screen unless cloud config disables status
 * updates.
 */
package me.welretor.ui.photofeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.PhotoFeedTable;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.InfiniteScrollDelegate;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

public class PhotoFeedFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, CResultReceiver.Receiver {

    /**
     * Set in onAttach, which runs before onCreate and onCreateView, so those methods and the
     * adapter can use it.
     */
    private Context mContext;
    private CResultReceiver mResultReceiver;
    private PhotoFeedAdapter mAdapter;
    
    @InjectView(R.id.photo_feed_add_photo) FloatingActionButton mAddPhotoButton;

    /**
     * Code 1 shows the loading view. Codes 2 and 3, and any other code, hide it, because the flag
     * starts as false.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        boolean showLoadingView = false;
        switch (resultCode) {
            case 1:
                showLoadingView = true;
                break;

            case 2:
                showLoadingView = false;
                break;

            case 3:
                showLoadingView = false;
                break;
        }
        updateLoadingEmptyView(showLoadingView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Must run before mAddPhotoButton is used below, because the injection binds that field to
        // the inflated view.
        ButterKnife.inject(this, v);
        
        // When this setting is enabled, the button is hidden and never gets a click listener.
        boolean isStatusUpdateDisabled = CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.DISABLE_STATUS_UPDATE);

        if(!isStatusUpdateDisabled) {
            mAddPhotoButton.setBackgroundTintList(UIUtils.getPrimaryColorStateList(getActivity()));
            mAddPhotoButton.setImageDrawable(UIUtils.colorImageDrawables(R.drawable.add_photo, getActivity(), getResources().getColor(R.color.white)));
            mAddPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent addPhotoIntent = new Intent(getActivity(), UpdateFragmentActivity.class);
                    startActivity(addPhotoIntent);
                }
            });
        } else {
            mAddPhotoButton.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Expects the arguments bundle to hold a "TITLE" string for the action bar.
        String title = getArguments().getString("TITLE");
        setFlockActionBarTitle(title);
        // A Handler created here is bound to the calling thread's looper, so sync results arrive
        // on the main thread, where the views can be changed.
        mResultReceiver = new CResultReceiver(new Handler());
        mResultReceiver.setReceiver(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with no cursor; rows appear once onLoadFinished supplies one.
        mAdapter = new PhotoFeedAdapter(mContext, null);
        setListAdapter(mAdapter);
        setListShown(true);
        // Requests the first page here; the scroll listener below requests later pages.
        triggerDataSync(1);
        
        getAbsListView().setOnScrollListener(new PhotoFeedScrollListener(10));
        // restartLoader discards any earlier loader with this id and creates a new one through
        // onCreateLoader.
        getLoaderManager().restartLoader(2002, null, this);
    }

    @Override
    public int getViewIdToInflate() {
        return R.layout.photo_feed_grid;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The columns follow IPhotoFeedQuery.PROJECTION so its index constants apply. Sorting by
        // created descending puts the newest photos first.
        return new CursorLoader(mContext, PhotoFeedTable.CONTENT_URI, IPhotoFeedQuery.PROJECTION, null, null, "created DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor swaps in the new cursor and closes the previous one, if there was one.
        mAdapter.changeCursor(data);
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor before the loader closes it, so the grid stops reading from
        // it.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mResultReceiver.clearReceiver();
    }
    
    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // CursorAdapter.getItem moves the cursor to the given position and returns it, so the
        // column read below belongs to the tapped row.
        Cursor c = (Cursor)mAdapter.getItem(position);
        Intent i = CheckinCommentsFragmentActivity.createIntent(getActivity(), null, c.getString(IPhotoFeedQuery.ACTIVITY_ID), null, false);
        startActivity(i);
    }

    /**
     * Showing the loading view also hides the empty view. Hiding the loading view leaves the empty
     * view unchanged.
     */
    private void updateLoadingEmptyView(boolean showLoadingView) {
        if(showLoadingView) {
            mLoadingView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Every page reports to the same receiver, so the results only drive the loading view; the
     * grid itself is filled only by the loader.
     */
    private void triggerDataSync(int pageToSync) {
        ServerApi.getPhotoFeedImages(pageToSync, mResultReceiver);
    }
    
    /**
     * Passes both scroll callbacks to an InfiniteScrollDelegate built with 10 (set in
     * onActivityCreated). The delegate's onLoadMore calls triggerDataSync with the page it
     * reports.
     */
    private class PhotoFeedScrollListener implements AbsListView.OnScrollListener {

        private final InfiniteScrollDelegate mInfiniteScrollDelegate;

        public PhotoFeedScrollListener(int numberOfItems) {
            mInfiniteScrollDelegate = new InfiniteScrollDelegate(numberOfItems) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    triggerDataSync(page);
                }
            };
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mInfiniteScrollDelegate.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mInfiniteScrollDelegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
    
    /**
     * The index constants must match the order of PROJECTION. Moving a column without updating its
     * index makes the adapter and the click handler read the wrong field.
     */
    private interface IPhotoFeedQuery {
        String [] PROJECTION = {
                "photo_feed._id",
                "photo_feed.activity_id",
                "photo_feed.created",
                "photo_feed.numberOfComments",
                "photo_feed.numberOfLikes",
                "photo_feed.image"
        };

        int _ID = 0;
        int ACTIVITY_ID = 1;
        int CREATED = 2;
        int NUMBER_COMMENTS = 3;
        int NUMBER_LIKES = 4;
        int IMAGE = 5;
    }

    /**
     * The color and both icons are computed once in the constructor and shared by every row.
     * newView applies that styling once per inflated card, and bindView fills in only the per-row
     * data.
     */
    private class PhotoFeedAdapter extends CursorAdapter {
        
        private int color;
        private final Drawable commentDrawable;
        private final Drawable likeDrawable;

        public PhotoFeedAdapter(Context context, Cursor c) {
            super(context, c, 0);
            color = UIUtils.getCustomColor(StateManager.getPrimaryColor(context), R.color.white_text_color, context);
            
            commentDrawable = UIUtils.colorImageDrawables(R.drawable.comment_small, getActivity(), color);
            likeDrawable = UIUtils.colorImageDrawables(R.drawable.mini_like, getActivity(), color);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            View v = inflater.inflate(R.layout.photo_feed_card_item, parent, false);
            
            TextView commentTextView = (TextView)v.findViewById(R.id.photo_feed_comment_text);
            TextView likeTextView = (TextView)v.findViewById(R.id.photo_feed_likes_text);
            
            commentTextView.setTextColor(color);
            likeTextView.setTextColor(color);
            
            commentTextView.setCompoundDrawablesWithIntrinsicBounds(commentDrawable, null, null, null);
            likeTextView.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
            
            return v;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView photoImageView = (ImageView)view.findViewById(R.id.photo_feed_image);
            TextView commentTextView = (TextView)view.findViewById(R.id.photo_feed_comment_text);
            TextView likeTextView = (TextView)view.findViewById(R.id.photo_feed_likes_text);
            
            // fit() scales the image to the ImageView's measured size, and centerInside keeps the
            // whole photo visible.
            Picasso.with(mContext).load(cursor.getString(IPhotoFeedQuery.IMAGE)).fit().centerInside().into(photoImageView);
            
            int numberOfLikes = cursor.getInt(IPhotoFeedQuery.NUMBER_LIKES);
            int numberOfComments = cursor.getInt(IPhotoFeedQuery.NUMBER_COMMENTS);
            
            // A zero count hides its label entirely. For example, 3 likes and 0 comments shows "3"
            // beside the like icon and no comment label.
            if(numberOfLikes != 0) {
                likeTextView.setVisibility(View.VISIBLE);
                likeTextView.setText(String.valueOf(numberOfLikes));
            } else {
                likeTextView.setVisibility(View.GONE);
            }
            
            // Visibility is set in both branches because a recycled view may still carry the state
            // of an earlier row.
            if(numberOfComments != 0) {
                commentTextView.setVisibility(View.VISIBLE);
                commentTextView.setText(String.valueOf(numberOfComments));
            } else {
                commentTextView.setVisibility(View.GONE);
            }
        }
    }
}
