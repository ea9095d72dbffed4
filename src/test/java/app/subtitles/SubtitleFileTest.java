/*
 * Tests how SubtitleFile parses timed and untimed text blocks, and what codes locateCue returns
 * and which cue it leaves active. Also covers retiming and saving cues, choosing a charset from
 * the encoding flag, and rebuilding cues by sentence. The last tests check that files are closed
 * and that unsaved edits survive a load that fails. The load helper writes text in a chosen
 * charset to a temp file before SubtitleFile reads it, and its loadFile result is ignored.
 */
package app.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SubtitleFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private SubtitleFile load(String text, String charset, int encoding) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(charset));
        SubtitleFile subs = new SubtitleFile();
        subs.loadFile(f.getPath(), encoding);
        return subs;
    }

    private static String timed(int n, int fromSec) {
        return n + "\n00:00:0" + fromSec + ",000 --> 00:00:0" + (fromSec + 1) + ",000\nLine " + n + "\n\n";
    }

    private SubtitleFile fiveCues() throws Exception {
        String text = "";
        // Cues 0 to 3 cover 1-2, 3-4, 5-6 and 7-8 s; the fifth covers 9-10 s and ends without a
        // blank line, so the file's last block is read at end of input.
        for (int i = 1; i <= 4; i++) text += timed(i, 2 * i - 1);
        return load(text + "5\n00:00:09,000 --> 00:00:10,000\nLast\n", "UTF-8", 1);
    }

    private static String line(SubtitleFile subs, int cue) {
        return subs.getCues().get(cue).lines.get(0);
    }

    @Test
    public void parsesNumberedAndUntimedBlocksAndStripsTags() throws Exception {
        // The middle block has no number or time line and still becomes a cue, while the italic
        // tags around Hello must be removed.
        SubtitleFile subs = load(timed(1, 1).replace("Line 1", "<i>Hello</i>") + "Just text\n\n"
                + timed(3, 5), "UTF-8", 1);
        assertEquals(3, subs.getCues().size());
        assertEquals("Hello", line(subs, 0));
        assertEquals(1000, subs.getCues().get(0).startTime);
        assertEquals(2000, subs.getCues().get(0).endTime);
        assertEquals("Just text", line(subs, 1));
        // Times are in milliseconds, and the untimed block keeps an end time of 0.
        assertEquals(0, subs.getCues().get(1).endTime);
        assertEquals(5000, subs.getCues().get(2).startTime);
    }

    @Test
    public void locateCueCodesAndActiveIndex() throws Exception {
        SubtitleFile subs = fiveCues();
        // locateCue keeps the active cue between calls, so each result depends on the previous
        // one: 2500 ms (between cues 0 and 1) gives 3, 3500 ms (inside cue 1) gives 1, and 4500 ms
        // (after cue 1) gives 0.
        assertEquals(3, subs.locateCue(2500));
        assertEquals(1, subs.locateCue(3500));
        assertEquals(1, subs.getActiveIndex(true));
        assertEquals(0, subs.locateCue(4500));
        // After the gap at 4500 ms, passing true gives -1 while false still reports cue 1.
        assertEquals(-1, subs.getActiveIndex(true));
        assertEquals(1, subs.getActiveIndex(false));
        // 20000 ms lies past the last cue, which ends at 10000.
        assertEquals(2, subs.locateCue(20000));
    }

    @Test
    public void lastCueStaysActiveWhileItPlays() throws Exception {
        SubtitleFile subs = fiveCues();
        for (int pos : new int[] {9500, 9700, 9900}) {
            subs.locateCue(pos);
            // Positions 9500, 9700 and 9900 all fall inside the last cue (9000 to 10000 ms), so
            // repeated calls must keep index 4.
            assertEquals(4, subs.getActiveIndex(false));
        }
    }

    @Test
    public void retimedCueSurvivesSaveAndReload() throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), (timed(1, 1) + "Just text\n").getBytes("UTF-8"));
        SubtitleFile subs = new SubtitleFile();
        subs.loadFile(f.getPath(), 1);
        // Retimes cue 1, the untimed block; after reloading, its end is expected 5000 ms after the
        // new start, at 17000.
        subs.setCueStartTime(12000, 1);
        subs.save();
        SubtitleFile again = new SubtitleFile();
        again.loadFile(f.getPath(), 1);
        assertEquals(2, again.getCues().size());
        assertEquals(1000, again.getCues().get(0).startTime);
        assertEquals("Just text", line(again, 1));
        assertEquals(12000, again.getCues().get(1).startTime);
        assertEquals(17000, again.getCues().get(1).endTime);
    }

    @Test
    public void encodingOneIsUtf8OtherwiseWindows1251() throws Exception {
        assertEquals("Привет", line(load("Привет\n", "UTF-8", 1), 0));
        // The same Cyrillic text is read back correctly only when flag 1 meets UTF-8 bytes and
        // flag 0 meets windows-1251 bytes.
        assertEquals("Привет", line(load("Привет\n", "windows-1251", 0), 0));
    }

    @Test
    public void rebuildSplitsSentencesAndKeepsEllipsis() throws Exception {
        SubtitleFile subs = load("Hi.\n\nReally?\n", "UTF-8", 1);
        // Two one-sentence blocks stay as two cues, and the question mark comes back as a full
        // stop.
        subs.rebuildCues();
        assertEquals(2, subs.getCues().size());
        assertEquals("Hi.", line(subs, 0));
        assertEquals("Really.", line(subs, 1));
        subs = load("Wait... Go now.\n", "UTF-8", 1);
        // The split must fall after the ellipsis, not inside it.
        subs.rebuildCues();
        assertEquals("Wait...", line(subs, 0));
        assertEquals("Go now.", line(subs, 1));
    }

    private static boolean isOpen(File f) throws Exception {
        // Scans this process's descriptor links in /proc/self/fd, a Linux-only place, for one
        // pointing at the file's real path.
        for (String fd : new File("/proc/self/fd").list()) {
            try {
                if (Files.readSymbolicLink(new File("/proc/self/fd", fd).toPath()).equals(f.toPath().toRealPath())) return true;
            } catch (IOException closed) { }
        }
        return false;
    }

    @Test
    public void loadAndSaveLeaveNoFileOpen() throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), timed(1, 1).getBytes("UTF-8"));
        SubtitleFile subs = new SubtitleFile();
        subs.loadFile(f.getPath(), 1);
        assertFalse(isOpen(f));
        // A retimed cue gives save something to write, so its file handle is checked as well.
        subs.setCueStartTime(3000, 0);
        subs.save();
        assertFalse(isOpen(f));
    }

    @Test
    public void editsThatCannotBeSavedAreKeptUntilTheyAre() throws Exception {
        File dir = tmp.newFolder();
        File a = new File(dir, "a.srt");
        Files.write(a.toPath(), timed(1, 1).getBytes("UTF-8"));
        SubtitleFile subs = new SubtitleFile();
        subs.loadFile(a.getPath(), 1);
        subs.setCueStartTime(3000, 0);
        // Removing the file and its folder makes the pending edit impossible to write.
        a.delete();
        dir.delete();
        String b = tmp.newFile().getPath();
        // Loading another file fails while the edit cannot be saved, and the edited start time
        // stays in memory.
        assertFalse(subs.loadFile(b, 1));
        assertEquals(3000, subs.getCues().get(0).startTime);
        dir.mkdir();
        // Once the folder exists again the load succeeds, and the pending edit is written to a.srt
        // first.
        assertTrue(subs.loadFile(b, 1));
        assertTrue(new String(Files.readAllBytes(a.toPath()), "UTF-8").contains("00:00:03,000"));
    }
}
