/*
 * Lists topic channels in a RecyclerView. onCreate wires a vertical list to a TopicListAdapter,
 * then starts loader 0. The loader produces TopicChannelViewModel rows. Each finished load
 * replaces the adapter's data, and a loader reset hands it null.
 */
package me.welretor.ui.channels.topicchannel;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import me.welretor.R;

/**
 * The event's topic channels in sort order, loaded by TopicChannelListLoader.
 */
public class TopicChannelListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<TopicChannelViewModel>> {
    private TopicListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_topic_list_activity);
        setTitle(R.string.chat_topic_channels);
        RecyclerView list = (RecyclerView) findViewById(R.id.chat_topic_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Created before the loader starts, so the load callbacks always find an adapter.
        mAdapter = new TopicListAdapter(this);
        list.setAdapter(mAdapter);
        // Loader id 0 with no arguments. Across configuration changes, initLoader reuses an
        // existing loader and delivers its last result again instead of loading anew.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<TopicChannelViewModel>> onCreateLoader(int id, Bundle args) {
        // Takes no arguments; the loader builds every row itself.
        return new TopicChannelListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<TopicChannelViewModel>> loader, List<TopicChannelViewModel> data) {
        // The whole list is replaced on each load, not merged.
        mAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<TopicChannelViewModel>> loader) {
        // The loader's data is no longer valid here, so the adapter is given null.
        mAdapter.setData(null);
    }
}
