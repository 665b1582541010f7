/*
 * Invokes a SOAP operation through SAAJ. The request body holds one element named after the
 * descriptor's method in its namespace, with a child element per descriptor argument whose text
 * comes from the positional call values. The request is posted to the descriptor's URL; a fault
 * reply becomes an exception, and a normal reply is parsed with a WSDLProcessor built from the
 * descriptor's WSDL URI. Every exception is printed and rethrown as a ServiceException.
 */
package beldetia.marvin.services.soap;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import java.net.URL;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

public class SoapServiceHandler extends ServiceHandler<SoapServiceDescriptor> {

    public <T> T callService(SoapServiceDescriptor descriptor, Object... args) throws ServiceException {
        try {
            // The cast is unchecked, so a result of the wrong type fails with a ClassCastException
            // in the caller, outside this try.
            return (T) sendRequest(descriptor, args);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException(e);
        }
    }

    private Object sendRequest(SoapServiceDescriptor descriptor, Object[] args) throws Exception{

        // Create SOAP Connection
        SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
        SOAPConnection soapConnection = soapConnectionFactory.createConnection();
        try {
            SOAPFactory sf = SOAPFactory.newInstance();
            MessageFactory messageFactory = MessageFactory.newInstance();
            SOAPMessage msg = messageFactory.createMessage();


            MimeHeaders headers = msg.getMimeHeaders();
            headers.addHeader("SOAPAction", descriptor.getNameSpace()+descriptor.getMethodName());

            SOAPPart soapPart = msg.getSOAPPart();

            SOAPEnvelope envelope = soapPart.getEnvelope();

            envelope.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");

            SOAPHeader header = envelope.getHeader();
            // The empty header is removed, so the envelope carries only a body.
            header.detachNode();

            SOAPBody body = envelope.getBody();
            SOAPElement soapElement = body.addBodyElement(
                    envelope.createName(
                            descriptor.getMethodName(),
                            null,
                            descriptor.getNameSpace()
                    )
            );

            // Call values are matched to descriptor arguments by position. Extra values are
            // ignored, too few raise an index error that is wrapped in a ServiceException, and a
            // null value is sent as the text "null".
            int i=0;
            for (ServiceArgument arg : descriptor.getArguments()){
                soapElement.addChildElement(
                        sf.createElement(arg.getName(), null, descriptor.getNameSpace())
                                .addTextNode(String.valueOf(args[i++]))
                );
            }
            // Commits the header and content changes to the message before it is sent.
            msg.saveChanges();



            URL endpoint = new URL(descriptor.getURL());
            SOAPMessage reply = soapConnection.call(msg, endpoint);
            // A SOAP fault is the service's failure, not its result.
            if (reply.getSOAPBody().hasFault()) {
                throw new SOAPException(reply.getSOAPBody().getFault().getFaultString());
            }

            // The WSDL is loaded again on every call in order to read the reply.
            Object[] result = new WSDLProcessor(descriptor.getWsdlURI()).getValueOf(reply);


            return unwrapResult(result);
        } finally {
            // Closed on success and on failure alike.
            soapConnection.close();
        }
    }

    /**
     * A single value is returned bare, several come back as the array, and null or an empty array
     * are returned as they are.
     */
    private Object unwrapResult(Object[] result) {
        if (result == null){
            return null;
        } else if (result.length == 1){
            return result[0];
        } else {
            return result;
        }
    }
}
