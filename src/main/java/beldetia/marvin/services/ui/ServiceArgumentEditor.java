/*
 * Shows service arguments as rows of an editable two-column table and turns the rows back into
 * arguments. setServiceArguments loads each argument's name and type into the model. The user may
 * rename rows when the editor allows it, and may pick a row's type from a combo box.
 * getServiceArguments reads the rows into new arguments. The table model is the only state, so
 * argument values do not survive the trip: rebuilt arguments hold null.
 */
package beldetia.marvin.services.ui;

import beldetia.marvin.services.ServiceArgument;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * A table of service arguments, one row per argument showing its name and its type.
 */
public class ServiceArgumentEditor {

    /**
     * Column indexes shared by the model and the table; they must match the order of the header
     * array.
     */
    private static final int NAME = 0;
    private static final int TYPE = 1;

    private final DefaultTableModel model;
    private final JTable table;

    /**
     * Only the types in supportedClasses are offered, and only an argument of such a type can
     * have its type changed.
     */
    ServiceArgumentEditor(final boolean namesEditable, final Set<Class<?>> supportedClasses) {
        model = new DefaultTableModel(new Object[]{"Name", "Type"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // A type cell is editable only while its current type is in the supported set. A
                // row loaded with any other type keeps that type. Name cells follow namesEditable.
                return column == NAME ? namesEditable : supportedClasses.contains(getValueAt(row, TYPE));
            }
        };
        table = new JTable(model);
        // The combo box offers the supported classes in the set's iteration order.
        JComboBox types = new JComboBox(supportedClasses.toArray());
        types.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Shows a class by its simple name, such as "Integer", instead of Class.toString,
                // which gives "class java.lang.Integer".
                return super.getListCellRendererComponent(list, typeName(value), index, isSelected, cellHasFocus);
            }
        });
        table.getColumnModel().getColumn(TYPE).setCellEditor(new DefaultCellEditor(types));
        table.getColumnModel().getColumn(TYPE).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                setText(typeName(value));
            }
        });
    }

    private static String typeName(Object type) {
        // A null type shows as empty text; any other value is cast to Class.
        return type == null ? "" : ((Class<?>) type).getSimpleName();
    }

    public JComponent getEditor() {
        return table;
    }

    /**
     * Replaces the rows with the given arguments.
     */
    public void setServiceArguments(List arguments) {
        // The rows are cleared first, so the new arguments replace the old ones rather than being
        // added after them.
        model.setRowCount(0);
        for (Object o : arguments) {
            ServiceArgument argument = (ServiceArgument) o;
            model.addRow(new Object[]{argument.getName(), argument.getType()});
        }
    }

    /**
     * @return the arguments as the rows now stand
     */
    public List<ServiceArgument> getServiceArguments() {
        List<ServiceArgument> arguments = new LinkedList<ServiceArgument>();
        for (int row = 0; row < model.getRowCount(); row++) {
            // Rows keep no value, so each rebuilt argument gets null as its value and only the
            // row's name and type.
            ServiceArgument argument = ServiceArgument.createArgumentAs(null, (Class<?>) model.getValueAt(row, TYPE));
            argument.setName((String) model.getValueAt(row, NAME));
            arguments.add(argument);
        }
        return arguments;
    }
}
