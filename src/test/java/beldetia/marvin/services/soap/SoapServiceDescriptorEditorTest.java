/*
 * Drives the SOAP descriptor editor through its Swing components the way a user would: it types a
 * WSDL URI and presses Enter, then clicks operations in the tree. It then checks the tree, the
 * argument table, the port list, the events fired and the descriptor that results. The helpers
 * find components by a depth-first search of the editor's component and flatten the tree, the
 * table and the combo box into strings for comparison. load and select are package-visible so
 * SoapServiceHandlerTest can reuse them. Tests that call setDescriptor first wait on an empty
 * invokeAndWait, so that anything already queued on the event thread has run before they check.
 */
package beldetia.marvin.services.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.marvin.services.ServiceArgument;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class SoapServiceDescriptorEditorTest {

    /**
     * A relative path, naming the same file that CalculatorService reads relative to the working
     * directory.
     */
    static final String CALCULATOR_WSDL = "stubs/calculator.wsdl";
    static final String NAMESPACE = "http://example.org/calculator/";

    /** Types the URI into the editor's field and presses Enter, as a user does. */
    static SoapServiceDescriptorEditor load(String uri) {
        SoapServiceDescriptorEditor editor = new SoapServiceDescriptorEditor();
        // find returns the first JTextField in depth-first order, so the URI field must come
        // before any other text field. postActionEvent notifies the field's action listeners
        // directly, as Enter would.
        JTextField uriField = find(editor.getEditor(), JTextField.class);
        uriField.setText(uri);
        uriField.postActionEvent();
        return editor;
    }

    /** Selects the operation in the tree, as a user's click does. */
    static void select(SoapServiceDescriptorEditor editor, String operation) {
        JTree tree = find(editor.getEditor(), JTree.class);
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        // Only the first service under the root is searched. An operation name that matches
        // nothing selects nothing and raises no error, and if two operations share a name the last
        // one ends up selected.
        TreeNode service = root.getChildAt(0);
        for (int i = 0; i < service.getChildCount(); i++) {
            if (service.getChildAt(i).toString().equals(operation)) {
                // The path must hold the model's own node objects, root to operation, for the
                // selection to match a tree row.
                tree.setSelectionPath(new TreePath(new Object[]{root, service, service.getChildAt(i)}));
            }
        }
    }

    /**
     * Searches depth first, checking the component itself before its children, and returns the
     * first match, or null when there is none.
     */
    static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> tree(SoapServiceDescriptorEditor editor) {
        List<String> nodes = new ArrayList<String>();
        addNodes((TreeNode) find(editor.getEditor(), JTree.class).getModel().getRoot(), "", nodes);
        return nodes;
    }

    /**
     * Each level adds one space of indent, so the root "ns", its service " CalculatorService" and
     * the operation "  add" appear in pre-order.
     */
    private static void addNodes(TreeNode node, String indent, List<String> nodes) {
        nodes.add(indent + node);
        for (int i = 0; i < node.getChildCount(); i++) {
            addNodes(node.getChildAt(i), indent + " ", nodes);
        }
    }

    private static List<String> rows(SoapServiceDescriptorEditor editor) {
        JTable table = find(editor.getEditor(), JTable.class);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < table.getRowCount(); i++) {
            // Formats each row as "name:SimpleTypeName", such as "a:Integer".
            rows.add(table.getValueAt(i, 0) + ":" + ((Class<?>) table.getValueAt(i, 1)).getSimpleName());
        }
        return rows;
    }

    private static List<String> ports(SoapServiceDescriptorEditor editor) {
        // The first combo box found is taken as the port list.
        JComboBox<?> ports = find(editor.getEditor(), JComboBox.class);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < ports.getItemCount(); i++) {
            items.add(String.valueOf(ports.getItemAt(i)));
        }
        return items;
    }

    private static List<String> arguments(SoapServiceDescriptor descriptor) {
        List<String> arguments = new ArrayList<String>();
        for (ServiceArgument argument : descriptor.getArguments()) {
            arguments.add(argument.getName() + ":" + argument.getType().getSimpleName());
        }
        return arguments;
    }

    @Test
    public void enteringWsdlUriShowsNamespaceServicesAndOperations() {
        SoapServiceDescriptorEditor editor = load(CALCULATOR_WSDL);

        assertEquals(Arrays.asList(NAMESPACE, " CalculatorService", "  add", "  greet"), tree(editor));
    }

    @Test
    public void selectingOperationFillsArgumentsAndPortsAndFiresPreferences() {
        SoapServiceDescriptorEditor editor = load(CALCULATOR_WSDL);
        final List<String> events = new ArrayList<String>();
        // "EditorValid" comes from the component, while the second listener catches every property
        // fired through the support; the order of the events list is the order in which they were
        // fired.
        editor.getEditor().addPropertyChangeListener("EditorValid", e -> events.add("EditorValid=" + e.getNewValue()));
        editor.getPropertyChangeSupport().addPropertyChangeListener(e -> events.add(e.getPropertyName() + "=" + e.getNewValue()));

        select(editor, "add");
        select(editor, "greet");

        // "EditorValid=true" appears only once across both selections. greet fires an empty
        // description, not null, because a null value would show as "null". The table holds only
        // greet's argument, having replaced add's two.
        assertEquals(Arrays.asList("EditorValid=true", "PreferredName=add", "PreferredDescription=Adds two integers.",
                "PreferredName=greet", "PreferredDescription="), events);
        assertEquals(Arrays.asList("name:String"), rows(editor));
        assertEquals(Arrays.asList("CalculatorSoap"), ports(editor));
        // With a single port, that port is selected without any user choice.
        assertEquals("CalculatorSoap", find(editor.getEditor(), JComboBox.class).getSelectedItem());
    }

    @Test
    public void descriptorHoldsTheSelectedCall() {
        SoapServiceDescriptorEditor editor = load(CALCULATOR_WSDL);
        select(editor, "add");

        SoapServiceDescriptor descriptor = editor.getDescriptor();

        assertEquals(CALCULATOR_WSDL, descriptor.getWsdlURI());
        assertEquals(NAMESPACE, descriptor.getNameSpace());
        assertEquals("CalculatorService", descriptor.getWebServiceName());
        assertEquals("add", descriptor.getMethodName());
        assertEquals("CalculatorSoap", descriptor.getPortName());
        assertEquals("http://localhost:8080/calculator", descriptor.getURL());
        // The argument names and types come from the input parts of add, and the URL comes from
        // the WSDL's service address.
        assertEquals(Arrays.asList("a:Integer", "b:Integer"), arguments(descriptor));
    }

    @Test
    public void storedDescriptorIsRestoredInFreshEditor() throws Exception {
        SoapServiceDescriptorEditor first = load(CALCULATOR_WSDL);
        select(first, "greet");
        SoapServiceDescriptor stored = first.getDescriptor();

        SoapServiceDescriptorEditor editor = new SoapServiceDescriptorEditor();
        // The editor's component is built before setDescriptor is called, as it is in the other
        // tests.
        editor.getEditor();
        editor.setDescriptor(stored);
        SwingUtilities.invokeAndWait(() -> { });

        SoapServiceDescriptor restored = editor.getDescriptor();
        assertEquals(stored.getWsdlURI(), restored.getWsdlURI());
        assertEquals(stored.getNameSpace(), restored.getNameSpace());
        assertEquals(stored.getWebServiceName(), restored.getWebServiceName());
        assertEquals("greet", restored.getMethodName());
        assertEquals(stored.getPortName(), restored.getPortName());
        assertEquals(stored.getURL(), restored.getURL());
        assertEquals(Arrays.asList("name:String"), arguments(restored));
    }

    @Test
    public void soapPortIsChosenAmongSeveral() {
        SoapServiceDescriptorEditor editor = load("src/test/resources/mixed.wsdl");
        select(editor, "echo");

        assertEquals(Arrays.asList("MixedHttpGet", "MixedSoap"), ports(editor));
        assertEquals("MixedSoap", editor.getDescriptor().getPortName());
        assertEquals("http://localhost:8081/soap", editor.getDescriptor().getURL());
    }

    @Test
    public void noDescriptorWhileNoOperationIsSelected() {
        SoapServiceDescriptorEditor editor = load(CALCULATOR_WSDL);
        assertNull(editor.getDescriptor());

        select(editor, "add");
        JTree tree = find(editor.getEditor(), JTree.class);
        // Selecting the service node, which is the parent of the operation, clears the operation
        // selection and so takes away the descriptor.
        tree.setSelectionPath(tree.getSelectionPath().getParentPath());
        assertNull(editor.getDescriptor());
    }

    @Test
    public void clearingDescriptorEmptiesTreeTableAndPorts() throws Exception {
        SoapServiceDescriptorEditor editor = load(CALCULATOR_WSDL);
        select(editor, "add");
        SoapServiceDescriptor stored = editor.getDescriptor();

        editor.setDescriptor(null);

        // After setDescriptor(null), the URI field is empty, the tree holds only its root (size
        // 1), and the table and the port list are empty.
        assertEquals("", find(editor.getEditor(), JTextField.class).getText());
        assertEquals(1, tree(editor).size());
        assertEquals(Arrays.asList(), rows(editor));
        assertEquals(Arrays.asList(), ports(editor));
        assertNull(editor.getDescriptor());

        // A stored descriptor can be loaded again into the same editor after it has been cleared.
        editor.setDescriptor(stored);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("add", editor.getDescriptor().getMethodName());
    }
}
