/*
 * Edits a task's JSON settings file in a modal dialog. The constructor parses the JSON object at
 * the given path, copies its fields into text fields and check boxes, and keeps the parsed object
 * for the OK handler. OK writes the widget values back into that same object, overwrites the file
 * and hides the dialog. Cancel hides it without writing. main opens the dialog for a directory
 * prefix given as the first argument and exits once the modal dialog is hidden.
 */
import java.awt.GridLayout;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CreateTaskDialog extends JDialog {
    public CreateTaskDialog(String path) throws IOException, ParseException {
        super(null, "Task", ModalityType.APPLICATION_MODAL);
        JSONParser jsonParser = new JSONParser();
        JSONObject obj;
        // The reader is closed by try-with-resources. A missing file or malformed JSON propagates
        // out of the constructor, so no dialog is built.
        try (FileReader reader = new FileReader(path)) {
            obj = (JSONObject)jsonParser.parse(reader);
        }

        // These casts rely on json-simple parsing whole numbers as Long and true/false as Boolean.
        // A value of any other type throws ClassCastException here.
        String nameS = (String)obj.get("name");
        String groupS = (String)obj.get("group");
        String checkerS = (String)obj.get("checker");
        Boolean isInteractiveS = (Boolean)obj.get("isInteractive");
        Boolean useGenerationS = (Boolean)obj.get("useGeneration");
        Long timeLimitS = (Long)obj.get("timeLimit");
        Boolean truncateLongTestS = (Boolean)obj.get("truncateLongTest");
        Boolean stopAtWrongAnswerS = (Boolean)obj.get("stopAtWrongAnswer");

        setAlwaysOnTop(true);
        setResizable(false);

        // The three column fractions add up to 1.0 (0.25 + 0.50 + 0.25). The two-column config
        // layout below does the same with 0.25 + 0.75.
        VariableGridLayout variableGridLayoutInfo = new VariableGridLayout(1, 3, 5, 5);
        variableGridLayoutInfo.setColFraction(0, 0.25);
        variableGridLayoutInfo.setColFraction(1, 0.50);
        variableGridLayoutInfo.setColFraction(2, 0.25);
        JPanel info = new JPanel(variableGridLayoutInfo);
        JTextField name = new JTextField();
        name.setText(nameS);
        name.setBorder(BorderFactory.createTitledBorder("Task Name"));
        JTextField group = new JTextField();
        group.setBorder(BorderFactory.createTitledBorder("Contest Name"));
        group.setText(groupS);
        JTextField time = new JTextField();
        time.setText(String.valueOf(timeLimitS));
        time.setBorder(BorderFactory.createTitledBorder("Time Limit in ms"));
        info.add(name);
        info.add(group);
        info.add(time);

        VariableGridLayout variableGridLayoutConfig = new VariableGridLayout(1, 2, 5, 5);
        variableGridLayoutConfig.setColFraction(0, 0.25);
        variableGridLayoutConfig.setColFraction(1, 0.75);
        JPanel config = new JPanel(variableGridLayoutConfig);
        JTextField checker = new JTextField();
        checker.setBorder(BorderFactory.createTitledBorder("Checker Name"));
        checker.setText(checkerS);
        config.add(checker);

        JPanel extra = new JPanel(new GridLayout(1, 5, 5, 5));
        JCheckBox truncateLongTest = new JCheckBox("Truncate Long Test");
        truncateLongTest.setSelected(truncateLongTestS);
        JCheckBox stopAtWrongAnswer = new JCheckBox("Stop At Wrong Answer");
        stopAtWrongAnswer.setSelected(stopAtWrongAnswerS);
        JCheckBox isInteractive = new JCheckBox("Interactive Task");
        isInteractive.setSelected(isInteractiveS);
        JCheckBox useGeneration = new JCheckBox("Use Generator");
        useGeneration.setSelected(useGenerationS);
        extra.add(useGeneration);
        extra.add(isInteractive);
        extra.add(truncateLongTest);
        extra.add(stopAtWrongAnswer);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 5, 50, 50));
        JButton ok = new JButton("OK");
        // The handler mutates the object parsed above, so any keys this dialog does not edit are
        // written back unchanged.
        ok.addActionListener(e -> {
            obj.put("name", name.getText());
            obj.put("group", group.getText());
            obj.put("checker", checker.getText());
            // Non-numeric text such as "1s" makes parseLong throw. The exception leaves the
            // listener before the file is opened, so the file is untouched and the dialog stays
            // open, but the name, group and checker keys have already been changed in memory.
            obj.put("timeLimit", Long.parseLong(time.getText()));
            obj.put("isInteractive", isInteractive.isSelected());
            obj.put("useGeneration", useGeneration.isSelected());
            obj.put("truncateLongTest", truncateLongTest.isSelected());
            obj.put("stopAtWrongAnswer", stopAtWrongAnswer.isSelected());

            // FileWriter truncates the existing file before the object is written.
            try (FileWriter writer = new FileWriter(path)) {
                writer.write(obj.toJSONString());
                writer.flush();
            } catch (IOException ex) {
                // A failed write is printed and the dialog stays open, so the edits are not lost.
                ex.printStackTrace();
                return;
            }
            // Hiding a modal dialog releases the blocked setVisible(true) call in main.
            setVisible(false);
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            setVisible(false);
        });
        // The empty labels fill grid cells, so OK and Cancel sit in the second and fourth of the
        // five columns.
        buttonPanel.add(new JLabel(""));
        buttonPanel.add(ok);
        buttonPanel.add(new JLabel(""));
        buttonPanel.add(cancel);
        buttonPanel.add(new JLabel(""));

        JPanel mainPanel = new JPanel(new GridLayout(4, 1, 35, 35));
        mainPanel.add(info);
        mainPanel.add(config);
        mainPanel.add(extra);
        mainPanel.add(buttonPanel);
        add(mainPanel);

        // pack computes preferred sizes, and the fixed 900 by 350 size then overrides them.
        pack();
        setSize(900, 350);
        setLocation(400, 400);
    }

    public static void main(String[] args) throws IOException, ParseException {
        // args[0] is concatenated directly, so it must end with a separator: "tasks/a/" gives
        // "tasks/a/config.json".
        new CreateTaskDialog(args[0] + "config.json").setVisible(true);
        // Reached only after OK or Cancel hides the dialog.
        System.exit(0);
    }
}
