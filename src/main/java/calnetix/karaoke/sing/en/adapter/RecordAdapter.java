/*
 * Lists saved recordings in song_item rows, each with an overflow button that opens a popup menu.
 * onClick stores the tapped Record in selRec, and onMenuItemClick then uses it either to start the
 * PlayRecord service or to confirm a deletion from the database, the disk and the list. The list
 * given to the constructor is kept by reference, so addAll, clear and deletions change the
 * caller's list as well.
 */
package calnetix.karaoke.sing.en.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Record;
import calnetix.karaoke.sing.en.service.PlayRecord;

import java.io.File;
import java.util.List;

public class RecordAdapter extends BaseAdapter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private List<Record> mObjects;
    private LayoutInflater layoutInflater;
    private Context mContext;
    /**
     * Created with the adapter's context and used here only to remove record rows.
     */
    private DatabaseHelper db;
    /**
     * Set on each overflow tap and read later by the menu handler and the delete dialog; it is the
     * only link between those listeners.
     */
    private Record selRec;

    public RecordAdapter(Context context, List<Record> object) {
        this.mObjects = object;
        // The context must be an Activity, or this cast throws ClassCastException.
        this.layoutInflater = ((Activity) context).getLayoutInflater();
        this.mContext = context;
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
        // Ids are positions, not record ids; getItemById looks records up by getRecId instead.
        return position;
    }

    /**
     * Linear search by record id; returns the first match, or null when no record has that id.
     */
    public Record getItemById(long id){
        for (Record r:mObjects
             ) {
            if (r.getRecId()==id)
                return r;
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
            holder.btnActions = (ImageButton) convertView.findViewById(R.id.btn_song_menu);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Record record = mObjects.get(position);

        holder.lblLyrics.setText(record.getLyrics());
        holder.lblName.setText(record.getName());
        // The listener and the position tag are set on every bind because a recycled row may now
        // show a different record; onClick reads the tag back as the list index.
        holder.btnActions.setOnClickListener(this);
        holder.btnActions.setTag(position);

        return convertView;
    }

    public void addAll(List<Record> objects){
        this.mObjects.addAll(objects);
        notifyDataSetChanged();
    }

    public void clear(){
        mObjects.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The tag is the position stored in getView, so selRec is the record shown in the tapped
        // row.
        selRec = mObjects.get((int) v.getTag());

        PopupMenu popup = new PopupMenu(mContext, v);
        popup.inflate(R.menu.record);
        popup.setOnMenuItemClickListener(this);
        popup.getMenu();
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_listen:
                Intent intent = new Intent(mContext, PlayRecord.class);
                // The record travels as the rec2play extra with action PLAY; stopService is called
                // first so a running PlayRecord is ended before the new start request.
                intent.setAction("PLAY");
                intent.putExtra("rec2play", selRec);
                mContext.stopService(intent);
                mContext.startService(intent);
                return true;
            case R.id.action_del:
                AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.MyAppCompatDialogTheme).
                        setTitle(R.string.msg_del_record_title).
                        setMessage(R.string.msg_del_song_msg).
                        setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes in a fixed order: the database row, the audio file at
                                // getPath, then the list entry, followed by a redraw and a toast.
                                db.remRecord(selRec);
                                File f = new File(selRec.getPath());
                                f.delete();
                                mObjects.remove(selRec);
                                notifyDataSetChanged();
                                Toast.makeText(mContext, R.string.msg_del_song_succ, Toast.LENGTH_SHORT).show();
                            }
                        }).
                        setNegativeButton(R.string.txt_no, null).create();
                dialog.show();
                return true;
            default:
                // Ids this menu does not handle return false so other handlers can still act on
                // them.
                return false;
        }
    }


    private static class ViewHolder {
        private TextView lblLyrics;
        private TextView lblName;
        private ImageButton btnActions;
    }
}
