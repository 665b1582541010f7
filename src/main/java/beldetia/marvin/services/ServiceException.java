package beldetia.marvin.services;

/**
 * Thrown when a service can not be described or called.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString().
     */
    public ServiceException(Throwable cause) {
        super(cause);
    }
}
