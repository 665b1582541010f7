/*
 * Builds a Swing panel for choosing a SOAP operation from a WSDL and turns the choice into a
 * SoapServiceDescriptor. Loading a URI, whether from the text field, the Browse button or
 * setDescriptor, hands it to a WSDLProcessor and rebuilds the operation tree: root (namespace),
 * then service, then operation. Selecting an operation node runs validate, fills the argument
 * table from the operation's input parameters, lists its ports, and fires PreferredName and
 * PreferredDescription on the shared PropertyChangeSupport. getDescriptor reads the selected path,
 * port and arguments back out. getEditor must run first, since it is where the WSDLProcessor is
 * created.
 */
package beldetia.marvin.services.soap;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ui.ArgumentEditorFactory;
import beldetia.marvin.services.ui.ServiceArgumentEditor;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SoapServiceDescriptorEditor implements ServiceDescriptorEditor<SoapServiceDescriptor> {

    private WSDLProcessor wsdlProcessor;
    /**
     * Argument types the argument editor is allowed to offer; the set cannot be modified.
     */
    private static final Set<Class<?>> supportedClasses = Collections.unmodifiableSet(new HashSet<Class<?>>(Arrays.<Class<?>>asList(
        Boolean.class, Double.class, Integer.class, String.class
    )));

    //UI elements
    private JPanel panel;
    private JTextField uriField = null;
    private JFileChooser fileChooser = null;
    private JButton browseButton = null;
    private JTree operationTree = null;
    private JComboBox portComboBox = null;
    private JSplitPane splitPane = null;
    private ServiceArgumentEditor argumentEditor = null;

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * True only while the WSDL is loaded and an operation-level node is selected; set by validate
     * and cleared by loadDescriptor on failure.
     */
    private boolean valid = false;

    /**
     * Builds the panel once and creates the WSDLProcessor that every other method uses. Row 2
     * holds the label, the URI field over columns 3 to 5 and Browse in column 7; row 4 holds the
     * port box; row 6 is the split pane across all seven columns.
     */
    public JComponent getEditor() {
        if (panel==null){
            wsdlProcessor = new WSDLProcessor();
            CellConstraints cc = new CellConstraints();
            FormLayout layout = new FormLayout(
                    "pref, 2dlu, fill:min:grow, 4dlu, pref, 2dlu, pref",
                    "2dlu, min, 2dlu, min, 2dlu, fill:min:grow, 2dlu"
            );
            // Columns 3 and 5 are grouped, so they always get the same width.
            layout.setColumnGroups(new int[][]{{3, 5}});
            panel = new JPanel(layout);
            panel.add(new JLabel("WSDL URI: "), cc.xy(1, 2));
            panel.add(getUriField(), cc.xyw(3, 2, 3));
            panel.add(getBrowseButton(), cc.xy(7, 2));
            panel.add(new JLabel("Port:"), cc.xy(1, 4));
            panel.add(getSplitPane(), cc.xyw(1, 6, 7));
            panel.add(getPortComboBox(), cc.xyw(3,4,5));
        }
        return panel;
    }

    private JTextField getUriField(){
        if (uriField == null){
            uriField = new JTextField();
            uriField.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {

                }

                public void focusLost(FocusEvent e) {
                    // The opposite component is null when focus moves to another window or
                    // application, so merely switching windows does not reload the WSDL.
                    if(e.getOppositeComponent()!=null){
                        if(!loadDescriptor()){
                            JOptionPane.showMessageDialog(getEditor(), "Can not load web service descriptor" ,
                                    "Descriptor error", JOptionPane.ERROR_MESSAGE);
                        }else{
                            refreshOperationTree();
                        }


                    }
                }
            });
            // Pressing Enter in the field runs the same load-and-refresh as leaving it.
            uriField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(!loadDescriptor()){
                        JOptionPane.showMessageDialog(getEditor(), "Can not load web service descriptor" ,
                                "Descriptor error", JOptionPane.ERROR_MESSAGE);
                    }else{
                        refreshOperationTree();
                    }

                }
            });
        }
        return uriField;
    }

    private JButton getBrowseButton(){
        if (browseButton == null){
            browseButton = new JButton("Browse");
            browseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (getFileChooser().showOpenDialog(getEditor()) == JFileChooser.APPROVE_OPTION) {
                        // The chosen file's absolute path is appended to a file URI prefix so the
                        // processor receives a URI, not a plain path.
                        getUriField().setText("file://localhost/" + getFileChooser().getSelectedFile().getAbsolutePath());
                    }
                    // Runs even when the dialog is cancelled, reloading whatever is already in the
                    // field; unlike the field's listeners it shows no error dialog.
                    loadDescriptor();
                }
            });
        }        return browseButton;
    }

   private JFileChooser getFileChooser() {
        if (fileChooser==null){
            try{
                fileChooser = new JFileChooser();
                fileChooser.setFileFilter(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        // Directories pass so the user can navigate into them; files pass when the
                        // name ends in .wsdl in any letter case.
                        return f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".wsdl");
                    }
                    @Override
                    public String getDescription() {
                        return "Web Service Descriptor (*.wsdl)";
                    }
                });
            }catch (Exception ex){

            }
        }
        return fileChooser;
    }

    private JSplitPane getSplitPane(){
        if (splitPane==null){
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                    new JScrollPane(getOperationTree()),
                    new JScrollPane(getArgumentEditor().getEditor())
            );
            // A resize weight of 1 gives all extra height to the operation tree on top.
            splitPane.setResizeWeight(1);
            // Wrapping the editor in a JScrollPane makes its parent the viewport, whose background
            // is matched so the space below the table looks the same.
            getArgumentEditor().getEditor().getParent().setBackground(getArgumentEditor().getEditor().getBackground());
        }
        return splitPane;
    }

    private JTree getOperationTree(){
        if (operationTree==null){
            operationTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
            operationTree.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            operationTree.setRootVisible(true);
            operationTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            operationTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    // Recomputes valid and fires EditorValid before the selection is acted on.
                    validate();
                    if(valid){
                        updateArguments();
                        // updateArguments may move the selection to the service node; that
                        // re-enters this listener, and the nested validate clears valid.
                        updatePorts();
                        // An unsupported operation moved the selection up to its service.
                        if (!valid) {
                            return;
                        }
                        final String name = getOperationTree().getSelectionPath().getLastPathComponent().toString();
                        // The old value is an empty string, so the event fires for every non-empty
                        // operation name, even when the same one is selected again.
                        getPropertyChangeSupport().firePropertyChange( "PreferredName" , "", name);
                        updateDescription();

                    }
                }
            });
        }
        return operationTree;
    }

    private ServiceArgumentEditor getArgumentEditor(){
        if (argumentEditor==null){
            argumentEditor = ArgumentEditorFactory.createServiceArgumentEditor(false, supportedClasses);
            final Component editor = argumentEditor.getEditor();
            if (editor instanceof JTable){
                TableModel tm = ((JTable)editor).getModel();
                tm.addTableModelListener(new TableModelListener() {
                    public void tableChanged(TableModelEvent e) {
                        // table changes are ignored
                    }
                });
            }

            PropertyChangeListener listener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                }
            };
            argumentEditor.getEditor().addPropertyChangeListener("serviceArgument", listener);
        }
        return argumentEditor;
    }

    private JComboBox getPortComboBox() {
        if (portComboBox==null){
            portComboBox = new JComboBox();
        }
        return portComboBox;
    }

    /**
     * Returns null unless an operation is selected. Path element 0 becomes the namespace, 1 the
     * service name and 2 the method name, and the endpoint URL is looked up from the selected
     * port's name.
     */
    public SoapServiceDescriptor getDescriptor() {
        if (isValid()){
            SoapServiceDescriptor sd = new SoapServiceDescriptor();
            sd.setWsdlURI(getUriField().getText());
            sd.setNameSpace(operationTree.getSelectionPath().getPath()[0].toString());
            sd.setWebServiceName(operationTree.getSelectionPath().getPath()[1].toString());
            sd.setMethodName(operationTree.getSelectionPath().getPath()[2].toString());
            sd.setURL(wsdlProcessor.getPortURL(portComboBox.getSelectedItem().toString()));
            sd.setPortName(portComboBox.getSelectedItem().toString());
            // Arguments keep the table's order; the handler later pairs them with call values by
            // position.
            for(ServiceArgument arg : getArgumentEditor().getServiceArguments()){
                sd.addArgument(arg);
            }
            return sd;
        }
        return null;
    }
    public void setDescriptor(SoapServiceDescriptor serviceDescriptor) {
        // An empty URI fails to load, which clears valid and empties the tree; the argument table
        // is then cleared and the port box disabled.
        if (serviceDescriptor == null){
            //Invalid descriptor => clear service
            getUriField().setText("");
            loadDescriptor();
            refreshOperationTree();
            updateArguments();
            updatePorts();
        }else{
            getUriField().setText(serviceDescriptor.getWsdlURI());
            loadDescriptor();
            refreshOperationTree();
            final String methodName = serviceDescriptor.getMethodName();
            // Deferred to the event thread; invokeLater tasks run in the order they are queued, so
            // this selection runs before the argument and port restore below.
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    TreeNode root = (TreeNode)getOperationTree().getModel().getRoot();
                    //setting the operation
                    for(int i=0; i<root.getChildCount();i++){
                        TreeNode serviceNode = root.getChildAt(i);
                        for(int j=0; j<serviceNode.getChildCount();j++){
                            TreeNode operationNode = serviceNode.getChildAt(j);
                            if(operationNode.toString().equals(methodName)){
                                // If several services have an operation with this name, each match
                                // replaces the selection, so the last match in tree order stays
                                // selected. Setting the path also fires the tree's selection
                                // listener.
                                getOperationTree().setSelectionPath(new TreePath(new Object[]{root, serviceNode, operationNode}));
                            }
                        }
                    }
                    updatePorts();
                    updateArguments();
                }
            });
            final String portName = serviceDescriptor.getPortName();
            final List arguments = serviceDescriptor.getArguments();
            // Runs after the selection task, so the saved arguments replace the defaults built
            // from the WSDL. A non-editable JComboBox ignores a port name that is not in its list,
            // which leaves the port chosen automatically.
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    getArgumentEditor().setServiceArguments(arguments);
                    getPortComboBox().setSelectedItem(portName);
                }
            });
        }
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Returns true when the processor accepts the URI. On success valid is left as it was until
     * the next validate. On an exception or an invalid WSDL the tree is emptied and valid cleared,
     * but no EditorValid event is fired from here.
     */
    private boolean loadDescriptor(){
        try{
            wsdlProcessor.setURI(getUriField().getText());
            if(wsdlProcessor.isValid()){
                getOperationTree().setEnabled(true);
                refreshOperationTree();
                return true;
            }
        }catch(Exception exc){
            //unable to load the descriptor
        }
        refreshOperationTree();
        valid = false;
        return false;
    }
    protected void validate(){
        boolean oldValidState = valid;
        // A path of at least three elements means an operation node is selected; the root or a
        // service node alone leaves the editor invalid.
        if (wsdlProcessor.isValid() && operationTree.getSelectionPath()!= null && operationTree.getSelectionPath().getPath().length>=3){
            valid = true;
        }else{
            valid = false;
        }
        // JComponent's boolean firePropertyChange sends nothing when the old and new states are
        // equal, so listeners only hear real changes.
        getEditor().firePropertyChange("EditorValid", oldValidState, valid);
    }

    private void refreshOperationTree(){
        if (!wsdlProcessor.isValid()){
            // A new model with a blank root replaces the old one, so the cast to DefaultTreeModel
            // below still holds on the next load.
            DefaultTreeModel dtm = new DefaultTreeModel(new DefaultMutableTreeNode());
            getOperationTree().setModel(dtm);
            return;
        }
        ((DefaultTreeModel)operationTree.getModel()).setRoot(wsdlProcessor.getOperations());
        // Expanding row 0, the root, makes the services visible straight away.
        operationTree.expandRow(0);
    }

    private void updateArguments(){
        if (valid){
            Object[] path = getOperationTree().getSelectionPath().getPath();
            // Each returned entry holds the parameter name at index 0 and a type key at index 1,
            // which is mapped to a class through WSDLProcessor.typeMap.
            List<String[]> params = wsdlProcessor.getInputParameters(
                    path[0].toString() ,
                    path[1].toString() ,
                    path[2].toString()
            );
            // Null means the operation's parameters cannot be handled. The selection moves up to
            // the service node, which re-enters the tree listener and clears valid, so the
            // recursive call below takes the branch that empties the table.
            if (params == null){
                JOptionPane.showMessageDialog(getEditor(), "The parameter-set of the operation " +
                        path[2].toString() + " is not supported yet!" ,
                        "Operation error", JOptionPane.ERROR_MESSAGE);
                getOperationTree().setSelectionPath(getOperationTree().getSelectionPath().getParentPath());
                updateArguments();
                return;
            }

            List newArgsList = new LinkedList();
            for (String[] param : params) {
                ServiceArgument arg = ServiceArgument.createArgumentAs(null, WSDLProcessor.typeMap.get(param[1]));
                arg.setName(param[0]);
                newArgsList.add(arg);
            }
            getArgumentEditor().setServiceArguments(newArgsList);
        }else{

            final Component editor = getArgumentEditor().getEditor();
            if (editor instanceof JTable){
                // The table model is cast to DefaultTableModel so its rows can be removed.
                DefaultTableModel tm = (DefaultTableModel)((JTable)editor).getModel();
                tm.setRowCount(0);
            }
        }
        // Every path, including the error recursion, ends by re-placing the divider.
        adjustDividerLocation();
    }

    private void adjustDividerLocation(){
        // Deferred so the table's row heights reflect the arguments just set.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){

                final Component editor = getArgumentEditor().getEditor();
                if (editor instanceof JTable){
                    JTable table = ((JTable)editor);
                    if (table.getRowCount() > 0){
                        // The divider sits far enough from the bottom to show the header, every
                        // row with its margin and one extra row. For example, a 400-pixel pane
                        // with a 20-pixel header and three 16-pixel rows with a 1-pixel margin
                        // gives 400 - 20 - 51 - 16 = 313.
                        int loc = getSplitPane().getHeight() - table.getTableHeader().getHeight();
                        for (int i=0; i<table.getRowCount(); i++){
                            loc = loc - table.getRowHeight(i) - table.getRowMargin();
                        }
                        loc -= table.getRowHeight();//preferred height of the editor

                        getSplitPane().setDividerLocation(loc);
                    }else{
                        if (table.isDisplayable()){
                            // With no rows the tree takes the whole height; the proportional
                            // location is set only once the table is displayable.
                            getSplitPane().setDividerLocation(1.0);
                        }
                    }
                }
            }
        });
    }
    private void updatePorts() {
        // Cleared first so an invalid selection never leaves ports from an earlier operation in
        // the list.
        portComboBox.removeAllItems();
        if(!isValid()){
            portComboBox.setEnabled(false);
            return;
        }
        portComboBox.setEnabled(true);
        Object[] path = operationTree.getSelectionPath().getPath();
        String operationName = path[2].toString();
        // Ports are looked up by operation name alone, without the namespace or service.
        List<String> portList = wsdlProcessor.getPorts(operationName);

        for(String port : portList){
            portComboBox.addItem(port);
        }
        // Adding the first port already selects it; selectSoapPort may then move the selection.
        selectSoapPort();
    }


    private void selectSoapPort(){
        DefaultComboBoxModel cmb = (DefaultComboBoxModel) getPortComboBox().getModel();

        Pattern soapVersionPat = Pattern.compile(".*soap\\s*_*v*[12|1.2]+.*",Pattern.CASE_INSENSITIVE);
        for (int i=0; i<cmb.getSize(); i++){
            if (soapVersionPat.matcher( cmb.getElementAt(i).toString()).find()){
                getPortComboBox().setSelectedIndex(i);
            }
        }
        // Runs after the first pass, so the port left selected is the last one whose name contains
        // soap in any case; when no name does, the first port added stays selected.
        Pattern soapPat = Pattern.compile(".*soap.*",Pattern.CASE_INSENSITIVE);
        for (int i=0; i<cmb.getSize(); i++){
            if (soapPat.matcher( cmb.getElementAt(i).toString()).find()){
                getPortComboBox().setSelectedIndex(i);
            }
        }
    }


    private void updateDescription() {
        Object[] path = this.operationTree.getSelectionPath().getPath();
        // Only operation nodes, at path length 3, have a description to publish.
        if (path == null || path.length != 3){
            return;
        }
        final String description = wsdlProcessor.getDescription(path[0].toString(), path[1].toString(), path[2].toString());
        // The old value is null, so the event always fires; a missing description is sent as an
        // empty string.
        getPropertyChangeSupport().firePropertyChange( "PreferredDescription" , null, description==null ? "" : description);
    }

}
