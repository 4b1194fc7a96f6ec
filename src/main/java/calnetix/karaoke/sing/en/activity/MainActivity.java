/*
 * Hosts the app's main screen: a navigation drawer whose list picks which song list or recording
 * screen fills the content frame, plus a search box and playlist actions in the toolbar. onCreate
 * builds the drawer entries. On a fresh start it adds the newest-songs fragment; after a
 * recreation it shows the fragment kept under the tag for the saved drawer position. Drawer clicks
 * in onItemClick hide every visible fragment and then add or show the one for the clicked
 * position, so each screen is created once and kept alive under its tag. mSelectedIndex is the
 * shared state: onSaveInstanceState saves it, and onCreate and onRestoreInstanceState read it
 * back.
 */
package calnetix.karaoke.sing.en.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.adapter.DrawerAdapter;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.fragment.BaseOfflineFragment;
import calnetix.karaoke.sing.en.fragment.BaseOnlineFragment;
import calnetix.karaoke.sing.en.fragment.RecordFragment;
import calnetix.karaoke.sing.en.object.DrawerItem;
import calnetix.karaoke.sing.en.object.DrawerListItem;
import calnetix.karaoke.sing.en.object.SubHeader;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener {
    /**
     * Fade transition applied to every add and show transaction in this class.
     */
    private static final int TRANS_ANIM = FragmentTransaction.TRANSIT_FRAGMENT_FADE;
    /**
     * Bundle key under which onSaveInstanceState stores mSelectedIndex for onCreate to read back.
     */
    private static final String CURR_SEL = "selected_index";
    /**
     * Fragment tags, one per drawer screen; findFragmentByTag uses them to reuse a fragment the
     * FragmentManager already holds, including one it restored after recreation.
     */
    private static final String FRG_NEW = "frg_new";
    private static final String FRG_HOT = "frg_hot";
    private static final String FRG_FAV = "frg_fav";
    private static final String FRG_DWN = "frg_dwn";
    private static final String FRG_REC = "frg_rec";
    private static final String FRG_LST = "frg_lst";
    private static final String FRG_RER = "frg_rer";

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerAdapter drawerAdapter;
    private ListView mDrawerList;

    private FragmentManager mFragmentManager;
    private Handler mHandler;

    /**
     * Drawer list position of the current screen: 1 to 6 for the song lists, 8 for recording;
     * positions 0 and 7 are sub-header rows.
     */
    private int mSelectedIndex;

    private Toolbar toolbar;

    /**
     * Each field holds only the latest lookup or creation for its screen; onItemClick reassigns it
     * from the FragmentManager on every click, so the tag, not the field, is what identifies the
     * fragment.
     */
    private Fragment frgNewSong;
    private Fragment frgHotSong;
    private Fragment frgFavSong;
    private Fragment frgDwnSong;
    private Fragment frgRecSong;
    private Fragment frgLstSong;
    private Fragment frgRecord;

    private MenuItem searchItem;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mHandler = new Handler();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Item order fixes the positions used by every switch in this class: 0 header, 1 newest, 2
        // hot, 3 favourite, 4 offline, 5 recent, 6 all, 7 header, 8 record.
        List<DrawerListItem> items = new ArrayList<>();
        items.add(new SubHeader(getString(R.string.txt_song), false));
        items.add(new DrawerItem(getString(R.string.txt_newest), R.drawable.ic_cloud_upload_grey600_24dp));
        items.add(new DrawerItem(getString(R.string.txt_hot), R.drawable.ic_stars_grey600_24dp));
        items.add(new DrawerItem(getString(R.string.txt_fav), R.drawable.ic_favorite_grey600_24dp));
        items.add(new DrawerItem(getString(R.string.txt_offline), R.drawable.ic_archive_grey600_24dp));
        items.add(new DrawerItem(getString(R.string.txt_recent), R.drawable.ic_schedule_grey600_24dp));
        items.add(new DrawerItem(getString(R.string.txt_all), R.drawable.ic_format_align_justify_grey600_24dp));
        items.add(new SubHeader(getString(R.string.txt_your_content)));
        items.add(new DrawerItem(getString(R.string.txt_record), R.drawable.ic_mic_grey600_24dp));

        drawerAdapter = new DrawerAdapter(this, items);
        mDrawerList.setAdapter(drawerAdapter);
        mDrawerList.setOnItemClickListener(this);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                toolbar,                  /* nav drawer image to replace 'Up' caret */
                R.string.hello_world,  /* "open drawer" description for accessibility */
                R.string.hello_world  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };


        // Registering the toggle as the drawer listener lets it update the toolbar icon as the
        // drawer opens and closes.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // setSelected highlights position 1 and its return value becomes the title; after a
        // recreation, onRestoreInstanceState repeats this with the saved position.
        setTitle(drawerAdapter.setSelected(1));

        mFragmentManager = getSupportFragmentManager();

        Fragment frg = null;
        // A fresh start adds the newest-songs screen. On recreation the FragmentManager has
        // already restored the fragments with their hidden or shown state, so only the fragment
        // for the saved position is looked up and shown.
        if(savedInstanceState == null) {
            mSelectedIndex = 1;
            frg = new BaseOnlineFragment("NEW");
            mFragmentManager.beginTransaction().add(R.id.content_frame, frg, FRG_NEW)
                    .setTransition(TRANS_ANIM).commit();
        } else {
            // Example: the user was on the offline list, so 4 was saved, and the fragment under
            // FRG_DWN is looked up and shown.
            mSelectedIndex = savedInstanceState.getInt(CURR_SEL);
            switch (mSelectedIndex) {
                case 1:frg = mFragmentManager.findFragmentByTag(FRG_NEW);
                    break;
                case 2:frg = mFragmentManager.findFragmentByTag(FRG_HOT);
                    break;
                case 3:frg = mFragmentManager.findFragmentByTag(FRG_FAV);
                    break;
                case 4:frg = mFragmentManager.findFragmentByTag(FRG_DWN);
                    break;
                case 5:frg = mFragmentManager.findFragmentByTag(FRG_REC);
                    break;
                case 6:frg = mFragmentManager.findFragmentByTag(FRG_LST);
                    break;
                case 8:frg = mFragmentManager.findFragmentByTag(FRG_RER);
                    break;
                default: break;
            }
            mFragmentManager.beginTransaction().show(frg).setTransition(TRANS_ANIM).commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The search item is kept in a field so onQueryTextSubmit can collapse it; the searchable
        // info links the SearchView to the search configuration for this activity's component.
        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }
        if (searchView != null) {
            searchView.setQueryHint(null);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns true for the three items handled here and passes every other item to the
        // superclass.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.action_playlist) {
            // App.PlayList is app-wide state. When it is empty, a dialog appears instead of the
            // singing screen. The clear item empties it for every screen that reads it.
            if (App.PlayList.isEmpty()) {
                new AlertDialog.Builder(this, R.style.MyAppCompatDialogTheme)
                        .setTitle(R.string.msg_playlist_empty)
                        .setMessage(R.string.msg_add_playlist)
                        .setPositiveButton(R.string.txt_ok, null)
                        .create().show();
            } else {
                startActivity(new Intent(this, SingActivity.class));
            }
        } else if (id == R.id.action_clr_playlist) {
            App.PlayList.clear();
            Toast.makeText(this, R.string.msg_cleared_playlist,
                    Toast.LENGTH_SHORT).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // syncState runs after onCreate and any state restore so the toolbar icon matches whether
        // the drawer is open.
        mDrawerToggle.syncState();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the drawer position is stored here; the fragments themselves are saved by the
        // FragmentManager through super.
        outState.putInt(CURR_SEL, mSelectedIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, which set the title for position 1, so this re-applies the
        // highlight and title for the restored position.
        setTitle(drawerAdapter.setSelected(mSelectedIndex));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Title and highlight change at once. The fragment swap is posted 200 ms later on the main
        // thread, after closeDrawers() has started closing the drawer.
        toolbar.setTitle(drawerAdapter.setSelected(position));
        mDrawerLayout.closeDrawers();
        mSelectedIndex = position;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hides every visible fragment, each in its own transaction, so only the one shown
                // below stays visible; hidden fragments stay added and keep their state.
                for (Fragment frg : mFragmentManager.getFragments()) {
                    if (frg.isVisible()) {
                        mFragmentManager.beginTransaction().hide(frg).commit();
                    }
                }

                // Each case reuses the fragment under its tag if one exists, else creates and adds
                // it. The online lists differ only by the string passed in, and the offline lists
                // only by the number. Positions 0 and 7 are sub-headers and have no case.
                switch (position) {
                    case 1:
                        frgNewSong = mFragmentManager.findFragmentByTag(FRG_NEW);
                        if (null == frgNewSong) {
                            frgNewSong = new BaseOnlineFragment("NEW");
                            mFragmentManager.beginTransaction()
                                    .add(R.id.content_frame, frgNewSong, FRG_NEW).setTransition(TRANS_ANIM).commit();
                        } else {
                            mFragmentManager.beginTransaction().show(frgNewSong)
                                    .setTransition(TRANS_ANIM).commit();
                        }
                        break;
                    case 2:
                        frgHotSong = mFragmentManager.findFragmentByTag(FRG_HOT);
                        if (null == frgHotSong) {
                            frgHotSong = new BaseOnlineFragment("HOT");
                            mFragmentManager.beginTransaction()
                                    .add(R.id.content_frame, frgHotSong, FRG_HOT).setTransition(TRANS_ANIM).commit();
                        } else {
                            mFragmentManager.beginTransaction().show(frgHotSong)
                                    .setTransition(TRANS_ANIM).commit();
                        }
                        break;
                    case 3:
                        frgFavSong = mFragmentManager.findFragmentByTag(FRG_FAV);
                        if (null == frgFavSong) {
                            frgFavSong = new BaseOfflineFragment(1);
                            mFragmentManager.beginTransaction()
                                    .add(R.id.content_frame, frgFavSong, FRG_FAV).setTransition(TRANS_ANIM).commit();
                        } else {
                            mFragmentManager.beginTransaction().show(frgFavSong)
                                    .setTransition(TRANS_ANIM).commit();
                        }
                        break;
                    case 4:
                        frgDwnSong = mFragmentManager.findFragmentByTag(FRG_DWN);
                        if (null == frgDwnSong) {
                            frgDwnSong = new BaseOfflineFragment(2);
                            mFragmentManager.beginTransaction()
                                    .add(R.id.content_frame, frgDwnSong, FRG_DWN).setTransition(TRANS_ANIM).commit();
                        } else {
                            mFragmentManager.beginTransaction().show(frgDwnSong)
                                    .setTransition(TRANS_ANIM).commit();
                        }
                        break;
                    case 5:
                        frgRecSong = mFragmentManager.findFragmentByTag(FRG_REC);
                        if (null == frgRecSong) {
                            frgRecSong = new BaseOnlineFragment("RECENT");
                            mFragmentManager.beginTransaction()
                                    .add(R.id.content_frame, frgRecSong, FRG_REC).setTransition(TRANS_ANIM).commit();
                        } else {
                            mFragmentManager.beginTransaction().show(frgRecSong)
                                    .setTransition(TRANS_ANIM).commit();
                        }
                        break;
                    case 6:
                        frgLstSong = mFragmentManager.findFragmentByTag(FRG_LST);
                        if (null == frgLstSong) {
                            frgLstSong = new BaseOnlineFragment("ALL");
                            mFragmentManager.beginTransaction()
                                    .add(R.id.content_frame, frgLstSong, FRG_LST).setTransition(TRANS_ANIM).commit();
                        } else {
                            mFragmentManager.beginTransaction().show(frgLstSong)
                                    .setTransition(TRANS_ANIM).commit();
                        }
                        break;
                    case 8:
                        frgRecord = mFragmentManager.findFragmentByTag(FRG_RER);
                        if (null == frgRecord) {
                            frgRecord = new RecordFragment();
                            mFragmentManager.beginTransaction()
                                    .add(R.id.content_frame, frgRecord, FRG_RER).setTransition(TRANS_ANIM).commit();
                        } else {
                            mFragmentManager.beginTransaction().show(frgRecord)
                                    .setTransition(TRANS_ANIM).commit();
                        }
                        break;
                }
            }
        }, 200);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Collapses the search field. Returning false lets the SearchView run its default submit,
        // which sends the search intent described by its searchable info.
        MenuItemCompat.collapseActionView(searchItem);
        return false;
    }


}
