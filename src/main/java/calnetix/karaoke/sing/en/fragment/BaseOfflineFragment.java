/*
 * shows a paged list of songs read from the local DatabaseHelper by an integer type, 100 per page,
 * and opens SingActivity for the tapped song. LoadOfflineSong reads page mPage off the UI thread,
 * and its result is appended to the SongAdapter. That result also sets mHasMorePage and the next
 * mPage, which both scroll paging and swipe-to-refresh read. While started, the fragment is
 * registered with SongAdapter for song events. It keeps its rows' favorite and download flags in
 * step, and adds or removes rows when its type is the list an event changes
 */
package calnetix.karaoke.sing.en.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.activity.SingActivity;
import calnetix.karaoke.sing.en.adapter.SongAdapter;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Song;

import java.util.ArrayList;
import java.util.List;

public class BaseOfflineFragment extends Fragment implements
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, SongAdapter.OnSongEvent {
    /**
     * database list selector read from the arguments in onCreate; the values 1 and 2 also decide
     * which song events add or remove rows in OnEvent
     */
    private int mType;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListItem;
    private TextView mLabelMsg;
    private SongAdapter mAdapter;

    /**
     * mIsBottom is set by onScroll; mHasMorePage starts false, so no scroll paging happens until a
     * load returns a full page; mPage is the next page to request, starting at 1
     */
    private boolean mIsBottom;
    private boolean mHasMorePage;
    private int mPage;

    private LoadOfflineSong loadSong;

    public BaseOfflineFragment() {
        mPage = 1;
    }

    /**
     * the type goes into the arguments Bundle because the framework recreates fragments through
     * the no-arg constructor and restores only their arguments
     */
    public BaseOfflineFragment(int type) {
        this();
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getArguments().getInt("type");
        // the retained instance keeps mAdapter and its rows across activity recreation, so
        // onActivityCreated finds a filled adapter and skips reloading
        setRetainInstance(true);
        if(mAdapter == null) mAdapter = new SongAdapter(getActivity(), new ArrayList<Song>());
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
        // only an empty adapter starts the first load; a filled, retained adapter is just rebound
        // to the new ListView
        if(mAdapter.isEmpty()) {
            loadSong = new LoadOfflineSong();
            loadSong.execute();
        }
    }

    @Override
    public void onStart() {
        // registered only from onStart to onStop, so events raised while this fragment is stopped
        // never reach it
        Log.i("@karaoke_app", "Number of OnSongEvent[Add]: " + SongAdapter.addSongEvent(this));
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("@karaoke_app", "Number of OnSongEvent[Remove]: " + SongAdapter.remSongEvent(this));
        super.onStop();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // e.g. first 90, 10 visible, 100 total gives 90 + 10 == 100, so the last row is on screen
        mIsBottom = firstVisibleItem + visibleItemCount == totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // loads the next page only once scrolling settles at the bottom, the last page was full
        // and no load is in flight, so the same mPage is never fetched twice at once
        if(scrollState == SCROLL_STATE_IDLE && mIsBottom && mHasMorePage && loadSong.getStatus() != AsyncTask.Status.RUNNING) {
            loadSong = new LoadOfflineSong();
            loadSong.execute();
        }
    }

    @Override
    public void onRefresh() {
        // cancelling before the clear keeps a pending result from being appended to the emptied
        // list; paging restarts at page 1
        loadSong.cancel(true);
        mAdapter.clear();
        mPage = 1;
        loadSong = new LoadOfflineSong();
        loadSong.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(getActivity(), SingActivity.class);
        intent.putExtra("SONG", (Song) mAdapter.getItem(i));
        startActivity(intent);
    }

    private class LoadOfflineSong extends AsyncTask<Void, Void, List<Song>> {
        private DatabaseHelper db = new DatabaseHelper(getActivity());
        @Override
        protected List<Song> doInBackground(Void... params) {
            return db.getSongList(mType, mPage);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
            mLabelMsg.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<Song> result) {
            super.onPostExecute(result);
            // null means the database read failed and shows the error text, while an empty list
            // shows the empty text
            mSwipeRefreshLayout.setRefreshing(false);
            if(result != null) {
                if(result.isEmpty()) {
                    // an empty page after full ones ends paging; the text shows only on an empty list
                    mHasMorePage = false;
                    mLabelMsg.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                    mLabelMsg.setText(R.string.msg_empty_lst);
                } else {
                    // e.g. page 1 gives 100 rows, so mHasMorePage is true and mPage becomes 2;
                    // page 2 gives 37, so paging stops and mPage stays 2
                    mAdapter.addAll(result);
                    mLabelMsg.setVisibility(View.GONE);
                    // a full page of 100 songs means more may follow
                    mHasMorePage = result.size() == 100;
                    if(mHasMorePage) mPage++;
                }
            } else {
                mLabelMsg.setVisibility(View.VISIBLE);
                mLabelMsg.setText(R.string.msg_loading_item_err);
            }
        }
    }

    @Override
    public void OnEvent(Song song, SongAdapter.SongEvent event) {
        // the row is found by number because the event's Song may be a different object from the
        // one shown here
        Song mSong = mAdapter.getSongByNumber(song.getNumber());
        switch (event) {
            case FAVORITE:
                // a type 1 list follows favorite state, so rows are added or removed; any other
                // list only flips the flag on a row it already shows
                if(mType == 1) {
                    mAdapter.add(song);
                } else {
                    if(mSong != null) mSong.setFavorite(true);
                }
                break;
            case UNFAVORITE:
                if(mType == 1) {
                    mAdapter.rem(song);
                } else {
                    if(mSong != null) mSong.setFavorite(false);
                }
                break;
            // a type 2 list follows download state and gains the row; other lists update an
            // existing row only
            case DOWNLOAD:
                if(mType == 2) {
                    mAdapter.add(song);
                } else {
                    if(mSong != null) {
                        mSong.setDownload(true);
                        // copies the new path so the Song passed to SingActivity on a tap carries
                        // it
                        mSong.setPath(song.getPath());
                    }
                }
                break;
            // any event other than the three named ones takes the un-download path
            default:
                if(mType == 2) {
                    mAdapter.rem(song);
                } else {
                    if(mSong != null) mSong.setDownload(false);
                }
                break;
        }
        mAdapter.notifyDataSetChanged();
        // rechecked after every event because adding or removing rows can empty or refill the list
        if(mAdapter.isEmpty()) {
            mLabelMsg.setVisibility(View.VISIBLE);
        } else {
            mLabelMsg.setVisibility(View.GONE);
        }
    }
}
