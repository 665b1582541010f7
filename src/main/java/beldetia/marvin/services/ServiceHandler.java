package beldetia.marvin.services;

/**
 * Calls the service that a descriptor of type D describes.
 */
public abstract class ServiceHandler<D extends ServiceDescriptor> {

    /**
     * Calls the service with the given argument values, in the order of the descriptor's arguments.
     */
    public abstract <T> T callService(D descriptor, Object... args) throws ServiceException;
}
