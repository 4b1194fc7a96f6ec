package calnetix.karaoke.sing.en.control;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leff.midi.util.Byte2String;

import calnetix.karaoke.sing.en.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plays a karaoke MIDI file through MediaPlayer and shows its lyrics in time: the current line, with
 * the syllables already due in the accent colour, and the next line under it.
 */
public class KaraokePlayer extends LinearLayout implements MediaPlayer.OnCompletionListener, Runnable {

    public interface KaraokePlayerEvent {
        void onProcessing();

        void onPlaying();

        void onCompleted();
    }

    /**
     * Microseconds a quarter note until the file's first tempo event.
     */
    private static final int DEFAULT_TEMPO = 500000;
    /**
     * How often, in ms, the shown lyrics follow the player's position.
     */
    private static final int REFRESH = 50;

    private final TextView lblLine;
    private final TextView lblNextLine;
    private KaraokePlayerEvent mListener;
    private String mMediaPath;
    private MediaPlayer mPlayer;
    private List<List<Lyric>> mLines;

    /**
     * A syllable and when it is sung: in ticks while the file is read, then in ms from the start.
     */
    static class Lyric {
        final long time;
        final String text;

        Lyric(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    public KaraokePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        lblLine = addLine(28);
        lblNextLine = addLine(22);
    }

    private TextView addLine(int textSize) {
        TextView lbl = new TextView(getContext());
        lbl.setGravity(Gravity.CENTER);
        lbl.setTextColor(Color.WHITE);
        lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        addView(lbl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return lbl;
    }

    public void setOnKaraokeEventListener(KaraokePlayerEvent listener) {
        mListener = listener;
    }

    public void setMediaPath(String path) {
        mMediaPath = path;
    }

    public void startKaraoke() {
        stopKaraoke();
        mListener.onProcessing();
        try {
            mLines = readLyrics(mMediaPath);
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setDataSource(mMediaPath);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            // A file that can't be read or played ends like a finished song.
            Log.e("@ksing", "Can not play " + mMediaPath, e);
            onCompletion(mPlayer);
            return;
        }
        run();
        mListener.onPlaying();
    }

    public void stopKaraoke() {
        removeCallbacks(this);
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopKaraoke();
        mListener.onCompleted();
    }

    /**
     * Shows the line being sung at the player's position and the line after it, then comes again.
     */
    @Override
    public void run() {
        long pos = mPlayer.getCurrentPosition();
        int cur = 0;
        for (int i = 0; i < mLines.size(); i++) {
            if (mLines.get(i).get(0).time <= pos) cur = i;
        }
        lblLine.setText(cur < mLines.size() ? lineText(mLines.get(cur), pos) : "");
        lblNextLine.setText(cur + 1 < mLines.size() ? lineText(mLines.get(cur + 1), -1) : "");
        postDelayed(this, REFRESH);
    }

    private CharSequence lineText(List<Lyric> line, long pos) {
        StringBuilder text = new StringBuilder();
        int due = 0;
        for (Lyric l : line) {
            text.append(l.text);
            if (l.time <= pos) due = text.length();
        }
        SpannableString s = new SpannableString(text);
        if (due > 0) {
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), 0, due,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /**
     * The file's lyric events (meta 0x05) on every track, in lines: a lyric that starts with '/' or
     * '\' begins a new line, and the mark is not shown. Times follow the tempo events (meta 0x51).
     */
    static List<List<Lyric>> readLyrics(String path) throws IOException {
        List<Lyric> lyrics = new ArrayList<>();
        TreeMap<Long, Integer> tempos = new TreeMap<>();
        int division;
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
        try {
            if (in.readInt() != 0x4D546864) throw new IOException("Not a MIDI file: " + path); // "MThd"
            int headerLength = in.readInt();
            in.readUnsignedShort(); // format
            int tracks = in.readUnsignedShort();
            division = in.readUnsignedShort(); // ticks a quarter note
            in.skipBytes(headerLength - 6);
            for (int t = 0; t < tracks; t++) {
                if (in.readInt() != 0x4D54726B) throw new IOException("Bad MIDI track: " + path); // "MTrk"
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                readTrack(ByteBuffer.wrap(data), lyrics, tempos);
            }
        } finally {
            in.close();
        }

        Collections.sort(lyrics, new Comparator<Lyric>() {
            @Override
            public int compare(Lyric a, Lyric b) {
                return Long.compare(a.time, b.time);
            }
        });
        List<List<Lyric>> lines = new ArrayList<>();
        for (Lyric l : lyrics) {
            String text = l.text;
            boolean newLine = text.startsWith("/") || text.startsWith("\\");
            if (newLine) text = text.substring(1);
            if (newLine || lines.isEmpty()) lines.add(new ArrayList<Lyric>());
            lines.get(lines.size() - 1).add(new Lyric(toMillis(l.time, tempos, division), text));
        }
        return lines;
    }

    private static void readTrack(ByteBuffer buf, List<Lyric> lyrics, Map<Long, Integer> tempos) {
        long tick = 0;
        int status = 0;
        while (buf.hasRemaining()) {
            tick += readVarLen(buf);
            int b = buf.get(buf.position()) & 0xFF;
            if (b == 0xFF) { // meta event: type, length, data
                buf.get();
                int type = buf.get() & 0xFF;
                byte[] meta = new byte[readVarLen(buf)];
                buf.get(meta);
                if (type == 0x05) {
                    lyrics.add(new Lyric(tick, Byte2String.convert(meta)));
                } else if (type == 0x51) {
                    tempos.put(tick, (meta[0] & 0xFF) << 16 | (meta[1] & 0xFF) << 8 | (meta[2] & 0xFF));
                }
            } else if (b == 0xF0 || b == 0xF7) { // system exclusive: length, data
                buf.get();
                int length = readVarLen(buf);
                buf.position(buf.position() + length);
            } else {
                if (b >= 0x80) { // else running status: the last status byte goes on
                    status = b;
                    buf.get();
                }
                // program change and channel pressure carry one data byte, the others two
                buf.position(buf.position() + ((status & 0xE0) == 0xC0 ? 1 : 2));
            }
        }
    }

    private static int readVarLen(ByteBuffer buf) {
        int value = 0;
        int b;
        do {
            b = buf.get() & 0xFF;
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    private static long toMillis(long tick, TreeMap<Long, Integer> tempos, int division) {
        long micros = 0;
        long last = 0;
        long tempo = DEFAULT_TEMPO;
        for (Map.Entry<Long, Integer> e : tempos.headMap(tick, true).entrySet()) {
            micros += (e.getKey() - last) * tempo / division;
            last = e.getKey();
            tempo = e.getValue();
        }
        micros += (tick - last) * tempo / division;
        return micros / 1000;
    }
}
