/*
 * shows a paged list of songs fetched from a remote JSON service by a string type, 100 per page,
 * and opens SingActivity for the tapped song. LoadOnlineSong requests page mPage over HTTP and
 * marks each song as favorite or downloaded from the number lists in the local DatabaseHelper.
 * onPostExecute appends the result to the SongAdapter and sets mHasMorePage and the next mPage,
 * which scroll paging and swipe-to-refresh read. While started, the fragment is registered with
 * SongAdapter for song events. These events only update the flags of rows it already shows and
 * never add or remove rows
 */
package calnetix.karaoke.sing.en.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import calnetix.android.lib.utility.Utility;
import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.activity.SingActivity;
import calnetix.karaoke.sing.en.adapter.SongAdapter;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Song;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseOnlineFragment extends Fragment implements
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, SongAdapter.OnSongEvent {
    /**
     * sent unencoded as the type query parameter, so any spaces in it become '+' through the
     * replace before the URL is built
     */
    private String mType;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListItem;
    private TextView mLabelMsg;
    private SongAdapter mAdapter;

    /**
     * mIsBottom is set by onScroll; mHasMorePage starts false, so no scroll paging happens until a
     * page of 100 arrives; mPage is the next page to request, starting at 1
     */
    private boolean mIsBottom;
    private boolean mHasMorePage;
    private int mPage;

    private LoadOnlineSong loadSong;

    public BaseOnlineFragment() {
        mPage = 1;
    }

    /**
     * the type goes into the arguments Bundle because the framework recreates fragments through
     * the no-arg constructor and restores only their arguments
     */
    public BaseOnlineFragment(String type) {
        this();
        Bundle args = new Bundle();
        args.putString("type", type);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getArguments().getString("type");
        // the retained instance keeps mAdapter and its rows across activity recreation, so
        // onActivityCreated finds a filled adapter and skips the request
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
        if(mAdapter.isEmpty()) {
            loadSong = new LoadOnlineSong();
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
        // requests the next page only once scrolling settles at the bottom, the last page was full
        // and no request is in flight, so one mPage is never fetched twice at once
        if(scrollState == SCROLL_STATE_IDLE && mIsBottom && mHasMorePage && loadSong.getStatus() != AsyncTask.Status.RUNNING) {
            loadSong = new LoadOnlineSong();
            loadSong.execute();
        }
    }

    @Override
    public void onRefresh() {
        // cancelling before the clear keeps a late response from being appended to the emptied
        // list; paging restarts at page 1
        loadSong.cancel(true);
        mAdapter.clear();
        mPage = 1;
        loadSong = new LoadOnlineSong();
        loadSong.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(getActivity(), SingActivity.class);
        intent.putExtra("SONG", (Song) mAdapter.getItem(i));
        startActivity(intent);
    }

    private class LoadOnlineSong extends AsyncTask<Void, Void, List<Song>> {
        /**
         * both fields are set on the UI thread when the task is constructed, so getActivity() must
         * be non-null at that moment
         */
        private DatabaseHelper db = new DatabaseHelper(getActivity());
        // doInBackground may still run after the activity is gone
        private Context context = getActivity().getApplicationContext();
        @Override
        protected List<Song> doInBackground(Void... params) {
            // device name, OS name and app version go through Uri.encode; page, device token and
            // type are appended as they are
            String urlString = "http://songs-api.example/ekara-sing-vi.php?" +
                    "token=YOUR_API_TOKEN&" +
                    "act=GET_LIST&" +
                    "page="+mPage+"&" +
                    "dev_name="+ Uri.encode(Utility.getDeviceName())+"&" +
                    "os_name="+Uri.encode(Utility.getOSName())+"&" +
                    "app_ver="+Uri.encode(App.getAppVerName(context))+"&" +
                    "dev_tk="+App.getDeviceToken(context)+"&" +
                    "type="+mType;
            HttpURLConnection conn = null;
            try {
                // Uri.encode already turns spaces into %20, so this replace only touches spaces
                // left in the unencoded parts
                URL url = new URL(urlString.replace(" ","+"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // any status other than 200 is logged and ends in null, which onPostExecute shows
                // as the loading error
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Arrays.binarySearch below is reliable only on arrays sorted ascending; with
                    // unsorted arrays a number that is present may be reported missing
                    int[] lstFav = db.getFavNumList();
                    int[] lstDwn = db.getDwnNumList();
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    // the body is read whole as UTF-8 and must be an object with an ekara-services
                    // object whose code is 0 and whose songs array wraps each entry in a song
                    // object
                    JSONObject jsonObj = new JSONObject(IOUtils.toString(in, "UTF-8"));
                    JSONObject ekaraObj = jsonObj.getJSONObject("ekara-services");
                    if(ekaraObj.getInt("code") == 0) {
                        List<Song> list = new ArrayList<>();
                        JSONArray songs = ekaraObj.getJSONArray("songs");
                        int count = songs.length();
                        for(int i = 0; i < count; i++) {
                            JSONObject song = songs.getJSONObject(i).getJSONObject("song");
                            Song newSong = new Song();
                            int num = song.getInt("number");
                            // a song counts as downloaded or favorite when its number is found in
                            // the matching local list
                            newSong.setDownload(Arrays.binarySearch(lstDwn, num) >= 0);
                            newSong.setFavorite(Arrays.binarySearch(lstFav, num) >= 0);
                            newSong.setKeyword(song.getString("keyword"));
                            newSong.setLyrics(song.getString("lyrics"));
                            newSong.setName(song.getString("name"));
                            newSong.setNumber(num);
                            // downloaded songs are played from local storage
                            newSong.setPath(newSong.isDownload() ?
                                    (context.getFilesDir()+"/"+newSong.getNumber()) :
                                    song.getString("path"));
                            newSong.setUpDate(Utility.strTimeToMillisec(song.getString("upload_date")));
                            newSong.setDownloadTimes(song.getInt("download"));
                            newSong.setSingTimes(song.getInt("sing"));
                            newSong.setType(song.getString("type"));
                            list.add(newSong);
                        }
                        // an empty songs array gives an empty list rather than null, so the empty
                        // text shows instead of the error
                        return list;
                    } else {
                        // a non-zero code is logged with the service's name and message and falls
                        // through to null
                        Log.d("@karaoke_app",  "Geting list with error: [" +
                                ekaraObj.getString("name") + "] " +
                                ekaraObj.getString("message"));
                    }
                } else {
                    Log.d("@karaoke_app", "Server error with code: "+conn.getResponseCode());
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                // runs on every path, including the return from inside the try
                if (conn != null) conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // posted to the view's queue rather than set directly, so the spinner is switched on
            // when that queue runs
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
            mSwipeRefreshLayout.setRefreshing(false);
            if(result != null) {
                if(result.isEmpty()) {
                    // an empty page after full ones ends paging; the text shows only on an empty list
                    mHasMorePage = false;
                    mLabelMsg.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                    mLabelMsg.setText(R.string.msg_empty_lst);
                } else {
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
        Song mSong = mAdapter.getSongByNumber(song.getNumber());
        // songs not in this list are ignored, since only the server's pages decide which rows
        // appear
        if(mSong == null) return;
        switch (event) {
            case FAVORITE:
                mSong.setFavorite(true);
                break;
            case UNFAVORITE:
                mSong.setFavorite(false);
                break;
            case DOWNLOAD:
                mSong.setDownload(true);
                // the event's path replaces the server path, so the row points at the downloaded
                // copy
                mSong.setPath(song.getPath());
                break;
            // any other event clears the download flag but leaves the path as it is
            default:
                mSong.setDownload(false);
                break;
        }
        // redraws the rows so the changed flags show at once
        mAdapter.notifyDataSetChanged();
    }
}
