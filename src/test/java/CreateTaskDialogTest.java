/*
 * Drives CreateTaskDialog end to end: each test writes a fixed config.json into a fresh temporary
 * folder, opens the dialog on it, then reads or edits controls found by button text or text-field
 * border title, and checks the file afterwards. Clicks go through invokeAndWait on the event
 * thread, so an exception thrown by a button handler reaches the test wrapped in
 * InvocationTargetException. Saved output is parsed back with json-simple. On Linux the process's
 * open descriptors are scanned to check that the dialog leaves no handle on the file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateTaskDialogTest {
    /**
     * Besides the fields the dialog shows, it holds a tests array, which a save must carry over
     * unchanged.
     */
    private static final String CONFIG = "{\"name\":\"A\",\"group\":\"Round 1\",\"checker\":\"wcmp\","
            + "\"timeLimit\":2000,\"useGeneration\":false,\"isInteractive\":true,"
            + "\"truncateLongTest\":false,\"stopAtWrongAnswer\":true,\"tests\":[\"1.in\"]}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File config;
    private CreateTaskDialog dialog;

    // Opens the dialog on a task folder the way main does, modal, on the event thread.
    @Before
    public void open() throws Exception {
        File folder = tmp.newFolder();
        config = new File(folder, "config.json");
        Files.write(config.toPath(), CONFIG.getBytes());
        dialog = new CreateTaskDialog(folder.getPath() + File.separator + "config.json");
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        // The empty task runs only after the show task has been dispatched; a modal setVisible
        // blocks, but its nested event loop keeps taking queued events, so this returns once the
        // dialog is up.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(dialog.isShowing());
    }

    @After
    public void close() throws Exception {
        // Disposing on the event thread ends the modal loop that setVisible started in open.
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    // Finds a button by its text or a text field by its border's title.
    private Component find(String label, Container in) {
        for (Component c : in.getComponents()) {
            String text = c instanceof AbstractButton ? ((AbstractButton)c).getText()
                    : c instanceof JTextField ? ((TitledBorder)((JTextField)c).getBorder()).getTitle() : null;
            if (label.equals(text)) {
                return c;
            }
            // The search is depth-first in component order, so the first match wins if two
            // controls share a label.
            Component found = c instanceof Container ? find(label, (Container)c) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JTextField field(String title) {
        return (JTextField)find(title, dialog.getContentPane());
    }

    private AbstractButton button(String text) {
        return (AbstractButton)find(text, dialog.getContentPane());
    }

    private void click(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> button(text).doClick());
    }

    private JSONObject saved() throws Exception {
        return (JSONObject)new JSONParser().parse(Files.readString(config.toPath()));
    }

    // Counts the file handles this process holds open on the config file (Linux).
    private int handles() throws Exception {
        String path = config.getCanonicalPath();
        int n = 0;
        // Each entry is a link to an open file; getCanonicalPath resolves it so it can be compared
        // with the config's resolved path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            n += fd.getCanonicalPath().equals(path) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void showsTheFolderConfig() throws Exception {
        // Zero here means the dialog closed the file after reading it.
        assertEquals(0, handles());
        assertEquals("A", field("Task Name").getText());
        assertEquals("Round 1", field("Contest Name").getText());
        assertEquals("2000", field("Time Limit in ms").getText());
        assertEquals("wcmp", field("Checker Name").getText());
        assertFalse(button("Use Generator").isSelected());
        assertTrue(button("Interactive Task").isSelected());
        assertFalse(button("Truncate Long Test").isSelected());
        assertTrue(button("Stop At Wrong Answer").isSelected());
    }

    @Test
    public void okSavesEditsAndKeepsOtherKeys() throws Exception {
        field("Task Name").setText("B");
        field("Contest Name").setText("Round 2");
        field("Checker Name").setText("ncmp");
        field("Time Limit in ms").setText("500");
        button("Use Generator").setSelected(true);
        button("Interactive Task").setSelected(false);
        button("Truncate Long Test").setSelected(true);
        button("Stop At Wrong Answer").setSelected(false);
        click("OK");

        assertFalse(dialog.isVisible());
        assertEquals(0, handles());
        JSONObject obj = saved();
        assertEquals("B", obj.get("name"));
        assertEquals("Round 2", obj.get("group"));
        assertEquals("ncmp", obj.get("checker"));
        // json-simple parses whole numbers as Long, so the expected value must be 500L, not 500.
        assertEquals(500L, obj.get("timeLimit"));
        assertEquals(true, obj.get("useGeneration"));
        assertEquals(false, obj.get("isInteractive"));
        assertEquals(true, obj.get("truncateLongTest"));
        assertEquals(false, obj.get("stopAtWrongAnswer"));
        assertEquals("[\"1.in\"]", String.valueOf(obj.get("tests")));
    }

    @Test
    public void cancelLeavesTheFile() throws Exception {
        field("Task Name").setText("B");
        click("Cancel");

        assertFalse(dialog.isVisible());
        assertEquals(CONFIG, Files.readString(config.toPath()));
    }

    @Test
    public void failedOkWritesNothingAndStaysOpen() throws Exception {
        field("Time Limit in ms").setText("abc");
        // invokeAndWait wraps the exception thrown on the event thread; its cause is the failed
        // parse of "abc".
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> click("OK"));

        assertTrue(e.getCause() instanceof NumberFormatException);
        assertTrue(dialog.isShowing());
        assertEquals(CONFIG, Files.readString(config.toPath()));
        field("Time Limit in ms").setText("1500");
        // A write that fails leaves it open too.
        assertTrue(config.delete() && config.mkdir());
        click("OK");
        assertTrue(dialog.isShowing());
        // With the directory gone, OK creates the file anew and the corrected time limit is saved.
        assertTrue(config.delete());
        click("OK");
        assertEquals(1500L, saved().get("timeLimit"));
    }

    @Test
    public void columnsTakeTheirFractionsOfTheWidthLeftByGaps() {
        JTextField name = field("Task Name");
        JTextField group = field("Contest Name");
        JTextField time = field("Time Limit in ms");
        // The row has three columns and two 5-pixel gaps. The expected widths match fractions of
        // 0.25, 0.5 and 0.25 of what remains; for a 410-pixel row, left is 400, widths are 100,
        // 200 and 100, and x positions are 0, 105 and 310.
        int left = name.getParent().getWidth() - 2 * 5;
        assertEquals(0, name.getX());
        assertEquals(left / 4, name.getWidth());
        assertEquals(name.getWidth() + 5, group.getX());
        assertEquals(left / 2, group.getWidth());
        assertEquals(group.getX() + group.getWidth() + 5, time.getX());
        assertEquals(left / 4, time.getWidth());
        // Equal heights mean this row is a single grid row with no vertical insets.
        assertEquals(name.getParent().getHeight(), time.getHeight());

        JTextField checker = field("Checker Name");
        // The checker's row has one gap, so two columns, and the field takes a quarter of the
        // width left after it.
        assertEquals((checker.getParent().getWidth() - 5) / 4, checker.getWidth());
    }
}
