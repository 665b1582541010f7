package beldetia.marvin.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a call to a service: its method, URL, arguments and the named properties of its type.
 */
public abstract class ServiceDescriptor {

    /**
     * An absent name gives null. Setting a name again replaces its earlier value.
     */
    private final Map<String, String> properties = new HashMap<String, String>();
    private final List<ServiceArgument> arguments = new ArrayList<ServiceArgument>();
    private String methodName;
    private String url;

    /**
     * @return the handler that calls the service this descriptor describes
     */
    public abstract ServiceHandler<?> getServiceHandler();

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void addArgument(ServiceArgument argument) {
        arguments.add(argument);
    }

    /**
     * @return the arguments in the order they were added
     */
    public List<ServiceArgument> getArguments() {
        // The live list is returned, so a caller's changes alter this descriptor's arguments.
        return arguments;
    }
}
