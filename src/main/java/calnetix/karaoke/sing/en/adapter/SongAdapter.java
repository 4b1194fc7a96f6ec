/*
 * Lists songs in song_item rows with an overflow menu per row to sing along, download or delete
 * the song file, add it to the shared playlist, toggle favourite, or open details. Menu choices
 * act on the song, progress bar and button captured by onClick. Downloads run in the DownLoadSong
 * AsyncTask, which saves a MIDI file to app storage, shows progress in the row and, on success,
 * persists the new state. Favourite, download and delete changes go to every OnSongEvent listener
 * in a static list shared by all instances.
 */
package calnetix.karaoke.sing.en.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import calnetix.android.lib.utility.Utility;
import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.activity.DetailActivity;
import calnetix.karaoke.sing.en.activity.SingActivity;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SongAdapter extends BaseAdapter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private List<Song> mObjects;
    private LayoutInflater layoutInflater;
    private Context mContext;
    private Song selSong;
    private ProgressBar selProg;
    private View selButton;
    /**
     * Static, so listeners receive events from every adapter instance and stay referenced until
     * remSongEvent removes them.
     */
    private static List<OnSongEvent> mEvents=new ArrayList<>();
    private DatabaseHelper db;

    /**
     * Returns the listener count after adding; a listener added twice is notified twice per event.
     */
    public static int addSongEvent(OnSongEvent e){
        mEvents.add(e);
        return mEvents.size();
    }

    /**
     * Removes one occurrence of the listener and returns how many remain.
     */
    public static int remSongEvent(OnSongEvent e){
        mEvents.remove(e);
        return mEvents.size();
    }

    public SongAdapter(Context context, List<Song> object) {
        this.mObjects = object;
        // The context must be an Activity, or this cast throws ClassCastException.
        this.layoutInflater = ((Activity) context).getLayoutInflater();
        this.mContext=context;
        db =new DatabaseHelper(mContext);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Linear search by song number; returns the first match, or null when none has that number.
     */
    public Song getSongByNumber(int num){
        for (Song s:mObjects
             ) {
            if (s.getNumber()==num)
                return s;
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(
                    R.layout.song_item, parent, false);
            holder.lblLyrics = (TextView) convertView.findViewById(R.id.lbl_lyrics);
            holder.lblName = (TextView) convertView.findViewById(R.id.lbl_name);
            holder.btnActions= (ImageButton) convertView.findViewById(R.id.btn_song_menu);
            holder.progDownload=(ProgressBar)convertView.findViewById(R.id.progDownload);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Song song = mObjects.get(position);

        holder.lblLyrics.setText(song.getLyrics());
        holder.lblName.setText(song.getName());
        // Rebound on every call because a recycled row may now hold a different song.
        holder.btnActions.setOnClickListener(this);
        holder.btnActions.setTag(position);
        // A song being downloaded shows the progress bar in place of the menu button, so a row
        // redrawn mid-download keeps that look.
        if (song.isDownloading()){
            holder.btnActions.setVisibility(View.GONE);
            holder.progDownload.setVisibility(View.VISIBLE);
        }
        else{
            holder.btnActions.setVisibility(View.VISIBLE);
            holder.progDownload.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Removes by Song equality; when the song is absent the list is unchanged but still redraws.
     */
    public void rem(Song s) {
        mObjects.remove(s);
        notifyDataSetChanged();
    }

    public void add(Song s) {
        mObjects.add(s);
        notifyDataSetChanged();
    }

    public void addAll(List<Song> objects) {
        mObjects.addAll(objects);
        notifyDataSetChanged();
    }

    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Captures the song via the position tag, the progress bar that shares the button's
        // parent, and the button itself; DownLoadSong later toggles these two views.
        selSong = mObjects.get((int) v.getTag());
        ViewGroup vg=(ViewGroup)v.getParent();
        selProg=(ProgressBar)vg.findViewById(R.id.progDownload);
        selButton=v;

        PopupMenu popup = new PopupMenu(mContext, v);
        popup.inflate(R.menu.song);
        popup.setOnMenuItemClickListener(this);
        popup.getMenu();
        // Items are addressed by index, so these lines depend on the menu's order: index 3 gets
        // the unfavourite title and index 2 the delete title when they apply.
        if (selSong.isFavorite())
            popup.getMenu().getItem(3).setTitle(R.string.action_unfav);
        if (selSong.isDownload())
            popup.getMenu().getItem(2).setTitle(R.string.action_delete);
        popup.show();
    }

    public enum SongEvent{
        FAVORITE,
        UNFAVORITE,
        DOWNLOAD,
        DELETE
    }

    public interface OnSongEvent{
        void OnEvent(Song song,SongEvent event);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_karaoke:
                Intent intent = new Intent(mContext, SingActivity.class);
                intent.putExtra("SONG", selSong);
                mContext.startActivity(intent);
                return true;
            case R.id.action_download:
                // One menu item either deletes or downloads, depending on whether the song is
                // already stored.
                if (selSong.isDownload()) {
                    AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.MyAppCompatDialogTheme).
                            setTitle(R.string.msg_del_song_title).
                            setMessage(R.string.msg_del_song_msg).
                            setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On Yes the flag is cleared and persisted, then the file
                                    // named by the song number in getFilesDir is removed, the same
                                    // name DownLoadSong writes; listeners then receive DELETE.
                                    selSong.setDownload(false);
                                    db.actDownload(false, selSong);
                                    File tmpFile = new File(mContext.getFilesDir(), String.valueOf(selSong.getNumber()));
                                    tmpFile.delete();
                                    Toast.makeText(mContext, R.string.msg_del_song_succ, Toast.LENGTH_SHORT).show();
                                    for (OnSongEvent e:mEvents
                                         ) {
                                        e.OnEvent(selSong,SongEvent.DELETE);
                                    }
                                }
                            }).
                            setNegativeButton(R.string.txt_no, null).create();
                    dialog.show();
                } else
                    new DownLoadSong(selProg, selButton, selSong).execute();
                return true;
            case R.id.action_add_to_plist:
                // Each choice appends the song to the shared App.PlayList.
                App.PlayList.add(selSong);
                Toast.makeText(mContext, R.string.msg_added_playlist, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.action_fav:
                // The flag flips first, so the database, the toast and the event all use the new
                // state: a favourite song becomes unfavourite and listeners get UNFAVORITE.
                selSong.setFavorite(!selSong.isFavorite());
                db.actFavorite(selSong.isFavorite(), selSong);
                Toast.makeText(mContext, selSong.isFavorite() ? R.string.msg_mark_fav : R.string.msg_mark_unfav, Toast.LENGTH_SHORT).show();
                for (OnSongEvent e:mEvents
                     ) {
                    e.OnEvent(selSong,selSong.isFavorite() ? SongEvent.FAVORITE :SongEvent.UNFAVORITE);
                }
                return true;
            case R.id.action_detail:
                Intent i=new Intent(mContext, DetailActivity.class);
                i.putExtra("SONG",selSong);
                mContext.startActivity(i);
                return true;
            default:
                return false;
        }
    }

    /**
     * doInBackground runs on a worker thread while onPreExecute, onProgressUpdate and
     * onPostExecute run on the UI thread; as an inner class it uses the adapter's context and
     * database.
     */
    private class DownLoadSong extends AsyncTask<Void, Integer, Boolean> {
        private final ProgressBar prog;
        private final View btn;
        private final Song song;

        public DownLoadSong(ProgressBar progDownload, View btnSongMenu, Song song) {
            prog = progDownload;
            btn = btnSongMenu;
            this.song = song;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = new StringBuilder().append("http://api.example/ekara-sing-vi.php?token=")
                    .append("YOUR_API_TOKEN")
                    .append("&act=").append("DWN_SONG")
                    .append("&song_num=").append(song.getNumber())
                    .append("&dev_tk=").append(App.getDeviceToken(mContext))
                    .append("&dev_name=").append(Uri.encode(Utility.getDeviceName()))
                    .append("&os_name=").append(Uri.encode(Utility.getOSName()))
                    .append("&app_ver=").append(Uri.encode(App.getAppVerName(mContext))).toString();
            // Uri.encode has already escaped the device name, OS name and version, so this only
            // touches spaces left in the other values, such as the device token.
            url = url.replace(" ", "+");
            // The request URL carries the API and device tokens, so only the song number is logged
            Log.d("@appdev", "Download song " + song.getNumber());
            HttpURLConnection connection = null;
            OutputStream output = null;
            try {
                URL website = new URL(url);
                connection = (HttpURLConnection) website.openConnection();
                // Only an HTTP 200 whose content type starts with audio/midi is saved; any other
                // status or type falls through to return false.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String contentType = connection.getContentType();
                    if (contentType != null && contentType.startsWith("audio/midi")) {
                        // getContentLength returns -1 when the server sends no length.
                        long fileSize = connection.getContentLength();

                        long totalDownload = 0;
                        int downloadStep = 0;
                        int count;
                        // Saved under the song number in the app's private files directory; the
                        // delete path and setPath in onPostExecute build the same name.
                        File tmpFile = new File(mContext.getFilesDir(), String.valueOf(song.getNumber()));

                        InputStream input;
                        input = connection.getInputStream();
                        output = new FileOutputStream(tmpFile.getAbsolutePath());
                        byte data[] = new byte[128];

                        while ((count = input.read(data)) != -1) {
                            totalDownload = totalDownload + count;
                            output.write(data, 0, count);
                            // a server may send no length (-1) or 0
                            if (fileSize > 0) {
                                // Percent done, computed in long: 3,200 of 12,800 bytes gives
                                // 320,000 / 12,800 = 25.
                                downloadStep = (int) (totalDownload * 100 / fileSize);
                                publishProgress(downloadStep);
                            }
                        }
                        output.flush();

                        output.close();
                        input.close();
                        // Returning inside try still runs finally; closing the already closed
                        // output there again has no effect.
                        return true;
                    }
                } else {
                    Log.d("@appdev", "Server error");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the file on every exit, including an IOException mid-copy, and releases
                // the connection.
                IOUtils.closeQuietly(output);
                if (connection != null) connection.disconnect();
            }
            // Reached on every failure: an IOException, a non-200 status, or a content type other
            // than audio/midi.
            Log.d("@appdev", "Connect to server error");
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs whatever the result, so the row's button returns and the bar hides even after a
            // failed download.
            song.setDownloading(false);
            btn.setVisibility(View.VISIBLE);
            prog.setVisibility(View.GONE);
            if (result) {
                Toast.makeText(mContext, R.string.msg_dwn_song_succ, Toast.LENGTH_SHORT).show();
                // On success the downloaded flag, file path and database row are updated before
                // listeners receive DOWNLOAD.
                song.setDownload(true);
                song.setPath(mContext.getFilesDir() + "/" + song.getNumber());
                db.actDownload(true, song);
                for (OnSongEvent e:mEvents
                        ) {
                    e.OnEvent(song,SongEvent.DOWNLOAD);
                }
            } else {
                // A failure only shows this dialog; the song's downloaded state is left as it was.
                AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.MyAppCompatDialogTheme)
                        .setTitle(R.string.msg_dwn_song_title_err)
                        .setMessage(R.string.msg_dwn_song_err)
                        .setPositiveButton(R.string.txt_ok, null)
                        .create();
                dialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marking the song lets getView show the bar if the row is redrawn; INVISIBLE keeps
            // the button's space while the bar is visible.
            song.setDownloading(true);
            btn.setVisibility(View.INVISIBLE);
            prog.setProgress(0);
            prog.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the percentage published by doInBackground.
            prog.setProgress(values[0]);
        }
    }

    /**
     * Caches the row's child views so getView skips repeated findViewById calls.
     */
    private static class ViewHolder {
        private TextView lblLyrics;
        private TextView lblName;
        private ImageButton btnActions;
        private ProgressBar progDownload;
    }

}
