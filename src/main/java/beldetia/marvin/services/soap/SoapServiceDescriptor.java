/*
 * Describes a SOAP operation call: the WSDL URI, namespace, service name and port name are stored
 * as string properties of the base descriptor under the four key constants, while return types sit
 * in their own field. The editor fills these values in and the handler reads back the namespace,
 * WSDL URI and the base class's method name and URL to build and send a request.
 */
package beldetia.marvin.services.soap;

import beldetia.marvin.services.ServiceDescriptor;

public class SoapServiceDescriptor extends ServiceDescriptor {

    /**
     * Keys the accessors below use with the base class's getProperty and setProperty.
     */
    public static final String WSDL = "wsdl";
    public static final String NAMESPACE = "namespace";
    public static final String SERVICE = "webservice";
    public static final String PORT = "port";

    /**
     * Starts as an empty array rather than null; the setter stores whatever array it is given.
     */
    private Class<?>[] returnTypes = new Class[0];


    @Override
    public SoapServiceHandler getServiceHandler() {
        // A new handler is returned on each call.
        return new SoapServiceHandler();
    }

    public String getWsdlURI(){
        return getProperty(WSDL);
    }

    public void setWsdlURI(String wsdlUri){
        setProperty(WSDL, wsdlUri);
    }
    public String getNameSpace(){
        return getProperty(NAMESPACE);
    }

    public void setNameSpace(String namespace){
        setProperty(NAMESPACE, namespace);
    }
    public String getWebServiceName(){
        return getProperty(SERVICE);
    }
    public void setWebServiceName(String webServiceName){
        setProperty(SERVICE, webServiceName);
    }
    public String getPortName(){
        return getProperty(PORT);
    }
    public void setPortName(String portName){
        setProperty(PORT, portName);
    }

    public Class<?>[] getReturnTypes() {
        return returnTypes;
    }

    public void setReturnTypes(Class<?>[] returnTypes) {
        this.returnTypes = returnTypes;
    }
    /**
     * @return user friendly name of the service type this descriptor represents
     */
    public String getSimpleName() {
        return "SOAP RPC Service";
    }
}
