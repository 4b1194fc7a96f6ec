/*
 * Runs a paged song search against a remote JSON service and lists the results, with
 * pull-to-refresh and loading of the next page when the list is scrolled to its end. handleIntent
 * reads the query from each search intent, clears the list and starts a SearchSong task for page
 * 1. The task fetches on a background thread, and its onPostExecute appends the songs and advances
 * mPage. onScroll records whether the last row is visible, and onScrollStateChanged starts the
 * next page once scrolling stops there. mQuery, mPage and mHasMorePage are shared between the UI
 * callbacks and the task.
 */
package calnetix.karaoke.sing.en.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import calnetix.android.lib.utility.Utility;
import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.adapter.SongAdapter;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.object.Song;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends AppCompatActivity
        implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {
    private String mQuery;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mLabelMsg;
    private SongAdapter mAdapter;
    private ListView mListItem;
    /**
     * True only while the last fetched page was full (100 songs); only then can scrolling ask for
     * another page.
     */
    private boolean mHasMorePage;
    /**
     * Recomputed on every onScroll call; true when the last row is visible.
     */
    private boolean mIsBottom;
    /**
     * Next page to request; reset to 1 for each new query or refresh, and advanced only after a
     * full page.
     */
    private int mPage;

    /**
     * The most recent task. It is replaced on each fetch, cancelled on refresh and on a new query,
     * and checked for RUNNING before a scroll-triggered fetch.
     */
    private SearchSong searchSong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_result);

        mPage = 1;

        mAdapter = new SongAdapter(this, new ArrayList<Song>());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Tạo nút home nếu cần thiết
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.orange,
                R.color.green,
                R.color.blue);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mListItem = (ListView) findViewById(R.id.lst_item);
        mListItem.setOnScrollListener(this);
        mListItem.setAdapter(mAdapter);
        mListItem.setOnItemClickListener(this);

        mLabelMsg = (TextView) findViewById(R.id.lbl_msg);

        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_result, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }
        if (searchView != null) {
            searchView.setQueryHint(null);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        // Opens the search field with the current query filled in but not submitted (false), then
        // clears focus so the field does not keep input focus.
        searchView.setIconified(false);
        searchView.setQuery(mQuery, false);
        searchView.clearFocus();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean kq;
        if (item.getItemId() == android.R.id.home) {
            finish();
            kq = true;
        } else {
            kq = super.onOptionsItemSelected(item);
        }
        return kq;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new search that arrives while this activity is on top comes here rather than to
        // onCreate, and restarts the list for the new query.
        handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onRefresh() {
        // cancel(true) interrupts the running fetch. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so its results are never appended to the cleared list.
        searchSong.cancel(true);
        mAdapter.clear();
        mPage = 1;
        searchSong = new SearchSong();
        searchSong.execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fetches the next page only when scrolling has stopped at the last row, the last page was
        // full and no fetch is running. Example: page 1 returned 100 songs, so mPage is 2, and
        // stopping at row 100 requests page 2.
        if (scrollState == SCROLL_STATE_IDLE && mIsBottom && mHasMorePage
                && searchSong.getStatus() != AsyncTask.Status.RUNNING) {
            searchSong = new SearchSong();
            searchSong.execute();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: rows 90 to 99 are visible, so 90 + 10 == 100 and the result is true. An empty
        // list also gives 0 + 0 == 0, true, but mHasMorePage still gates any fetch.
        mIsBottom = ((firstVisibleItem + visibleItemCount) == totalItemCount);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, SingActivity.class);
        // The clicked Song goes to the singing screen as the SONG extra.
        intent.putExtra("SONG", (Song) mAdapter.getItem(position));
        startActivity(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents with any other action leave the query and the list unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i("@karaoke", query);
            mQuery = query;

            // a search still running belongs to the previous query
            if (searchSong != null) searchSong.cancel(true);
            mAdapter.clear();
            mPage = 1;
            // Paging stays off until the first page turns out to be full.
            mHasMorePage = false;
            searchSong = new SearchSong();
            searchSong.execute();
        }
    }

    private class SearchSong extends AsyncTask<Void, Void, List<Song>> {

        @Override
        protected List<Song> doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                // The page number, device details, app version, device token and the trimmed query
                // after Utility.removeSign all go into the query string, each URL-encoded as
                // UTF-8.
                String _url = "http://songs-api.example/ekara-sing-vi.php?token=YOUR_API_TOKEN&act=SEARCH&page="
                        + mPage
                        + "&dev_name=" + encodeParam(Utility.getDeviceName())
                        + "&os_name=" + encodeParam(Utility.getOSName())
                        + "&app_ver=" + encodeParam(App.getAppVerName(getBaseContext()))
                        + "&dev_tk=" + encodeParam(App.getDeviceToken(getBaseContext()))
                        + "&q=" + encodeParam(Utility.removeSign(mQuery.trim()));
                URL url = new URL(_url.replace(" ", "+"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    String response = IOUtils.toString(in, "UTF-8");
                    // The expected body is an object whose ekara-services entry holds a code, 0
                    // for success, and a songs array whose entries each wrap a song object.
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject ekaraObj = jsonObj.getJSONObject("ekara-services");
                    int code = ekaraObj.getInt("code");
                    if (code == 0) {
                        List<Song> list = new ArrayList<>();
                        JSONArray songs = ekaraObj.getJSONArray("songs");
                        int count = songs.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject song = songs.getJSONObject(i).getJSONObject("song");
                            // Each result is created as neither downloaded nor favourite;
                            // Utility.strTimeToMillisec converts the upload date string to
                            // milliseconds.
                            Song s = new Song();
                            int num = song.getInt("number");
                            s.setDownload(false);
                            s.setFavorite(false);
                            s.setKeyword(song.getString("keyword"));
                            s.setLyrics(song.getString("lyrics"));
                            s.setName(song.getString("name"));
                            s.setNumber(num);
                            s.setPath(song.getString("path"));
                            s.setUpDate(Utility.strTimeToMillisec(song.getString("upload_date")));
                            s.setDownloadTimes(song.getInt("download"));
                            s.setSingTimes(song.getInt("sing"));
                            list.add(s);
                        }
                        return list;
                    } else {
                        Log.d("@karaoke", "Geting list with error: ["
                                + ekaraObj.getString("name")
                                + "] " + ekaraObj.getString("message"));

                    }
                } else {
                    Log.d("@karaoke", "Server error with code: " + conn.getResponseCode());
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
            // null stands for any failure (non-200 status, nonzero service code, IO or JSON error)
            // and makes onPostExecute show the loading error, whereas an empty list means no
            // matches.
            return null;
        }

        private String encodeParam(Object value) throws IOException {
            // String.valueOf turns a null value into the text "null" instead of throwing.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner start is posted to the layout's message queue, and the message label is
            // hidden while loading.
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
            if (result != null) {
                if (result.isEmpty()) {
                    // an empty page after full ones ends paging; the text shows only on an empty list
                    mHasMorePage = false;
                    mLabelMsg.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                    mLabelMsg.setText(getResources().getText(R.string.msg_search_not_found));
                } else {
                    mAdapter.addAll(result);
                    mLabelMsg.setVisibility(View.GONE);
                    // a full page of 100 songs means the server may have more
                    mHasMorePage = (result.size() == 100);
                    if (mHasMorePage) {
                        mPage++;
                    }
                }
            } else {
                // The error text shows even when earlier pages are already in the list, and
                // mHasMorePage and mPage keep their values.
                mLabelMsg.setVisibility(View.VISIBLE);
                mLabelMsg.setText(getResources().getText(R.string.msg_loading_item_err));
            }
        }
    }
}
