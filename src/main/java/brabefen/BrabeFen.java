/*
 * Runs a Swing window for timestamped event logging: text typed into the bottom field, or a string
 * bound to an F1–F12 slot, becomes a dated line in the log area and is appended and flushed to an
 * autosave file. One application-wide key listener drives everything: Ctrl or the first typed
 * character freezes the clock so a line carries the moment it began, Enter logs it, Escape thaws
 * the clock or clears the field, Ctrl+N and Ctrl+S reset or relocate the log, and numpad keys
 * start audio recording and take markers. The event thread, the clock refresher thread and the
 * empty-field watcher thread all share fixedTime, where 0 means the clock runs live. The
 * constructor's order matters: shortcuts are loaded before the list model reads them, and the log
 * area exists before the autosave file is read into it.
 */
package brabefen;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.AbstractListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Логгер событий с одной строкой для ввода.
 */
public class BrabeFen extends JFrame {

    /**
     * Версия программы
     */
    private static final String VERSION = "1.2";
    /**
     * Шаблон имени файла для автосохранения
     */
    private static final String AUTOSAVE_FILE = "autosave-%s.brabefen";
    /**
     * Имя файла с шорткатами
     */
    private static final String SHORTCUTS_FILE = "brabefen.shortcuts";
    /**
     * как долго ждать, когда панель ввода опустеет, 
     * чтобы сбросить таймер на ноль
     */
    private static final int WAIT_UNTIL_TIMER_RESET = 5000;
    /**
     * Код модификатора шифта
     */
    private static final int SHIFT_MODIFIER = 1<<17;
    /**
     * Область логов
     */
    private JTextArea logArea;
    /**
     * Строка ввода
     */
    private JTextField inputArea;
    /**
     * Поток часов
     */
    private ClockUpdater clock;
    /**
     * Лист с шорткатами, который можно редактировать
     */
    private JList shortcutList;
    /**
     * Модель листа с шорткатами
     */
    private ShortcutListModel shortcutModel;
    /**
     * Хранилище шорткатов по ID
     */
    private Map<Integer, String> shortcuts;
    /**
     * Файл автосохранения
     */
    private File saveFile;
    /**
     * Поток для автосохранения логов на диск
     */
    private Writer autosave;
    /**
     * true, если имя файла автосохранения 
     * было изменено вручную (или было чтение из файла)
     */
    boolean changedSaveName;
    /**
     * В эту переменную устанавливается время,
     * которое надо считать текущим. Если 0,
     * то возвращается текущее системное время
     */
    private long fixedTime = 0;
    /**
     * поток, который снова запускает часы, если они остановлены,
     * а поле ввода пусто дольше 5 секунд
     */
    private final EmptyDocumentTimer inputTimer = new EmptyDocumentTimer();

    /**
     * Steps run in a fixed order: shortcuts must exist before the list model built in createGUI
     * renders them, logArea must exist before loadAutosave fills it, and the file is read before
     * it is reopened for appending, so restarting on the same day continues that day's log.
     */
    public BrabeFen() {
        super("BrabeFen " + VERSION);
        loadIcon();
        loadShortcuts();
        setContentPane(createGUI());
        pack();
        resetAutosaveName();
        loadAutosave();
        initAutosave(true);
    }
    
    /**
     * Builds the default name from a six-digit year-month-day stamp in the working directory, so
     * each day gets its own autosave file; clearing the flag marks the name as not chosen by the
     * user.
     */
    private void resetAutosaveName() {
        String fileName = String.format(AUTOSAVE_FILE, new SimpleDateFormat("yyMMdd").format(new Date()));
        saveFile = new File(fileName);
        changedSaveName = false;
    }

