package beldetia.marvin.services;

/**
 * A named, typed argument of a service call.
 */
public class ServiceArgument {

    /**
     * Not final. It is null until setName is called after creation.
     */
    private String name;
    private final Class<?> type;
    private final Object value;

    private ServiceArgument(Object value, Class<?> type) {
        this.value = value;
        this.type = type;
    }

    /**
     * Creates an argument of the given type holding the given value, which may be null.
     */
    public static ServiceArgument createArgumentAs(Object value, Class<?> type) {
        return new ServiceArgument(value, type);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<?> getType() {
        return type;
    }
}
