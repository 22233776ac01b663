/*
 * Tests the program end to end by starting it through its main method, finding its text field,
 * text area, list and label, and driving them with synthetic key and mouse events posted to the
 * system event queue. Dialogs opened by the program are found among the showing windows and
 * answered from the test thread. Each posting helper ends with sync() so that later assertions see
 * the effects. Files from earlier runs are deleted before each test, and the window and every
 * toolkit listener are removed after it. Log lines are checked against a fixed date and time
 * format, and the files the program writes are compared with the text area's content.
 */
package brabefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.Mixer;
import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the program as main starts it, in the scratch working directory set in the pom. Needs a
 * display (Xvfb) and a sound device (PulseAudio's null sink).
 */
public class BrabeFenTest {

    /**
     * Two digits each for year, month and day; the autosave name and the recording names expected
     * below embed it.
     */
    private static final String TODAY = new SimpleDateFormat("yyMMdd").format(new Date());
    private static final File AUTOSAVE = new File("autosave-" + TODAY + ".brabefen");
    private static final File SHORTCUTS = new File("brabefen.shortcuts");
    /**
     * Day, month and four-digit year, then the time to hundredths, a tab and the entry's text;
     * group 1 is the time and group 2 the text.
     */
    private static final Pattern LINE = Pattern.compile("\\d\\d\\.\\d\\d\\.\\d{4} (\\d\\d:\\d\\d:\\d\\d\\.\\d\\d)\t(.*)");

    /**
     * Set by start() and null until it runs; closeWindow relies on that null check for tests that
     * never start the program.
     */
    private Frame frame;
    private JTextField input;
    private JTextArea log;
    private JList list;
    private JLabel clock;

    @Before
    public void cleanDirectory() {
        // String.matches needs the whole name to match, so only saved logs, the shortcuts file and
        // recordings go, and each test starts with the default shortcuts and no autosave.
        for (File f : new File(".").listFiles()) {
            if (f.getName().matches(".*\\.brabefen|brabefen\\.shortcuts|record-.*\\.wav")) {
                f.delete();
            }
        }
    }

    @After
    public void closeWindow() throws Exception {
        // Tests that close the frame themselves leave it undisplayable, so it is not closed a
        // second time.
        if (frame != null && frame.isDisplayable()) {
            close(frame);
        }
        // Each window adds a toolkit-wide key listener that outlives it in this JVM.
        Toolkit kit = Toolkit.getDefaultToolkit();
        // Every listener on the default toolkit is removed, not only the program's, so none from
        // this test can react to the next test's events.
        for (AWTEventListener l : kit.getAWTEventListeners()) {
            kit.removeAWTEventListener(l);
        }
    }

    /**
     * Assumes main has shown the frame by the time it returns; the loop keeps the last showing
     * frame that Frame.getFrames lists.
     */
    private void start() throws Exception {
        BrabeFen.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing()) {
                frame = f;
            }
        }
        // Each field holds the first component of its type in depth-first order; the clock is the
        // first label outside the list's renderer.
        input = find(frame, JTextField.class);
        log = find(frame, JTextArea.class);
        list = find(frame, JList.class);
        clock = find(frame, JLabel.class);
        // Key events are only sent once the field has the focus, which may arrive after main
        // returns.
        waitFor(input::isFocusOwner);
    }

    private static void close(Window window) throws Exception {
        // A WINDOW_CLOSING event, as a window manager would send, runs the program's own close
        // handling, unlike a call to dispose.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        sync();
    }

    /** The components of this type, in order; not those of the list's renderer, a JLabel too. */
    private static <T> List<T> all(Container parent, Class<T> type, List<T> result) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) {
                result.add(type.cast(c));
            } else if (c instanceof Container && !(c instanceof CellRendererPane)) {
                all((Container) c, type, result);
            }
        }
        return result;
    }

    private static <T> T find(Container parent, Class<T> type) {
        List<T> found = all(parent, type, new ArrayList<T>());
        // Null when the container holds no component of the type.
        return found.isEmpty() ? null : found.get(0);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, then checks once more so a timeout
        // fails as an assertion.
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.holds());
    }

    /** Waits until the events posted so far, and the 2 ms release timers, have run. */
    private static void sync() throws Exception {
        // The first call returns once all events already queued have run; the pause lets the short
        // timers fire and post their events, which the second call then flushes.
        EventQueue.invokeAndWait(() -> { });
        Thread.sleep(30);
        EventQueue.invokeAndWait(() -> { });
    }

    private void post(int id, int code, int modifiers, char ch, int location) {
        // Built with the text field as source and the current time as the event time.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new KeyEvent(input, id, System.currentTimeMillis(), modifiers, code, ch, location));
    }

    private void key(int code, int modifiers) throws Exception {
        // Only pressed and released, with no typed event, so no character reaches the field's
        // text.
        post(KeyEvent.KEY_PRESSED, code, modifiers, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
        post(KeyEvent.KEY_RELEASED, code, modifiers, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
        sync();
    }

    private void type(String text) throws Exception {
        for (char ch : text.toCharArray()) {
            // All characters are posted before a single sync, as typed events without key codes.
            post(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 0, ch, KeyEvent.KEY_LOCATION_UNKNOWN);
        }
        sync();
    }

    private void numpad(int id) throws Exception {
        // The caller chooses press or release, so a test can hold the numpad key for as long as it
        // needs.
        post(id, KeyEvent.VK_NUMPAD1, 0, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_NUMPAD);
        sync();
    }

    private void enter(String text) throws Exception {
        type(text);
        key(KeyEvent.VK_ENTER, 0);
    }

    /** Ctrl and the key, as the keyboard sends them; the release is left to the dialog. */
    private void ctrl(int code) throws Exception {
        // No sync or release here; the caller waits for the dialog that the shortcut opens.
        post(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT);
        post(KeyEvent.KEY_PRESSED, code, InputEvent.CTRL_DOWN_MASK, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
    }

    private void clickRow(int row, int modifiers) throws Exception {
        // The bounds are read before the event is queued; the click lands 5 pixels inside the
        // cell, and invokeLater keeps the test thread free while a handler that opens a modal
        // dialog holds the event thread.
        Rectangle cell = list.getCellBounds(row, row);
        EventQueue.invokeLater(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), modifiers, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1)));
    }

    /** Waits for the showing dialog that holds a component of this type. */
    private static <T> T dialog(Class<T> type) throws Exception {
        // The list carries the found component out of the lambda.
        List<T> found = new ArrayList<T>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing windows are searched; the first one holding such a component wins.
                T c = w.isShowing() ? find(w, type) : null;
                if (c != null) {
                    found.add(c);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Answers the option pane that is showing: types the text, if any, and clicks the button. */
    private void answer(String text, String button) throws Exception {
        click(text, button);
        refocus();
    }

    private static void click(String text, String button) throws Exception {
        JOptionPane pane = dialog(JOptionPane.class);
        // Runs on the event thread; the text, if given, goes into the pane's first text field.
        EventQueue.invokeAndWait(() -> {
            if (text != null) {
                find(pane, JTextField.class).setText(text);
            }
            for (AbstractButton b : all(pane, AbstractButton.class, new ArrayList<AbstractButton>())) {
                // Every button whose text equals the name is clicked; if none matches, the pane
                // stays open.
                if (b.getText().equals(button)) {
                    b.doClick();
                }
            }
        });
        sync();
    }

    /** A window manager gives the focus back when a dialog closes; Xvfb has none, so click the field. */
    private void refocus() throws Exception {
        // The request must run on the event thread, and the focus may only arrive after later
        // events.
        EventQueue.invokeAndWait(input::requestFocus);
        waitFor(input::isFocusOwner);
    }

    private void saveAs(String name) throws Exception {
        ctrl(KeyEvent.VK_S);
        JFileChooser chooser = dialog(JFileChooser.class);
        // invokeLater, because approving the file may make the program show a modal question that
        // would block a waiting caller.
        EventQueue.invokeLater(() -> {
            chooser.setSelectedFile(new File(name).getAbsoluteFile());
            chooser.approveSelection();
        });
        sync();
    }

    private String row(int index) throws Exception {
        String[] text = new String[1];
        // String.valueOf turns a null element into "null" rather than throwing.
        EventQueue.invokeAndWait(() -> text[0] = String.valueOf(list.getModel().getElementAt(index)));
        return text[0];
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The log's lines, each checked against the format: group 1 the time, group 2 the text. */
    private List<Matcher> lines() throws Exception {
        List<Matcher> lines = new ArrayList<Matcher>();
        // Empty lines are skipped; every other line must match the format or the test fails with
        // that line as its message.
        for (String line : log.getText().split("\n")) {
            if (!line.isEmpty()) {
                Matcher m = LINE.matcher(line);
                assertTrue(line, m.matches());
                lines.add(m);
            }
        }
        return lines;
    }

    private Matcher lastLine() throws Exception {
        List<Matcher> lines = lines();
        // Throws if the log holds no line.
        return lines.get(lines.size() - 1);
    }

    private String lastText() throws Exception {
        return lastLine().group(2);
    }

    /** The last line's time, in hundredths, lies between these two moments. */
    private void assertLoggedBetween(long from, long to) throws Exception {
        // Both bounds are formatted with milliseconds and cut to 11 characters, so 10:00:00.057
        // becomes 10:00:00.05; the fixed-width, zero-padded fields let string order stand for time
        // order within one day.
        String time = lastLine().group(1);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
        assertTrue(time, time.compareTo(format.format(new Date(from)).substring(0, 11)) >= 0);
        assertTrue(time, time.compareTo(format.format(new Date(to)).substring(0, 11)) <= 0);
    }

    @Test
    public void startOpensTheWindowWithARunningClock() throws Exception {
        start();
        assertEquals("BrabeFen 1.2", frame.getTitle());
        assertTrue(frame.getIconImage().getWidth(null) > 0);
        assertTrue(SwingUtilities.isDescendingFrom(log, frame));
        // Twelve rows, one per function key, with defaults in the first row only among those
        // checked.
        assertEquals(12, list.getModel().getSize());
        assertEquals("F1: Mark", row(0));
        assertEquals("F12: ", row(11));
        String time = clock.getText();
        assertTrue(time, time.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d\\d"));
        // The clock must change within about five seconds.
        waitFor(() -> !clock.getText().equals(time));
    }

    @Test
    public void enterLogsTheTextWithTheTimeTypingBegan() throws Exception {
        start();
        // Below 100 ms into a second, where two-digit milliseconds once gave wrong hundredths.
        while (System.currentTimeMillis() % 1000 < 20 || System.currentTimeMillis() % 1000 > 70) {
            Thread.sleep(1);
        }
        // The two readings bracket the first keystroke; the 300 ms pause before Enter shows that
        // the logged time is the first key's, not Enter's.
        long before = System.currentTimeMillis();
        type("h");
        long after = System.currentTimeMillis();
        Thread.sleep(300);
        enter("ello");
        assertEquals("hello", lastText());
        assertLoggedBetween(before, after);
        // The autosave file holds exactly the text area's content.
        assertEquals(log.getText(), read(AUTOSAVE));
        assertEquals(1, lines().size());
    }

    @Test
    public void blankEntriesWriteNothing() throws Exception {
        start();
        // Spaces only: the field is cleared and nothing is logged, and Enter on an empty field
        // logs nothing either.
        enter("   ");
        assertEquals("", input.getText());
        key(KeyEvent.VK_ENTER, 0);
        assertEquals("", log.getText());
        // File.length gives 0 for an empty file and for a missing one alike.
        assertEquals(0, AUTOSAVE.length());
    }

    @Test
    public void typingFreezesTheClockAndEscapeRestartsItThenClears() throws Exception {
        start();
        type("x");
        // Compared by identity with Color.blue, so the program must use that constant.
        waitFor(() -> clock.getForeground() == Color.blue);
        String frozen = clock.getText();
        Thread.sleep(100);
        assertEquals(frozen, clock.getText());
        // The first Escape only restarts the clock, keeping the text; the second clears the field.
        key(KeyEvent.VK_ESCAPE, 0);
        waitFor(() -> clock.getForeground() == Color.black);
        assertEquals("x", input.getText());
        key(KeyEvent.VK_ESCAPE, 0);
        assertEquals("", input.getText());
        assertEquals(Color.black, clock.getForeground());

        // Ctrl alone also freezes the clock; it is still frozen after 4.5 s and turns black again
        // within the next five seconds.
        key(KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
        waitFor(() -> clock.getForeground() == Color.blue);
        Thread.sleep(4500);
        assertEquals(Color.blue, clock.getForeground());
        waitFor(() -> clock.getForeground() == Color.black);
    }

    @Test
    public void functionKeysLogTheirSlotsOrNames() throws Exception {
        start();
        // Each beep starts the program's open output line.
        AtomicInteger beeps = new AtomicInteger();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            for (Line line : AudioSystem.getMixer(info).getSourceLines()) {
                // Other line events add 0, so only START events are counted.
                line.addLineListener(e -> beeps.addAndGet(e.getType() == LineEvent.Type.START ? 1 : 0));
            }
        }
        key(KeyEvent.VK_F1, 0);
        assertEquals("Mark", lastText());
        waitFor(() -> beeps.get() == 1);
        // An empty slot logs its key name; the count still at 1 after 300 ms shows that it gives
        // no beep.
        key(KeyEvent.VK_F5, 0);
        assertEquals("F5", lastText());
        Thread.sleep(300);
        assertEquals(1, beeps.get());
        key(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("Shift-F3", lastText());
        assertEquals(log.getText(), read(AUTOSAVE));
    }

    @Test
    public void ctrlFKeyAndRowClicksEditShortcuts() throws Exception {
        start();
        // Ctrl with a function key opens an input pane; OK stores the text in that key's slot.
        ctrl(KeyEvent.VK_F3);
        answer("Note", "OK");
        assertEquals("F3: Note", row(2));
        // A Shift click edits the shifted slot of row 1, while a cancelled edit of row 2 changes
        // nothing.
        clickRow(1, InputEvent.SHIFT_DOWN_MASK);
        answer("Later", "OK");
        clickRow(2, 0);
        answer("Lost", "Cancel");
        assertEquals("F3: Note", row(2));
        // Keys are written as codes in key order, 112 being VK_F1; the shifted F2 entry, 131185,
        // lies 131072 above F2's 113.
        assertEquals("112=Mark\n113=Milestone\n114=Note\n131185=Later\n", read(SHORTCUTS));
        key(KeyEvent.VK_F3, 0);
        assertEquals("Note", lastText());
        key(KeyEvent.VK_F2, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("Later", lastText());
    }

    @Test
    public void aClearedShortcutLogsTheKeyName() throws Exception {
        // Loading this file leaves F3 as the only stored shortcut, so clearing it leaves the file
        // empty.
        write(SHORTCUTS, "3=Note\n");
        start();
        ctrl(KeyEvent.VK_F3);
        answer("", "OK");
        // A cleared slot shows the bare key name, without a colon.
        assertEquals("F3", row(2));
        assertEquals("", read(SHORTCUTS));
        key(KeyEvent.VK_F3, 0);
        assertEquals("F3", lastText());
    }

    @Test
    public void holdingShiftShowsTheShiftedSlots() throws Exception {
        write(SHORTCUTS, "131184=Shifted\n");
        start();
        // Only the Shift press is posted, so the shifted slots stay listed, as S1 to S12, until
        // the release.
        post(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT);
        sync();
        assertEquals("S1: Shifted", row(0));
        assertEquals("S12: ", row(11));
        post(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT, 0, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT);
        sync();
        assertEquals("F1: ", row(0));
    }

    @Test
    public void shortcutsLoadFromTheFileInTheirFormat() throws Exception {
        // Spaces around the equals sign are accepted; a named key, an empty text and a line
        // starting with a hash leave their rows empty.
        write(SHORTCUTS, "3 = Note\n12=Twelve\n131186=Shifted F3\nF4=Skipped\n5=\n# 6=Comment\n");
        start();
        assertEquals("F1: ", row(0));
        assertEquals("F3: Note", row(2));
        assertEquals("F4: ", row(3));
        assertEquals("F5: ", row(4));
        assertEquals("F6: ", row(5));
        assertEquals("F12: Twelve", row(11));
        key(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("Shifted F3", lastText());
    }

    @Test
    public void todaysAutosaveIsShownAndContinued() throws Exception {
        // Today's file is shown unchanged, and new entries are appended to it.
        String earlier = "01.01.2026 10:00:00.00\tEarlier\n";
        write(AUTOSAVE, earlier);
        start();
        assertEquals(earlier, log.getText());
        enter("later");
        assertEquals(log.getText(), read(AUTOSAVE));
        assertEquals("later", lastText());
    }

    @Test
    public void ctrlNStartsANewLogOnYes() throws Exception {
        start();
        enter("old");
        ctrl(KeyEvent.VK_N);
        // No keeps the log; Yes below empties both the log and the autosave file.
        answer(null, "No");
        assertEquals("old", lastText());
        ctrl(KeyEvent.VK_N);
        answer(null, "Yes");
        assertEquals("", log.getText());
        assertEquals(0, AUTOSAVE.length());
        enter("new");
        assertEquals(log.getText(), read(AUTOSAVE));
    }

    @Test
    public void ctrlSMovesTheLogToTheChosenFile() throws Exception {
        start();
        enter("one");
        saveAs("saved.brabefen");
        refocus();
        // Saving moves the log: the autosave file is gone, and later entries go to the chosen
        // file, which holds the whole log.
        assertFalse(AUTOSAVE.exists());
        enter("two");
        assertEquals(log.getText(), read(new File("saved.brabefen")));
        assertEquals(2, lines().size());
        // The file autosave is writing to already, overwritten with the same log.
        saveAs("saved.brabefen");
        answer(null, "No");
        enter("three");
        assertEquals(log.getText(), read(new File("saved.brabefen")));
    }

    @Test
    public void ctrlSResumesAnAutosaveThatCouldNotOpen() throws Exception {
        // A directory in the autosave's place cannot be opened as a file; a second thread answers
        // the resulting message so that the answer does not wait for start() to return.
        assertTrue(AUTOSAVE.mkdir());
        Thread ok = new Thread(() -> {
            try {
                click(null, "OK");
            } catch (Exception ex) {
            }
        });
        ok.start();
        start();
        ok.join();
        enter("one");
        saveAs("saved.brabefen");
        refocus();
        enter("two");
        assertEquals(log.getText(), read(new File("saved.brabefen")));
    }

    @Test
    public void anExistingFileAsksToAppendOverwriteOrCancel() throws Exception {
        File existing = new File("existing.brabefen");
        String old = "01.01.2026 10:00:00.00\tOld\n";
        write(existing, old);
        start();
        enter("one");
        String one = log.getText();
        saveAs(existing.getName());
        answer(null, "Cancel");
        assertEquals(old, read(existing));
        saveAs(existing.getName());
        // Closing the question's window has the same effect as Cancel: the file is unchanged and
        // the autosave file still exists.
        close(SwingUtilities.getWindowAncestor(dialog(JOptionPane.class)));
        refocus();
        assertEquals(old, read(existing));
        assertTrue(AUTOSAVE.exists());
        saveAs(existing.getName());
        // Yes appends the log to the file and then shows the file's whole content in the log.
        answer(null, "Yes");
        assertEquals(old + one, read(existing));
        assertEquals(old + one, log.getText());
        assertFalse(AUTOSAVE.exists());
        File other = new File("other.brabefen");
        write(other, old);
        saveAs(other.getName());
        // No replaces the file's content with the log.
        answer(null, "No");
        assertEquals(old + one, read(other));
        enter("two");
        assertEquals(log.getText(), read(other));
    }

    @Test
    public void numpadRecordsAudioWithMarkers() throws Exception {
        start();
        numpad(KeyEvent.KEY_PRESSED);
        String started = lastText();
        // The recording's name follows the date with six digits.
        assertTrue(started, started.matches("Audio: record-" + TODAY + "-\\d{6}\\.wav"));
        File wav = new File(started.substring("Audio: ".length()));
        Thread.sleep(1500);
        numpad(KeyEvent.KEY_RELEASED);
        numpad(KeyEvent.KEY_PRESSED);
        assertEquals("Audio marker", lastText());
        Thread.sleep(300);
        numpad(KeyEvent.KEY_RELEASED);
        // After the first marker's stop timer has run out, and before this release's one.
        Thread.sleep(500);
        numpad(KeyEvent.KEY_PRESSED);
        // The start line and two marker lines.
        assertEquals(3, lines().size());
        long released = System.currentTimeMillis();
        numpad(KeyEvent.KEY_RELEASED);
        Thread.sleep(300);
        assertEquals("Audio marker", lastText());
        waitFor(() -> lastText().equals("Audio stopped"));
        // The stop comes later, but its line carries a time within 200 ms of the release.
        assertLoggedBetween(released, released + 200);
        // The recording must end up with a readable header and at least one frame.
        waitFor(() -> AudioSystem.getAudioFileFormat(wav).getFrameLength() > 0);
    }

    /** Run by the next test in a JVM that reaches no sound server: a numpad press, then the log. */
    public static void main(String[] args) throws Exception {
        // Output only goes to standard output, which the parent test requires to be empty; exit 0
        // ends the process despite any threads still running.
        BrabeFenTest test = new BrabeFenTest();
        test.start();
        test.numpad(KeyEvent.KEY_PRESSED);
        System.out.print(test.log.getText());
        System.exit(0);
    }

    @Test
    public void withNoSoundDeviceTheNumpadLogsNothing() throws Exception {
        File output = new File("no-sound.txt");
        // The same Java binary and classpath run this class's main in a new process.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), BrabeFenTest.class.getName());
        // Points the sound client at a path where no server listens.
        builder.environment().put("PULSE_SERVER", "/nonexistent");
        Process process = builder.redirectOutput(output).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Waits at most 30 seconds; destroy is harmless once the process has ended and stops it
        // otherwise.
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        process.destroy();
        assertTrue(ended);
        assertEquals(0, process.exitValue());
        assertEquals("", read(output));
    }

    @Test
    public void closingEndsThreadsAndClosesFiles() throws Exception {
        // Threads already running before start are ignored in the check below.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        start();
        numpad(KeyEvent.KEY_PRESSED);
        File wav = new File(lastText().substring("Audio: ".length()));
        Thread.sleep(300);
        close(frame);
        assertFalse(frame.isDisplayable());
        waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Any new non-daemon thread still alive, other than those named AWT-, keeps the
                // condition false.
                if (!before.contains(t) && t.isAlive() && !t.isDaemon() && !t.getName().startsWith("AWT-")) {
                    return false;
                }
            }
            return true;
        });
        // Lists this process's open descriptors on Linux; none may still point at the autosave or
        // the recording.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String target = fd.getCanonicalPath();
            assertFalse(target, target.endsWith(AUTOSAVE.getName()) || target.endsWith(wav.getName()));
        }
        // The length must stay the same for 300 ms, showing that nothing still writes to the
        // recording.
        long length = wav.length();
        Thread.sleep(300);
        assertEquals(length, wav.length());
        assertTrue(AudioSystem.getAudioFileFormat(wav).getFrameLength() >= 0);
    }
}
