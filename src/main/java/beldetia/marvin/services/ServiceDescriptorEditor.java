package beldetia.marvin.services;

import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

/**
 * The editor a host shows while a user sets up a service of type D.
 */
public interface ServiceDescriptorEditor<D extends ServiceDescriptor> {

    JComponent getEditor();

    /**
     * @return the descriptor as set up in the editor, or null while it is not valid
     */
    D getDescriptor();

    void setDescriptor(D descriptor);

    /**
     * PreferredName and PreferredDescription changes are fired through this support.
     */
    PropertyChangeSupport getPropertyChangeSupport();

    boolean isValid();
}