    /**
     * Builds the log area and shortcut list side by side above a row holding the clock label and
     * input field, and starts the clock and empty-field threads.
     */
    private JPanel createGUI() {
        logArea = new JTextArea();
        logArea.setEditable(false);
        // Neither the log nor the shortcut list takes focus, so typing always lands in the input
        // field.
        logArea.setFocusable(false);
        JScrollPane logScroller = new JScrollPane(logArea, 
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        logScroller.setMinimumSize(new Dimension(200, 100));

        shortcutModel = new ShortcutListModel();
        shortcutList = new JList(shortcutModel);
        shortcutList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        shortcutList.setFocusable(false);
        shortcutList.addMouseListener(new ShortcutListMouseListener());
        shortcutList.setMinimumSize(new Dimension(200, 100));

        JLabel clockLabel = new JLabel("00:00:00.00");
        clockLabel.setBorder(new EmptyBorder(2, 8, 4, 8));

        clock = new ClockUpdater(clockLabel);
        // The clock refresher runs on its own thread for the life of the window; windowClosing
        // stops it.
        new Thread(clock).start();

        // Final so the window listener can reach its Sound and close the audio lines on exit.
        final CtrlKeyListener keyListener = new CtrlKeyListener();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Ending both loops, the sound lines and the writer lets the program exit once the
                // frame is disposed.
                clock.stop();
                // Interrupting ends EmptyDocumentTimer either in its sleep or at its interrupted()
                // check.
                inputTimer.interrupt();
                keyListener.sound.destroy();
                if (autosave != null) {
                    try {
                        autosave.close();
                    } catch (IOException ex) {
                    }
                }
            }
        });

        inputArea = new JTextField();
        // Registered with the Toolkit rather than the field, so it sees key events from every
        // component in the application, not only the input field.
        Toolkit.getDefaultToolkit().addAWTEventListener(keyListener, AWTEvent.KEY_EVENT_MASK);
        inputArea.getDocument().addDocumentListener(new InputDocumentListener());
        // Started only after inputArea is assigned, because its loop reads the field's document.
        inputTimer.start();

        JPanel content = new JPanel(new BorderLayout());
        JPanel bottomRow = new JPanel(new BorderLayout());
        JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, logScroller, shortcutList);
        // A weight of 1 gives all extra width to the log when the window grows.
        splitter.setResizeWeight(1);

        bottomRow.add(clockLabel, BorderLayout.WEST);
        bottomRow.add(inputArea, BorderLayout.CENTER);
        
        content.add(splitter, BorderLayout.CENTER);
        content.add(bottomRow, BorderLayout.SOUTH);
        content.setMinimumSize(new Dimension(400, 300));
        content.setPreferredSize(new Dimension(600, 500));
        return content;
    }

    /**
     * Looks up the icon next to this class's package; any failure is ignored and the default icon
     * stays.
     */
    private void loadIcon() {
        try {
            URL url = getClass().getResource("brabefen.png");
            Toolkit kit = Toolkit.getDefaultToolkit();
            Image img = kit.createImage(url);
            setIconImage(img);
        } catch (Exception ex) {
        }
    }

    /**
     * A readable file in the working directory wins over the copy bundled as a resource; when
     * neither exists only F1 and F2 get default texts. Read errors leave whatever was parsed so
     * far.
     */
    private void loadShortcuts() {
        shortcuts = new TreeMap<Integer, String>();
        File shortcutsFile = new File(SHORTCUTS_FILE);
        try {
            InputStream shortcutsStream;
            if (shortcutsFile.canRead()) {
                shortcutsStream = new FileInputStream(shortcutsFile);
            } else {
                shortcutsStream = getClass().getResourceAsStream(SHORTCUTS_FILE);
            }
            if (shortcutsStream != null) {
                // Accepts lines like "3 = Milestone" or "114=Text"; lines that do not match are
                // skipped.
                Pattern shortcutPattern = Pattern.compile("(\\d+)\\s*=\\s*(.+)");
                BufferedReader reader = new BufferedReader(new InputStreamReader(shortcutsStream, "UTF8"));
                while (reader.ready()) {
                    String line = reader.readLine();
                    if (line == null) break;
                    Matcher matcher = shortcutPattern.matcher(line);
                    if (matcher.matches()) {
                        int code = Integer.parseInt(matcher.group(1));
                        // Small numbers name F-key slots: "3" becomes 3 + VK_F1 - 1 = VK_F3 (114).
                        // Larger numbers are used as raw key codes, which is how saveShortcuts
                        // writes them, e.g. 114 or a shifted 114 + 131072.
                        if (code <= 12) {
                            code += KeyEvent.VK_F1 - 1;
                            if (matcher.group(1).equals("S")) {
                                code += SHIFT_MODIFIER;
                            }
                        }
                        shortcuts.put(code, matcher.group(2));
                    }
                }
                reader.close();
                shortcutsStream.close();
            } else {
                shortcuts.put(KeyEvent.VK_F1, "Mark");
                shortcuts.put(KeyEvent.VK_F2, "Milestone");
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Rewrites the whole file from the map in key order; slots whose text is null or empty are
     * left out, which is how a cleared shortcut disappears from the file.
     */
    private void saveShortcuts() {
        File shortcutsFile = new File(SHORTCUTS_FILE);
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(shortcutsFile), "UTF8"));
            for (Integer code : shortcuts.keySet()) {
                String value = shortcuts.get(code);
                if (value != null && !value.isEmpty()) {
                    writer.append(String.valueOf(code)).append('=').append(value);
                    writer.newLine();
                }
            }
            writer.close();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(getRootPane(), "Failed to save shortcuts into " + SHORTCUTS_FILE,
                    "BrabeFen", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Replaces the log area's contents with the current saveFile if it can be read, and leaves the
     * caret at the end so new lines stay in view.
     */
    private void loadAutosave() {
        logArea.setText("");
        if (saveFile.canRead()) {
            try {
                Reader reader = new InputStreamReader(new FileInputStream(saveFile), "UTF8");
                logArea.read(reader, null);
                logArea.setCaretPosition(logArea.getDocument().getLength());
                reader.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * On failure autosave stays null, so later lines reach only the log area and clearLog skips
     * reopening the file.
     */
    private void initAutosave(boolean append) {
        autosave = null;
        try {
            autosave = new OutputStreamWriter(new FileOutputStream(saveFile, append), "UTF8");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(getRootPane(), "Could not open " + saveFile.getName() + " for writing, autosave is disabled.",
                    "BrabeFen", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The whole visible log is written to the new file first. Only after that succeeds is the old
     * writer closed and the old file deleted, unless it is the new file, so a failed write leaves
     * the current autosave in use.
     */
    private void moveAutosave(File newFile) {
        boolean append = false;
        // The append-or-overwrite question is asked only for a non-empty file. New or empty files
        // are written without asking, and Cancel or closing the question changes nothing.
        if (newFile.exists() && newFile.canWrite() && newFile.length() > 0) {
            int result = JOptionPane.showConfirmDialog(getRootPane(), "File " + newFile.getName() + " exists, append log to it instead of overwriting?",
                    "BrabeFen", JOptionPane.YES_NO_CANCEL_OPTION);
            if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                return;
            }
            append = (result == JOptionPane.YES_OPTION);
        }
        try {
            // Writes the visible log; with append chosen it lands after the file's existing
            // content.
            Writer writer = new OutputStreamWriter(new FileOutputStream(newFile, append), "UTF8");
            try {
                logArea.write(writer);
            } finally {
                writer.close();
            }
            if (autosave != null) {
                autosave.close();
            }
            try {
                if (!newFile.getCanonicalFile().equals(saveFile.getCanonicalFile())) {
                    // Comparing canonical paths avoids deleting the file just written when the
                    // chosen file is the current autosave under another spelling.
                    saveFile.delete();
                }
            } catch (Exception ex) {
            }
            saveFile = newFile;
            changedSaveName = true;
            if (append) {
                // After appending, the file holds its earlier content plus this log, so it is read
                // back to show the combined result.
                loadAutosave();
            }
            initAutosave(true);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(getRootPane(), "Failed to save log into " + newFile.getName(),
                    "BrabeFen", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Freezing stores the current time as the moment to log; passing false sets 0, which
     * isClockStopped and appendLog read as "live".
     */
    private void stopClock(boolean stop) {
        fixedTime = stop ? System.currentTimeMillis() : 0;
    }

    private boolean isClockStopped() {
        return fixedTime > 0;
    }

    /**
     * Shared by the clock thread and the event thread; the formatters and the reused Date are only
     * touched inside the synchronized methods below.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private static final Date tmpDate = new Date();

    /**
     * The pattern always yields milliseconds after a dot, e.g. "12:34:56.789", and the last digit
     * is cut to give hundredths, "12:34:56.78", matching the clock label's width.
     */
    private static synchronized String formatTime(long time) {
        tmpDate.setTime(time);
        String s = timeFormat.format(tmpDate);
        if (s.lastIndexOf('.') == s.length() - 4) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static synchronized String formatDate(long time) {
        tmpDate.setTime(time);
        return dateFormat.format(tmpDate);
    }

    /**
     * Repaints the clock label about 25 times a second: the frozen time in blue when fixedTime is
     * set, otherwise the live time in black.
     */
    private class ClockUpdater implements Runnable {

        private boolean stopping = false;
        private final JLabel clockLabel;

        public ClockUpdater(JLabel clockLabel) {
            this.clockLabel = clockLabel;
            setTime(System.currentTimeMillis());
        }

        public void stop() {
            stopping = true;
        }

        @Override
        public void run() {
            while (!stopping) {
                if (clockLabel != null) {
                    if (fixedTime > 0) {
                        setTime(fixedTime);
                        // Reference comparison with the Color constants avoids calling
                        // setForeground on every tick once the colour is set.
                        if (clockLabel.getForeground() != Color.blue) {
                            clockLabel.setForeground(Color.blue);
                        }
                    } else {
                        setTime(System.currentTimeMillis());
                        if (clockLabel.getForeground() != Color.black) {
                            clockLabel.setForeground(Color.black);
                        }
                    }
                }
                try {
                    Thread.sleep(40);
                } catch (InterruptedException ex) {
                }
            }
        }

        private void setTime(long time) {
            clockLabel.setText(formatTime(time));
        }
    }
    
    /**
     * Записывает строку в лог и в файл автосохранения
     */
    private void appendLog(long time, String text) {
        // A time of 0, as passed by shortcuts and by appendLog() on a live clock, means "now".
        if (time <= 0) {
            time = System.currentTimeMillis();
        }
        text = text.trim();
        if (text.isEmpty()) return;
        // Produces lines such as "dd.MM.yyyy 12:34:56.78<tab>text"; flushing after each line keeps
        // the file current if the program stops abruptly.
        String line = formatDate(time) + " " + formatTime(time) + "\t" + text + "\n";
        logArea.append(line);
        logArea.setCaretPosition(logArea.getDocument().getLength());
        if (autosave != null) {
            try {
                autosave.append(line);
                autosave.flush();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(getRootPane(), "Failed to write log into " + saveFile.getName(),
                        "BrabeFen", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Logs the field's text at the frozen time, i.e. when typing began or Ctrl was pressed, then
     * clears the field and lets the clock run again.
     */
    private void appendLog() {
        appendLog(fixedTime, inputArea.getText());
        inputArea.setText("");
        stopClock(false);
    }
    
    /**
     * Очищает лог и открывает файл автосохранения заново
     */
    private void clearLog() {
        // A user-chosen log file keeps its data, so only the wording differs; the default autosave
        // is about to be overwritten.
        if (JOptionPane.showConfirmDialog(getRootPane(), changedSaveName? 
                "Start the new log?" : "Clear the current log? It will all be lost, EVERYTHING!", 
                "BrabeFen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
            logArea.setText("");
            if (autosave != null) {
                try {
                    autosave.close();
                } catch (IOException ex) {
                }
                // Returns to the dated default name and opens it for overwriting, so the current
                // day's default file is truncated.
                resetAutosaveName();
                initAutosave(false);
            }
        }
    }

    /**
     * Receives every key event in the application through eventDispatched and routes presses and
     * deferred releases to keyPressed and keyReleased.
     */
    private class CtrlKeyListener implements KeyListener, AWTEventListener {

        private static final int DELAY = 1500;
        /**
         * Сколько ждать после отпускания клавиши,
         * прежде чем остановить аудиозапись
         */
        private static final int AUDIO_MARKER_DELAY = 700;
        private final Sound sound = new Sound();
        private AudioMarkerAction audioMarker;
        /**
         * Releases still waiting on their timer, keyed by key code, so a press of the same key can
         * find and cancel its pending release.
         */
        private final Map<Integer, ReleaseAction> pendingReleases = new TreeMap<Integer, ReleaseAction>();

        /**
         * Holds one deferred key release; after it runs or is cancelled its event is null and
         * later timer firings do nothing.
         */
        private class ReleaseAction implements ActionListener {

            private KeyEvent event;

            public ReleaseAction(KeyEvent event) {
                this.event = event;
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (event != null) {
                    keyReleased(event);
                    cancel();
                }
            }

            public void cancel() {
                pendingReleases.remove(event.getKeyCode());
                event = null;
            }
        }

        @Override
        public void eventDispatched(AWTEvent e) {
            if (!(e instanceof KeyEvent)) {
                return;
            }
            KeyEvent ke = (KeyEvent) e;
            if (ke.isConsumed()) {
                return;
            }
            // отпускание обрабатывается с задержкой, чтобы повторное нажатие могло его отменить
            if (ke.getID() == KeyEvent.KEY_RELEASED) {
                ReleaseAction action = new ReleaseAction(ke);
                // If a press of the same key is dispatched before this 2 ms one-shot timer fires,
                // the release is cancelled and never handled, so a held key seen as release/press
                // pairs acts as one continuous press.
                Timer timer = new Timer(2, action);
                pendingReleases.put(ke.getKeyCode(), action);
                timer.setRepeats(false);
                timer.start();
            } else if (ke.getID() == KeyEvent.KEY_PRESSED) {
                ReleaseAction action = pendingReleases.remove(ke.getKeyCode());
                if (action != null) {
                    action.cancel();
                }
                keyPressed(ke);
            }
        }

        /**
         * Turns an F-key press into a shortcut slot: Ctrl+F opens the editor, otherwise the stored
         * text is logged with a beep.
         */
        private void useShortcut(KeyEvent e) {
            int code = mapNumLockCode(e);
            // A zero code, as mapNumLockCode gives for the NumLock key, does nothing.
            if (code <= 0) {
                return;
            }
            // Adding SHIFT_MODIFIER (131072) keeps shifted slots apart from plain key codes:
            // Shift+F3 is VK_F3 + 131072, named "Shift-F3" as in editShortcut.
            String name = KeyEvent.getKeyText(code);
            if (e.isShiftDown()) {
                code += SHIFT_MODIFIER;
                name = "Shift-" + name;
            }
            if (e.isControlDown()) {
                editShortcut(code);
            } else if (shortcuts.get(code) != null) {
                appendLog(0, shortcuts.get(code));
                sound.beep(1000);
            } else {
                // An unset or cleared slot logs the key's name.
                appendLog(0, name);
            }
        }

        /**
         * Numpad keys may report navigation codes; these are turned into the matching digit codes,
         * e.g. End becomes VK_NUMPAD1 and Delete becomes VK_DECIMAL, while keys outside the numpad
         * keep their code.
         */
        private int mapNumLockCode(KeyEvent e) {
            if (e.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD) {
                return e.getKeyCode();
            }
            int code = e.getKeyCode();
            if (code == KeyEvent.VK_NUM_LOCK)       code = 0;
            else if (code == KeyEvent.VK_DELETE)    code = KeyEvent.VK_DECIMAL;
            else if (code == KeyEvent.VK_INSERT)    code = KeyEvent.VK_NUMPAD0;
            else if (code == KeyEvent.VK_END)       code = KeyEvent.VK_NUMPAD1;
            else if (code == KeyEvent.VK_KP_DOWN)   code = KeyEvent.VK_NUMPAD2;
            else if (code == KeyEvent.VK_PAGE_DOWN) code = KeyEvent.VK_NUMPAD3;
            else if (code == KeyEvent.VK_KP_LEFT)   code = KeyEvent.VK_NUMPAD4;
            else if (code == KeyEvent.VK_BEGIN)     code = KeyEvent.VK_NUMPAD5;
            else if (code == KeyEvent.VK_KP_RIGHT)  code = KeyEvent.VK_NUMPAD6;
            else if (code == KeyEvent.VK_HOME)      code = KeyEvent.VK_NUMPAD7;
            else if (code == KeyEvent.VK_KP_UP)     code = KeyEvent.VK_NUMPAD8;
            else if (code == KeyEvent.VK_PAGE_UP)   code = KeyEvent.VK_NUMPAD9;
            return code;
        }

        /**
         * The empty check is taken before any branch, so Escape and Enter act on the field's state
         * at the moment of the press.
         */
        @Override
        public void keyPressed(KeyEvent e) {
            boolean isTextFieldEmpty = inputArea.getText().length() == 0;
            if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                shortcutModel.setShift(true);
            } else if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
                // Pressing Ctrl alone freezes the clock, so a following Enter logs that moment;
                // Ctrl+F, Ctrl+N and Ctrl+S also freeze it first.
                stopClock(true);
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // Escape first thaws a frozen clock; only when the clock is live does it clear
                // non-empty text.
                if (isClockStopped()) {
                    stopClock(false);
                } else if (!isTextFieldEmpty) {
                    inputArea.setText("");
                }
            } else if (e.getKeyCode() >= KeyEvent.VK_F1 && e.getKeyCode() <= KeyEvent.VK_F12) {
                useShortcut(e);
            } else if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
                // A press while a stop is pending turns the last release into a marker and keeps
                // recording; otherwise the first numpad press starts a recording and logs its file
                // name.
                if (audioMarker != null) {
                    audioMarker.cancel();
                } else if (!sound.isRecording()) {
                    String fileName = sound.startRecording();
                    if (fileName != null) {
                        appendLog(0, "Audio: " + fileName);
                    }
                }
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // An empty field logs nothing and leaves the clock as it is.
                if (!isTextFieldEmpty) {
                    appendLog();
                }
            } else if (e.getKeyCode() == KeyEvent.VK_N && e.isControlDown()) {
                clearLog();
            } else if (e.getKeyCode() == KeyEvent.VK_S && e.isControlDown()) {
                // The chooser opens in the working directory; moveAutosave handles overwrite,
                // append and cancel.
                JFileChooser fc = new JFileChooser(".");
                if (fc.showSaveDialog(getRootPane()) == JFileChooser.APPROVE_OPTION) {
                    moveAutosave(fc.getSelectedFile());
                }
            }
        }

        /**
         * Releasing a numpad key during a recording schedules a stop AUDIO_MARKER_DELAY (700 ms)
         * later, remembering the release time.
         */
        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                shortcutModel.setShift(false);
            } else if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD && sound.isRecording()) {
                // Example: release at t, press at t+300 ms logs "Audio marker" at t and recording
                // goes on; release at t+500 ms with no press by t+1200 ms stops it, logging "Audio
                // stopped" at t+500 ms.
                audioMarker = new AudioMarkerAction();
                Timer timer = new Timer(AUDIO_MARKER_DELAY, audioMarker);
                timer.setRepeats(false);
                timer.start();
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        private class AudioMarkerAction implements ActionListener {

            /**
             * Taken at construction, i.e. the moment of the numpad release, and used as the time
             * of either log line.
             */
            private long markerTime = System.currentTimeMillis();

            @Override
            public void actionPerformed(ActionEvent ae) {
                // markerTime is zeroed by cancel(), so a stop timer that fires after a marker was
                // taken leaves the recording running, and the stop timer of a later release pending.
                if (markerTime > 0) {
                    sound.stopRecording();
                    appendLog(markerTime, "Audio stopped");
                    audioMarker = null;
                }
            }

            /**
             * Logs the marker at the release time, beeps, and clears audioMarker so the next
             * release creates a fresh stop timer.
             */
            public void cancel() {
                appendLog(markerTime, "Audio marker");
                sound.beep(1000);
                markerTime = 0;
                audioMarker = null;
            }
        }
    }

    /**
     * Owns one output line for beeps and one microphone line for recordings; either is null when
     * it could not be obtained, which turns the related calls into no-ops.
     */
    private class Sound {

        private static final float SAMPLE_RATE = 8000;
        private SourceDataLine sdl;
        private TargetDataLine audioLine;

        public Sound() {
            try {
                // Beep format: 8000 samples per second, 8-bit signed, mono.
                AudioFormat af = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);
                sdl = AudioSystem.getSourceDataLine(af);
                sdl.open(af);
            } catch (LineUnavailableException | IllegalArgumentException e) {
                System.err.println("Could not open beeping device: " + e.getMessage());
                sdl = null;
            }
            
            try {
                // Recording format: 11025 Hz, 16-bit signed, mono, big-endian; the line is only
                // opened when a recording starts.
                AudioFormat af = new AudioFormat(11025, 16, 1, true, true);
                audioLine = AudioSystem.getTargetDataLine(af);
            } catch (LineUnavailableException | IllegalArgumentException e) {
                System.err.println("Could not open microphone line: " + e.getMessage());
                audioLine = null;
            }
        }
        
        /**
         * Closes the beep line and ends any running recording so the recorder thread can finish.
         */
        public void destroy() {
            if (sdl != null) {
                sdl.close();
            }
            stopRecording();
        }
        
        /**
         * Подает звуковой сигнал
         * @param hz частота
         */
        public void beep(int hz) {
            if (sdl != null) {
                // Each beep plays on its own thread so the event thread does not wait for the
                // audio.
                new Thread(new Beeper(hz)).start();
            }
        }

        /**
         * Включает аудиозапись
         * @return имя файла
         */
        public String startRecording() {
            if (audioLine != null && !isRecording()) {
                try {
                    // The WAV file goes into the working directory, named with the current date
                    // and time to the second.
                    String fileName = "record-" + new SimpleDateFormat("yyMMdd-HHmmss").format(new Date()) + ".wav";
                    audioLine.open();
                    audioLine.start();
                    new Thread(new Recorder(fileName)).start();
                    return fileName;
                } catch (LineUnavailableException e) {
                }
            }
            return null;
        }
        
        /**
         * Выключет аудиозапись
         */
        public void stopRecording() {
            // Stopping and closing the line ends the stream the Recorder thread is writing, which
            // lets AudioSystem.write return.
            if (isRecording()) {
                audioLine.flush();
                audioLine.stop();
                audioLine.close();
            }
        }

        public boolean isRecording() {
            // A line counts as recording only between start() and stop(), so a closed or
            // never-opened line reports false.
            return audioLine != null && audioLine.isRunning();
        }

        private class Beeper implements Runnable {

            private final int hz;

            public Beeper(int hz) {
                this.hz = hz;
            }

            @Override
            public void run() {
                byte[] buf = new byte[1];
                sdl.start();
                for (int i = 0; i < 800; i++) {
                    // 800 samples at 8000 Hz last 0.1 s; at 1000 Hz one period is 8000/1000 = 8
                    // samples, giving 100 sine cycles at amplitude 127.
                    double angle = i / (SAMPLE_RATE / hz) * 2.0 * Math.PI;
                    buf[0] = (byte) (Math.sin(angle) * 127);
                    sdl.write(buf, 0, 1);
                }
                // Draining waits until the samples have played before the line is stopped.
                sdl.drain();
                sdl.flush();
                sdl.stop();
            }
        }

        private class Recorder implements Runnable {

            private final String fileName;

            public Recorder(String fileName) {
                this.fileName = fileName;
            }

            @Override
            public void run() {
                // Runs on its own thread because AudioSystem.write keeps reading from the running
                // line until stopRecording ends it; write errors are ignored.
                AudioInputStream stream = new AudioInputStream(audioLine);
                try {
                    AudioSystem.write(stream, AudioFileFormat.Type.WAVE, new File(fileName));
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Freezes the clock when the first character goes into an empty field, so a line is stamped
     * with when typing began, not when Enter was pressed.
     */
    private class InputDocumentListener implements DocumentListener {

        private boolean wasEmpty = true;

        @Override
        public void changedUpdate(DocumentEvent e) {
            documentUpdated(e.getDocument());
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            documentUpdated(e.getDocument());
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            documentUpdated(e.getDocument());
        }

        private void documentUpdated(Document doc) {
            boolean isEmpty = (doc.getLength() == 0);
            // Only the empty-to-non-empty transition freezes; clearing the field sets wasEmpty
            // again, so the next line freezes anew.
            if (wasEmpty && !isEmpty && !isClockStopped()) {
                stopClock(true);
            }
            wasEmpty = isEmpty;
        }
    }

    /**
     * Polls every 500 ms and thaws the clock once it has stayed frozen with an empty field for
     * WAIT_UNTIL_TIMER_RESET (5000 ms).
     */
    private class EmptyDocumentTimer extends Thread {

        @Override
        public void run() {
            long whenReset = 0;
            try {
                while (!interrupted()) {
                    Thread.sleep(500);
                    if (isClockStopped() && inputArea.getDocument().getLength() == 0) {
                        if (whenReset == 0) {
                            // Example: Ctrl pressed at t with an empty field is first seen at a
                            // poll up to 500 ms later, so the clock thaws about 5.0 to 5.5 s after
                            // t; typing in between clears the deadline.
                            whenReset = System.currentTimeMillis() + WAIT_UNTIL_TIMER_RESET;
                        }
                    } else if (whenReset > 0) {
                        whenReset = 0;
                    }
                    if (whenReset > 0 && System.currentTimeMillis() >= whenReset) {
                        stopClock(false);
                        whenReset = 0;
                    }
                }
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Presents the twelve F-key slots, switching to the Shift slots while Shift is held.
     */
    private class ShortcutListModel extends AbstractListModel {

        private boolean isShift = false;

        public void setShift(boolean shift) {
            if (isShift != shift) {
                isShift = shift;
                // Rows 0 to 11 cover all twelve slots, so every label is redrawn.
                fireContentsChanged(this, 0, 11);
            }
        }

        @Override
        public int getSize() {
            return 12;
        }

        @Override
        public Object getElementAt(int index) {
            // Row 2 shows "F3: text" or, with Shift held, "S3: text"; an unset slot shows "F3: "
            // and a slot cleared to null shows just "F3".
            int code = getKeyCodeAt(index, isShift);
            String shortcut = "";
            if (shortcuts.containsKey(code)) {
                shortcut = shortcuts.get(code);
            }
            StringBuilder result = new StringBuilder();
            result.append(isShift? 'S' : 'F');
            result.append(index + 1);
            if (shortcut != null) {
                result.append(": ").append(shortcut);
            }
            return result.toString();
        }

        public int getKeyCodeAt(int index, boolean shift) {
            // Row index 0 maps to VK_F1, so Shift+F3 is VK_F3 + 131072, the same code useShortcut
            // builds.
            return index + KeyEvent.VK_F1 + (shift? SHIFT_MODIFIER : 0);
        }

        public void shortcutWasUpdated() {
            fireContentsChanged(this, 0, 11);
        }
    }

    /**
     * Asks for a slot's text, seeded with the current one. Cancel changes nothing; an empty answer
     * stores null, which saveShortcuts leaves out and the key name is logged instead.
     */
    private void editShortcut(int code) {
        StringBuilder result = new StringBuilder();
        // Codes above SHIFT_MODIFIER are shifted slots, e.g. 131186 is labelled "Shift-F3" using
        // the plain code 114.
        if (code > SHIFT_MODIFIER) {
            result.append("Shift-");
        }
        result.append(KeyEvent.getKeyText(code > SHIFT_MODIFIER?
                code - SHIFT_MODIFIER : code));
        String initial = shortcuts.containsKey(code)? shortcuts.get(code) : "";
        String message = JOptionPane.showInputDialog(getRootPane(), "Enter a string for " + result.toString() +
                " shortcut:", initial);
        // вернуть список шорткатов в режим без шифта
        shortcutModel.setShift(false);
        if (message != null) {
            if (message.isEmpty()) message = null;
            shortcuts.put(code, message);
            saveShortcuts();
            shortcutModel.shortcutWasUpdated();
        }
    }

    /**
     * A left click edits the clicked row's slot, and Shift+click edits the shifted slot of that
     * row.
     */
    private class ShortcutListMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                int pos = shortcutList.locationToIndex(e.getPoint());
                // locationToIndex returns -1 when no row is found, so the range check keeps
                // invalid rows out.
                if (pos >= 0 && pos < 12) {
                    int code = shortcutModel.getKeyCodeAt(pos, e.isShiftDown());
                    editShortcut(code);
                }
            }
        }
    }

    public static void main(String[] args) {
        JFrame frame = new BrabeFen();
        // Disposing rather than exiting means the process ends only after windowClosing has
        // stopped the background threads.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
    }

}
