package beldetia.marvin.services.ui;

import java.util.Set;

/**
 * Creates the editors of service arguments.
 */
public final class ArgumentEditorFactory {

    /**
     * No instances; the class only offers its static method.
     */
    private ArgumentEditorFactory() {
    }

    /**
     * @param namesEditable whether the user may rename the arguments
     * @param supportedClasses the types offered for the arguments
     */
    public static ServiceArgumentEditor createServiceArgumentEditor(boolean namesEditable, Set<Class<?>> supportedClasses) {
        return new ServiceArgumentEditor(namesEditable, supportedClasses);
    }
}
