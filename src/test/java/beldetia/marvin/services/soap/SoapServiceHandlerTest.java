/*
 * Calls SOAP operations end to end against CalculatorService, which is started in this JVM on a
 * free port. The editor loads the WSDL over HTTP from that server. The tests check the decoded
 * replies, and check that a fault or an unreachable URL ends in a ServiceException.
 */
package beldetia.marvin.services.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.marvin.services.ServiceException;

import calculator.CalculatorService;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;

public class SoapServiceHandlerTest {

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port. The socket closes on return, so
        // CalculatorService can then bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the stand-in service on a free port and loads its WSDL into an editor. */
    private static SoapServiceDescriptorEditor served() throws Exception {
        int port = freePort();
        // main returns once the server has started, and the server goes on serving from its own
        // threads while the test continues.
        CalculatorService.main(new String[]{String.valueOf(port)});
        return SoapServiceDescriptorEditorTest.load("http://localhost:" + port + "/calculator?wsdl");
    }

    @Test
    public void callPostsRequestAndReturnsDecodedReply() throws Exception {
        SoapServiceDescriptorEditor editor = served();
        SoapServiceDescriptorEditorTest.select(editor, "add");
        SoapServiceDescriptor descriptor = editor.getDescriptor();

        // The reply decodes into a map from each output element name to its text, so the sum comes
        // back as the String "42", not as an Integer.
        Object result = descriptor.getServiceHandler().callService(descriptor, 2, 40);

        assertEquals(Collections.singletonMap("sum", "42"), result);
        SoapServiceDescriptorEditorTest.select(editor, "greet");
        descriptor = editor.getDescriptor();
        // The non-ASCII character checks that text survives the UTF-8 request and reply.
        assertEquals(Collections.singletonMap("greeting", "Hello, W\u00f6rld!"),
                descriptor.getServiceHandler().callService(descriptor, "W\u00f6rld"));
    }

    @Test
    public void faultReplyThrowsServiceException() throws Exception {
        SoapServiceDescriptorEditor editor = served();
        SoapServiceDescriptorEditorTest.select(editor, "add");
        SoapServiceDescriptor descriptor = editor.getDescriptor();
        try {
            // "two" fails Integer.parseInt on the server, which answers with a Client fault and
            // status 500.
            Object result = descriptor.getServiceHandler().callService(descriptor, "two", 40);
            fail("expected ServiceException, got " + result);
        } catch (ServiceException expected) {
            // the service answers a SOAP fault
        }
    }

    @Test
    public void callWithNoServerThrowsServiceException() throws Exception {
        SoapServiceDescriptorEditor editor = SoapServiceDescriptorEditorTest.load(
                SoapServiceDescriptorEditorTest.CALCULATOR_WSDL);
        SoapServiceDescriptorEditorTest.select(editor, "greet");
        SoapServiceDescriptor descriptor = editor.getDescriptor();
        // The WSDL is read from the file, but the URL is replaced with a port just freed, where
        // nothing listens.
        descriptor.setURL("http://localhost:" + freePort() + "/calculator");
        try {
            descriptor.getServiceHandler().callService(descriptor, "World");
            fail("expected ServiceException");
        } catch (ServiceException expected) {
            // nothing listens at the URL
        }
    }
}
