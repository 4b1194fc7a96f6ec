/*
 * Lists saved recordings, loading them from the database 100 rows at a time on a background task
 * and showing a message when loading fails or nothing is stored. The first page loads when the
 * view is ready. Later pages load when scrolling stops at the bottom, and pull-to-refresh clears
 * the list and starts again from page 1. The scroll callbacks and the task share mPage,
 * mHasMorePage and mIsBottom: only the task's result advances the page, so one task runs at a
 * time. Tapping a row restarts the playback service with that record.
 */
package calnetix.karaoke.sing.en.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.adapter.RecordAdapter;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Record;
import calnetix.karaoke.sing.en.service.PlayRecord;

import java.util.ArrayList;
import java.util.List;

public class RecordFragment extends Fragment implements AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private RecordAdapter mAdapter;
    private TextView mLabelMsg;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListItem;
    private LoadRecord loadRecord;
    private int mPage = 1;
    private boolean mHasMorePage;
    private boolean mIsBottom;

    public RecordFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment keeps mAdapter and the paging fields across activity recreation,
        // which is why the adapter is only built when null.
        setRetainInstance(true);
        if (mAdapter == null)
            mAdapter = new RecordAdapter(getActivity(), new ArrayList<Record>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mListItem = (ListView) v.findViewById(R.id.lst_item);
        mListItem.setOnScrollListener(this);
        mListItem.setAdapter(mAdapter);
        mListItem.setOnItemClickListener(this);

        mLabelMsg = (TextView) v.findViewById(R.id.lbl_msg);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained fragment that already holds rows skips this, so page 1 is not appended a
        // second time after a configuration change.
        if (mAdapter.isEmpty()) {
            loadRecord = new LoadRecord();
            loadRecord.execute();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last row is on screen, e.g. first 90 + visible 10 == total 100; an empty
        // list gives 0 + 0 == 0 and also counts as bottom.
        mIsBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // mPage only advances in onPostExecute, so starting a second task while one runs would
        // fetch the same page twice; the status check blocks that.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                mIsBottom && mHasMorePage && loadRecord.getStatus() != AsyncTask.Status.RUNNING) {
            loadRecord = new LoadRecord();
            loadRecord.execute();
        }
    }

    @Override
    public void onRefresh() {
        // Clearing and resetting to page 1 restarts paging from the oldest record; a page still
        // loading is dropped.
        loadRecord.cancel(true);
        // mHasMorePage is left as it was until the new task's result sets it again.
        mAdapter.clear();
        mPage = 1;
        loadRecord = new LoadRecord();
        loadRecord.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Stopping first with the same intent ends any playback in progress, so the start always
        // begins the tapped record afresh.
        Intent intent = new Intent(getContext(), PlayRecord.class);
        intent.setAction("PLAY");
        intent.putExtra("rec2play", (Record) mAdapter.getItem(position));
        getContext().stopService(intent);
        getContext().startService(intent);
    }


    /**
     * Each load needs a new instance because an AsyncTask runs only once; the query runs off the
     * main thread and the view updates run on it.
     */
    private class LoadRecord extends AsyncTask<Void, Void, List<Record>> {
        private DatabaseHelper db;

        LoadRecord() {
            db = new DatabaseHelper(getActivity());
        }

        @Override
        protected List<Record> doInBackground(Void... params) {
            // mPage is read when the task runs, so the page loaded is whatever the fragment holds
            // at that moment.
            return db.getRecordList(mPage);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Posting defers the call until the view's queued work has run, so the indicator is
            // set after any pending layout.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
            mLabelMsg.setVisibility(View.GONE);

        }

        @Override
        protected void onPostExecute(List<Record> result) {
            super.onPostExecute(result);

            mSwipeRefreshLayout.setRefreshing(false);

            // A null result shows the error text. An empty page ends paging, and shows the
            // empty-list text when the list is empty.
            if (result == null) {
                mLabelMsg.setVisibility(View.VISIBLE);
                mLabelMsg.setText(R.string.msg_loading_item_err);
            } else if (result.isEmpty()) {
                mHasMorePage = false;
                mLabelMsg.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                mLabelMsg.setText(R.string.msg_empty_lst);
            } else {
                mAdapter.addAll(result);
                mLabelMsg.setVisibility(View.GONE);
                // a full page means more rows may follow
                mHasMorePage = (result.size() == 100);

                // e.g. 100 rows moves mPage from 1 to 2, so the next query uses offset 100; a page
                // of 40 leaves mPage as it is and stops further loads.
                if (mHasMorePage)
                    mPage++;
            }
        }
    }
}
