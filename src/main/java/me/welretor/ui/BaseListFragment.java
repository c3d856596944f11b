package me.welretor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import me.welretor.R;

/**
 * Fragment around an AbsListView (android:id/list) with a loading view (R.id.loading) and an
 * empty view (R.id.empty); a subclass layout from getViewIdToInflate holds the same ids.
 */
public class BaseListFragment extends BaseFragment {
    private AbsListView mAbsListView;
    protected View mLoadingView;
    protected View mEmptyView;

    public int getViewIdToInflate() {
        return R.layout.session_list_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getViewIdToInflate(), container, false);
        mAbsListView = (AbsListView) view.findViewById(android.R.id.list);
        mLoadingView = view.findViewById(R.id.loading);
        mEmptyView = view.findViewById(R.id.empty);
        mAbsListView.setEmptyView(mEmptyView);
        mAbsListView.setOnItemClickListener((parent, v, position, id) -> onListItemClick(mAbsListView, v, position, id));
        return view;
    }

    public void onListItemClick(AbsListView listView, View view, int position, long id) {
    }

    public AbsListView getAbsListView() {
        return mAbsListView;
    }

    public void setListAdapter(ListAdapter adapter) {
        mAbsListView.setAdapter(adapter);
    }

    /**
     * Shows the list, or the loading view in its place.
     */
    public void setListShown(boolean shown) {
        mAbsListView.setVisibility(shown ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility(shown ? View.GONE : View.VISIBLE);
    }
}
