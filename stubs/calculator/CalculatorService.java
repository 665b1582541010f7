/*
 * Stand-in: a small SOAP 1.1 RPC service for trying and testing the SOAP service type, since no
 * real SOAP web service is reachable. It serves stubs/calculator.wsdl at
 * http://localhost:PORT/calculator?wsdl and computes the operations add and greet from each request.
 */
package calculator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class CalculatorService {

    private static final String NAMESPACE = "http://example.org/calculator/";

    /**
     * @param args the port to listen on, 8080 when none is given
     */
    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final byte[] wsdl = new String(Files.readAllBytes(Paths.get("stubs", "calculator.wsdl")), StandardCharsets.UTF_8)
                .replace("localhost:8080", "localhost:" + port).getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/calculator", exchange -> {
            try {
                if ("wsdl".equalsIgnoreCase(exchange.getRequestURI().getQuery())) {
                    send(exchange, 200, "text/xml; charset=utf-8", wsdl);
                } else {
                    answer(exchange);
                }
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Stand-in SOAP service: http://localhost:" + port + "/calculator?wsdl");
    }

    /**
     * Reads the request, computes the operation its body names and writes the response element,
     * with one child per output part, or a SOAP fault.
     */
    private static void answer(HttpExchange exchange) throws Exception {
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
        SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());
        SOAPElement operation = firstElement(request.getSOAPBody().getChildElements());

        SOAPMessage reply = MessageFactory.newInstance().createMessage();
        SOAPBody body = reply.getSOAPBody();
        int status = 200;
        try {
            String name = operation == null ? "" : operation.getLocalName();
            SOAPElement response = body.addChildElement(name + "Response", "tns", NAMESPACE);
            if ("add".equals(name)) {
                int sum = Integer.parseInt(argument(operation, "a")) + Integer.parseInt(argument(operation, "b"));
                response.addChildElement("sum").addTextNode(String.valueOf(sum));
            } else if ("greet".equals(name)) {
                response.addChildElement("greeting").addTextNode("Hello, " + argument(operation, "name") + "!");
            } else {
                throw new SOAPException("Unknown operation: " + name);
            }
        } catch (SOAPException | NumberFormatException e) {
            body.removeContents();
            body.addFault(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client"), String.valueOf(e.getMessage()));
            status = 500;
        }
        reply.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        reply.writeTo(out);
        send(exchange, status, "text/xml; charset=utf-8", out.toByteArray());
    }

    private static String argument(SOAPElement operation, String name) throws SOAPException {
        for (Iterator<?> it = operation.getChildElements(); it.hasNext(); ) {
            Object child = it.next();
            if (child instanceof SOAPElement && name.equals(((SOAPElement) child).getLocalName())) {
                return ((SOAPElement) child).getValue();
            }
        }
        throw new SOAPException("Missing argument: " + name);
    }

    private static SOAPElement firstElement(Iterator<?> nodes) {
        while (nodes.hasNext()) {
            Object node = nodes.next();
            if (node instanceof SOAPElement) {
                return (SOAPElement) node;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
