/*
 * Tests WSDLProcessor on its own: reading the parameters of operations from the two WSDL files,
 * and turning reply messages into values. Input parameters come back as {name, type} string pairs.
 * Operations it cannot handle give null rather than throwing, while an unreadable URI throws
 * ServiceException and leaves the processor invalid. Replies are built in memory by reply, so no
 * server is needed.
 */
package beldetia.marvin.services.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import beldetia.marvin.services.ServiceException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;

public class WSDLProcessorTest {

    private static final String MIXED_WSDL = "src/test/resources/mixed.wsdl";
    private static final String MIXED_NAMESPACE = "http://example.org/mixed/";

    private static SOAPMessage reply(String body) throws Exception {
        // Wraps the body in a SOAP 1.1 envelope and parses it with the default MessageFactory,
        // which is SOAP 1.1, using the text/xml content type that version expects.
        String reply = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>"
                + body + "</env:Body></env:Envelope>";
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", "text/xml; charset=utf-8");
        return MessageFactory.newInstance().createMessage(headers,
                new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void outputParametersGiveTheOutputPartClasses() {
        WSDLProcessor processor = new WSDLProcessor(SoapServiceDescriptorEditorTest.CALCULATOR_WSDL);

        // Output parameters come back as classes, one per output part; date gives null.
        assertArrayEquals(new Class<?>[]{Integer.class},
                processor.getOutputParameters(SoapServiceDescriptorEditorTest.NAMESPACE, "CalculatorService", "add"));
        assertNull(new WSDLProcessor(MIXED_WSDL).getOutputParameters(MIXED_NAMESPACE, "MixedService", "date"));
    }

    @Test
    public void unreadableWsdlThrowsAndStaysInvalid() {
        WSDLProcessor processor = new WSDLProcessor();
        try {
            processor.setURI("src/test/resources/missing.wsdl");
            fail("expected ServiceException");
        } catch (ServiceException expected) {
            assertFalse(processor.isValid());
        }
    }

    @Test
    public void parametersPartIsResolvedThroughItsSchemaElement() {
        WSDLProcessor processor = new WSDLProcessor(MIXED_WSDL);

        // The single parameters part names a schema element, and that element's children become
        // the parameters in order, each with a prefixed type such as "xs:int".
        List<String[]> parameters = processor.getInputParameters(MIXED_NAMESPACE, "MixedService", "echo");

        assertEquals(2, parameters.size());
        assertArrayEquals(new String[]{"text", "xs:string"}, parameters.get(0));
        assertArrayEquals(new String[]{"times", "xs:int"}, parameters.get(1));
    }

    @Test
    public void anyTypePartIsSupported() {
        List<String[]> parameters = new WSDLProcessor(MIXED_WSDL).getInputParameters(MIXED_NAMESPACE, "MixedService", "any");

        // anyType comes back as a full "{namespace}local" name, not in the prefixed form "xs:int"
        // shown above.
        assertArrayEquals(new String[]{"value", "{http://www.w3.org/2001/XMLSchema}anyType"}, parameters.get(0));
    }

    @Test
    public void unsupportedPartTypeGivesNoParameters() {
        WSDLProcessor processor = new WSDLProcessor(MIXED_WSDL);

        // Each of these operations gives null instead of an empty list.
        assertNull(processor.getInputParameters(MIXED_NAMESPACE, "MixedService", "date"));
        assertNull(processor.getInputParameters(MIXED_NAMESPACE, "MixedService", "body"));
        assertNull(processor.getInputParameters(MIXED_NAMESPACE, "MixedService", "wrapped"));
    }

    @Test
    public void repeatedChildNamesCollectIntoListAndLeavesGiveText() throws Exception {
        // Children with the same name collect into a list in document order, even with count
        // between them, so the two items give ["a", "b"], while a single child gives its text. The
        // one response element gives one value.
        Object[] values = new WSDLProcessor().getValueOf(reply(
                "<r:listResponse xmlns:r=\"urn:r\"><item>a</item><count>2</count><item>b</item></r:listResponse>"));

        Map<Object, Object> expected = new HashMap<Object, Object>();
        expected.put("item", Arrays.asList("a", "b"));
        expected.put("count", "2");
        assertEquals(1, values.length);
        assertEquals(expected, values[0]);
    }

    @Test
    public void indentedReplyGivesTheSameValues() throws Exception {
        // The whitespace between the elements is ignored, so the indented reply decodes the same
        // as an unindented one would.
        SOAPMessage message = reply("\n  <r:addResponse xmlns:r=\"urn:r\">\n    <sum>42</sum>\n  </r:addResponse>\n");

        assertArrayEquals(new Object[]{Collections.singletonMap("sum", "42")}, new WSDLProcessor().getValueOf(message));
    }
}
