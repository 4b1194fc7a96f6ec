package calnetix.karaoke.sing.en.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import calnetix.karaoke.sing.en.control.KaraokePlayer.Lyric;

import com.leff.midi.util.Byte2String;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

@RunWith(RobolectricTestRunner.class)
public class KaraokePlayerTest {

    private static void meta(Track track, int type, long tick, byte[] data) throws Exception {
        track.add(new MidiEvent(new MetaMessage(type, data, data.length), tick));
    }

    private static void lyric(Track track, long tick, String text) throws Exception {
        meta(track, 0x05, tick, text.getBytes("US-ASCII"));
    }

    @Test
    public void lyricsFromEveryTrackAreTimedByTheTempoAndSplitAtLineMarks() throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track tempo = seq.createTrack();
        meta(tempo, 0x51, 960, new byte[]{0x03, (byte) 0xD0, (byte) 0x90}); // 250,000 µs a quarter note
        Track words = seq.createTrack();
        lyric(words, 0, "/Hel");
        lyric(words, 480, "lo");
        lyric(words, 960, " world");
        lyric(words, 1440, "\\Next");
        lyric(words, 1920, "/");
        Track other = seq.createTrack();
        lyric(other, 1200, "!");
        File file = File.createTempFile("song", ".mid");
        MidiSystem.write(seq, 1, file);

        List<List<Lyric>> lines = KaraokePlayer.readLyrics(file.getPath());
        assertEquals(3, lines.size());
        String[] texts = {"Hel", "lo", " world", "!", "Next", ""};
        long[] times = {0, 500, 1000, 1125, 1250, 1500};
        List<Lyric> all = new ArrayList<>();
        for (List<Lyric> line : lines) all.addAll(line);
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], all.get(i).text);
            assertEquals(times[i], all.get(i).time);
        }
        assertEquals(4, lines.get(0).size());
    }

    @Test
    public void aToneMarkJoinsOnlyTheLetterBeforeIt() {
        // Windows-1258 lyric bytes: a letter, then a tone mark (0xCC grave) where it has one
        assertEquals("người", Byte2String.convert(new byte[]{'n', 'g', (byte) 0xFD, (byte) 0xF5, (byte) 0xCC, 'i'}));
        assertEquals("đường", Byte2String.convert(new byte[]{(byte) 0xF0, (byte) 0xFD, (byte) 0xF5, (byte) 0xCC, 'n', 'g'}));
    }

    @Test
    public void aFileThatCannotBeReadEndsLikeAFinishedSong() throws Exception {
        File file = File.createTempFile("song", ".mid");
        Files.write(file.toPath(), "not a song".getBytes("US-ASCII"));
        final List<String> events = new ArrayList<>();
        KaraokePlayer player = new KaraokePlayer(RuntimeEnvironment.getApplication(), null);
        player.setOnKaraokeEventListener(new KaraokePlayer.KaraokePlayerEvent() {
            public void onProcessing() { events.add("processing"); }
            public void onPlaying() { events.add("playing"); }
            public void onCompleted() { events.add("completed"); }
        });
        player.setMediaPath(file.getPath());
        player.startKaraoke();
        assertEquals("[processing, completed]", events.toString());
        assertFalse(player.isPlaying());
    }
}
