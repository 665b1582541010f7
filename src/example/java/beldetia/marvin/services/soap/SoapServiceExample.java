/*
 * Example host: the host application that loads this service type is not to be had, so this window
 * does its part. It shows the editor, takes the preferred name and description the editor offers,
 * and calls the service that the editor describes with comma-separated argument values.
 */
package beldetia.marvin.services.soap;

import java.awt.BorderLayout;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * A single window that lets a user describe a SOAP call in the editor and run it, with no other
 * host around it.
 */
public class SoapServiceExample {

    public static void main(String[] args) {
        // Builds the window on the event dispatch thread, where Swing components are meant to be
        // created and changed.
        SwingUtilities.invokeLater(SoapServiceExample::show);
    }

    private static void show() {
        final SoapServiceDescriptorEditor editor = new SoapServiceDescriptorEditor();
        final JTextField nameField = new JTextField();
        final JLabel descriptionLabel = new JLabel(" ");
        final JTextField valuesField = new JTextField();
        final JButton callButton = new JButton("Call");
        final JTextArea resultArea = new JTextArea(4, 40);
        resultArea.setEditable(false);
        resultArea.setLineWrap(true);
        callButton.setEnabled(false);

        // "EditorValid" is fired on the editor's component, not through its PropertyChangeSupport,
        // so the listener goes on the component, and the button is enabled only while the editor
        // reports itself valid.
        editor.getEditor().addPropertyChangeListener("EditorValid", e -> callButton.setEnabled(editor.isValid()));
        // String.valueOf turns a null new value into the text "null" rather than failing.
        editor.getPropertyChangeSupport().addPropertyChangeListener("PreferredName",
                e -> nameField.setText(String.valueOf(e.getNewValue())));
        editor.getPropertyChangeSupport().addPropertyChangeListener("PreferredDescription",
                e -> descriptionLabel.setText(String.valueOf(e.getNewValue())));

        callButton.addActionListener(e -> {
            // The descriptor is read at click time; the button is enabled only while the editor is
            // valid, which is when getDescriptor gives a descriptor.
            final SoapServiceDescriptor descriptor = editor.getDescriptor();
            // A blank field gives no arguments; otherwise the text is split on commas, with the
            // whitespace around them removed, so " 2 , 40 " becomes {"2", "40"}, and every value
            // stays a String.
            final Object[] values = valuesField.getText().trim().isEmpty()
                    ? new Object[0] : valuesField.getText().trim().split("\\s*,\\s*");
            resultArea.setText("Calling " + descriptor.getURL() + " ...");
            // The call runs on a worker thread so the window keeps responding; done() runs back on
            // the event thread, where resultArea may be changed.
            new SwingWorker<Object, Void>() {
                @Override
                protected Object doInBackground() throws Exception {
                    return descriptor.getServiceHandler().callService(descriptor, values);
                }

                @Override
                protected void done() {
                    try {
                        resultArea.setText(String.valueOf(get()));
                    } catch (ExecutionException ex) {
                        // ExecutionException wraps whatever doInBackground threw, such as a
                        // ServiceException, so the message of its cause is shown.
                        resultArea.setText("Error: " + ex.getCause().getMessage());
                    } catch (InterruptedException ex) {
                        resultArea.setText("Interrupted");
                    }
                }
            }.execute();
        });

        JPanel top = new JPanel(new BorderLayout(4, 4));
        top.add(new JLabel("Name: "), BorderLayout.WEST);
        top.add(nameField, BorderLayout.CENTER);
        top.add(descriptionLabel, BorderLayout.SOUTH);

        JPanel bottom = new JPanel(new BorderLayout(4, 4));
        bottom.add(new JLabel("Values: "), BorderLayout.WEST);
        bottom.add(valuesField, BorderLayout.CENTER);
        bottom.add(callButton, BorderLayout.EAST);
        bottom.add(resultArea, BorderLayout.SOUTH);

        // A new descriptor is made only to get the title from its simple name.
        JFrame frame = new JFrame(new SoapServiceDescriptor().getSimpleName());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(top, BorderLayout.NORTH);
        frame.add(editor.getEditor(), BorderLayout.CENTER);
        frame.add(bottom, BorderLayout.SOUTH);
        frame.setSize(640, 560);
        frame.setVisible(true);
    }
}
