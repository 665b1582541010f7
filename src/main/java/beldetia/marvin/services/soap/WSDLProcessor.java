package beldetia.marvin.services.soap;

import beldetia.marvin.services.ServiceException;

import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.sun.xml.messaging.saaj.soap.MessageFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ElementExtensible;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * WSDL processor implementation.
 *
 */
public final class WSDLProcessor {

    private static final String UTF8_BOM = "\uFEFF";
    private String uri = "";
    /**
     * Definition instance
     */
    private Definition definition;
    private boolean valid = false;
    private String schemaPrefix = "xs";
    private static final String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    /**
     * Operation and ports map.
     */
    private Map<String, LinkedList<String>> portsByOperation;
    private Map<String, String> portUrls = new HashMap<String, String>();
    /**
     * Map for converting WSDL data types to Java types.
     */
    public static HashMap<String, Class<?>> typeMap = new HashMap<String, Class<?>>();

    /**
     * Default constructor.
     */
    public WSDLProcessor() {
        // typeMap is static, so every instance adds to the one shared map, and keys from earlier
        // WSDLs stay in it.
        typeMap.put("{" + XML_SCHEMA + "}" + "string", String.class);
        typeMap.put("{" + XML_SCHEMA + "}" + "int", Integer.class);
        typeMap.put("{" + XML_SCHEMA + "}" + "double", Double.class);
        typeMap.put("{" + XML_SCHEMA + "}" + "float", Float.class);
        typeMap.put("{" + XML_SCHEMA + "}" + "boolean", Boolean.class);
        // Keys are "{namespace}local", the form QName.toString() produces, which is what
        // getPartParameters looks up.
        typeMap.put("{" + XML_SCHEMA + "}" + "anyType", Object.class);
    }

    /**
     * Constructor
     * @param uri URI of the WSDL
     */
    public WSDLProcessor(String uri) {
        // Any failure while reading is only printed; check isValid afterwards.
        this();
        try {
            setURI(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the URI of the WSDL
     * @param uri the URI
     * @throws ServiceException
     */
    public final void setURI(String uri) throws ServiceException {
        // A null or empty URI only marks the processor invalid and keeps the previous URI and
        // definition.
        if (uri == null || uri.isEmpty()) {
            valid = false;
            return;
        }
        // Same URI as before, read successfully: the WSDL is not read again.
        if (valid && this.uri.equals(uri)) {
            return;
        }
        // The URI is stored before reading; after a failed read, the same URI is read again.
        this.uri = uri;
        try {
            WSDLFactory factory = WSDLFactory.newInstance();
            WSDLReader reader = factory.newWSDLReader();
            definition = reader.readWSDL(uri);
            Map namespaces = definition.getNamespaces();
            // Every prefix bound to the XML Schema namespace adds "prefix:type" keys; schemaPrefix
            // ends as the last one met in map order.
            for (String key : (Set<String>) namespaces.keySet()) {
                if (XML_SCHEMA.equals(namespaces.get(key))) {
                    schemaPrefix = key;
                    typeMap.put(schemaPrefix + ":string", String.class);
                    typeMap.put(schemaPrefix + ":int", Integer.class);
                    typeMap.put(schemaPrefix + ":double", Double.class);
                    typeMap.put(schemaPrefix + ":float", Float.class);
                    typeMap.put(schemaPrefix + ":boolean", Boolean.class);
                    typeMap.put(schemaPrefix + ":anyType", Object.class);
                }
            }
            valid = true;
        } catch (WSDLException ex) {
            valid = false;
            throw new ServiceException("WSDL definition is not valid! "
                    + "Please note, that the supported versions are WSDL 1.0 and 1.1!");
        }
    }

    /**
     * Returns the URI of the WSDL
     * @return the URI
     */
    public String getURI() {
        return this.uri;
    }

    /**
     * Builds a tree of the services and their operations.
     * @return the operations in the WSDL
     */
    public MutableTreeNode getOperations() {
        MutableTreeNode tree = new DefaultMutableTreeNode();
        tree.setUserObject(definition.getTargetNamespace());
        // Rebuilt on each call; getPorts returns null until this has run. portUrls is not cleared
        // and keeps entries from earlier calls.
        portsByOperation = new HashMap<String, LinkedList<String>>();
        Map services = definition.getServices();
        for (Object key : services.keySet()) {
            Service service = (Service) services.get(key);
            QName qname = service.getQName();
            MutableTreeNode serviceNode = new DefaultMutableTreeNode(qname.getLocalPart());
            tree.insert(serviceNode, tree.getChildCount());
            for (Object portKey : service.getPorts().keySet()) {
                Port port = (Port) service.getPorts().get(portKey);
                String portUrl = getPortAddress(port);
                // Ports with no SOAP, SOAP 1.2 or HTTP address get no URL entry.
                if (portUrl != null) {
                    portUrls.put(port.getName(), portUrl);
                }
                for (Operation operation : (List<Operation>) port.getBinding().getPortType().getOperations()) {
                    String operationName = operation.getName();
                    // An operation name already seen on any port of any service gets no new tree
                    // node; only the port name is added to its list, so the node sits under the
                    // first service met.
                    if (portsByOperation.containsKey(operationName)) {
                        portsByOperation.get(operationName).add(port.getName());
                        continue;
                    }
                    MutableTreeNode operationNode = new DefaultMutableTreeNode(operationName);
                    serviceNode.insert(operationNode, serviceNode.getChildCount());
                    LinkedList<String> ports = new LinkedList<String>();
                    ports.add(port.getName());

                    portsByOperation.put(operationName, ports);
                }
            }
        }
        return tree;
    }

    /**
     * Gets parameters of a selected operation.
     * @param operationName name of a selected operation
     * @return the parameters
     */
    public List<String[]> getInputParameters(String namespace, String serviceName, String operationName) throws IllegalArgumentException {
        Operation op = findOperation(namespace, serviceName, operationName);
        Input input = op.getInput();
        return getPartParameters(input.getMessage());
    }

    /**
     * Gets the parameter types of the output
     * @param operationName name of operation
     * @return the output parameter Class[], or null if a type is not supported
     */
    public Class<?>[] getOutputParameters(String namespace, String serviceName, String operationName) {
        Operation op = findOperation(namespace, serviceName, operationName);
        Output output = op.getOutput();
        List<String[]> result = getPartParameters(output.getMessage());
        if (result == null) {
            return null;
        }
        Class<?>[] outputTypes = new Class<?>[result.size()];
        int i = 0;
        for (String[] item : result) {
            // getPartParameters only lists types that are keys of typeMap.
            outputTypes[i] = typeMap.get(item[1]);
            i++;
        }
        return outputTypes;
    }

    /**
     * Returns the names of the ports that provide the given operation
     * @return the port names
     */
    public LinkedList<String> getPorts(String operation) {
        return portsByOperation.get(operation);
    }

    /**
     * Returns the operation instance by given operation name.
     * @param operationName the name of the operation
     * @return the Operation
     */
    private Operation findOperation(String namespace, String serviceName, String operationName) {
        // Returns the first operation with that name on any port of the service, or null if none
        // matches.
        QName name = new QName(namespace, serviceName);
        Service service = definition.getService(name);
        for (Object k : service.getPorts().keySet()) {
            for (Object o : ((Port) service.getPorts().get(k)).getBinding().getPortType().getOperations()) {
                if (((Operation) o).getName().equals(operationName)) {
                    return (Operation) o;
                }
            }
        }
        // Null here leads to a NullPointerException in the public callers that use the result.
        return null;
    }

    /**
     * Returns validity of the WSDL
     * @return boolean
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Gets parameters.
     * @param message the message
     * @return the parameters, or null if a type is not supported
     */
    private List<String[]> getPartParameters(Message message) throws IllegalArgumentException {
        List<String[]> arguments = new LinkedList<String[]>();
        // A part named "parameters" is resolved through the schema element it refers to; otherwise
        // each message part is taken by its own type name.
        Part parameters = message.getPart("parameters");
        if (parameters == null) {
            Map parts = message.getParts();
            for (Object key : parts.keySet()) {
                Part part = (Part) parts.get(key);
                // Any part that refers to an element, or whose type is not a key of typeMap, makes
                // the whole result null, not a partial list.
                if (part.getTypeName() == null || !typeMap.containsKey(part.getTypeName().toString())) {
                    return null;
                }
                arguments.add(
                        new String[]{part.getName(), part.getTypeName().toString()});
            }
            return arguments;
        }

        QName name = parameters.getElementName();
        List<SchemaImpl> listTypes = definition.getTypes().getExtensibilityElements();
        for (SchemaImpl type : listTypes) {
            // Elements are matched by the literal tag prefix found for the XML Schema namespace in
            // setURI, so a schema written with another prefix is not matched.
            org.w3c.dom.NodeList elements = type.getElement().getElementsByTagName(
                    schemaPrefix + ":element");
            for (int i = 0; i < elements.getLength(); i++) {
                if (((Element) elements.item(i)).getAttribute("name").equals(name.getLocalPart())) {
                    NodeList childElements = ((Element) elements.item(i)).getElementsByTagName(
                            schemaPrefix + ":element");
                    // getElementsByTagName searches all descendants, so nested element
                    // declarations are listed too, in document order.
                    for (int j = 0; j < childElements.getLength(); j++) {
                        // A declaration by reference or with an inline type has no type attribute,
                        // read as "", which is not supported.
                        String elementName = ((Element) childElements.item(j)).getAttribute("name");
                        String elementType = ((Element) childElements.item(j)).getAttribute("type");
                        if (!typeMap.containsKey(elementType)) {
                            return null;
                        }
                        arguments.add(new String[]{elementName, elementType});
                    }
                    return arguments;
                }
            }
        }
        // Null when no schema element has the referenced local name.
        return null;
    }

    /**
     * Returns the description of the given operation.
     * @param operationName name of the selected operation
     * @return the description
     */
    public String getDescription(String namespace, String serviceName, String operationName) {
        Operation operation = findOperation(namespace, serviceName, operationName);
        // Null when the operation has no documentation element.
        Element element = operation.getDocumentationElement();
        if (element == null) {
            return null;
        }
        return element.getTextContent();
    }

    /**
     * Returns the url of the given port
     * @param p the Port object of the WSDL
     * @return the url
     */
    private String getPortAddress(Port p) {
        ExtensibilityElement address = findExtensibilityElement(p, "address");
        if (address instanceof SOAPAddress) {
            return ((SOAPAddress) address).getLocationURI();
        } else if (address instanceof SOAP12Address) {
            return ((SOAP12Address) address).getLocationURI();
        } else if (address instanceof HTTPAddress) {
            return ((HTTPAddress) address).getLocationURI();
        }
        return null;
    }

    private static ExtensibilityElement findExtensibilityElement(
            ElementExtensible ee, String localPart) {
        List nestedElements = ee.getExtensibilityElements();
        if (nestedElements != null) {
            Iterator iter = nestedElements.iterator();
            while (iter.hasNext()) {
                ExtensibilityElement el = (ExtensibilityElement) iter.next();
                // Matches the first extensibility element whose local name equals localPart,
                // ignoring case.
                if (el.getElementType().getLocalPart().equalsIgnoreCase(
                        localPart)) {
                    return el;
                }
            }
        }
        return null;
    }

    /**
     * Returns the URL of the given port
     * @param portName name of the port
     * @return the url
     */
    public String getPortURL(String portName) {
        return portUrls.get(portName);
    }

    private List<String[]> getOrderedParameters(Operation op, Message message) {
        List<Part> partList = message.getOrderedParts(op.getParameterOrdering());
        List<String[]> partResults = new LinkedList<String[]>();
        for (Part part : partList) {

            if (part.getElementName() == null) {
                String pname = part.getName();
                String tname = part.getTypeName().toString();
                partResults.add(new String[]{pname, tname});
                continue;
            }
            String pname = part.getName();
            String tname = part.getTypeName() == null ? "unknown" : part.getTypeName().toString();
            partResults.add(new String[]{pname, tname});
        }
        return partResults;
    }

    private Element getSchemaElement(QName name) {
        Element schema = null;
        Iterator iter = definition.getTypes().getExtensibilityElements().iterator();
        while (iter.hasNext()) {
            schema = ((SchemaImpl) iter.next()).getElement();
            break;
        }
        return schema;
    }

    /**
     * One entry per direct child of the SOAP body, in body order, each converted by parseElement.
     */
    public Object[] getValueOf(SOAPMessage message) throws Exception {
        SOAPBody body = normalizeMessage(message).getSOAPBody();
        LinkedList<Object> result = new LinkedList<Object>();

        Iterator it = body.getChildElements();
        while (it.hasNext()) {
            Object child = it.next();
            // Whitespace between body elements comes as text nodes, which carry no value.
            if (child instanceof SOAPBodyElement) {
                result.add(parseElement((SOAPBodyElement) child));
            }
        }
        return result.toArray();
    }

    /**
     * Returns the text of the first Text child that is not whitespace, dropping any elements seen
     * so far; otherwise a map from child local name to parsed value. Repeated names collect into a
     * List, e.g. two <item> children give {item=[a, b]}.
     */
    private Object parseElement(SOAPElement n) {
        if (n.hasChildNodes()) {
            HashMap<Object, Object> mapOfChilds = new HashMap<Object, Object>();
            Iterator it = n.getChildElements();
            while (it.hasNext()) {
                Object childOfN = it.next();
                if (childOfN instanceof javax.xml.soap.Text) {
                    // Whitespace around child elements is skipped; other text is the value.
                    if (((javax.xml.soap.Text) childOfN).getNodeValue().trim().isEmpty()) {
                        continue;
                    }
                    return ((javax.xml.soap.Text) childOfN).getNodeValue();
                }
                SOAPElement child = (SOAPElement) childOfN;
                if (mapOfChilds.get(child.getLocalName()) == null) {
                    mapOfChilds.put(child.getLocalName(), parseElement(child));
                } else {
                    if (mapOfChilds.get(child.getLocalName()) instanceof List) {
                        ((List) mapOfChilds.get(child.getLocalName())).add(parseElement(child));
                    } else {
                        // A second child with the same local name turns the stored single value
                        // into a list holding the old value first, then the new one, so document
                        // order is kept.
                        List list = new ArrayList();
                        Object oldValue = mapOfChilds.get(child.getLocalName());
                        mapOfChilds.put(child.getLocalName(), list);
                        list.add(oldValue);
                        list.add(parseElement(child));
                    }
                }
            }
            // Only whitespace and no child elements: the text itself is the value.
            return mapOfChilds.isEmpty() ? n.getValue() : mapOfChilds;
        } else {
            // Leaf element with no child nodes: its value is returned as the result.
            return n.getValue();
        }
    }

    /**
     * Serializes the message, decodes it as UTF-8, strips a leading byte order mark and parses it
     * again with the same MIME headers, so the body can be read without the mark in front.
     */
    private SOAPMessage normalizeMessage(SOAPMessage message) throws Exception {
        ByteArrayOutputStream messageBytes = new ByteArrayOutputStream();
        readMessage(message, messageBytes);

        String soapMsgContent = messageBytes.toString("UTF-8");
        soapMsgContent = removeUTF8BOM(soapMsgContent);

        return MessageFactoryImpl.newInstance().createMessage(message.getMimeHeaders(), new ByteArrayInputStream(soapMsgContent.getBytes("UTF-8")));
    }

    private static void readMessage(SOAPMessage message, java.io.OutputStream os) throws javax.xml.soap.SOAPException, javax.xml.transform.TransformerException {
        javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
        javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();
        javax.xml.transform.Source sourceContent = message.getSOAPPart().getContent();
        transformer.transform(sourceContent, new javax.xml.transform.stream.StreamResult(os));
    }

    /**
     * Only a single leading U+FEFF is removed; a string without it is returned unchanged.
     */
    private static String removeUTF8BOM(String str) {
        if (str.startsWith(UTF8_BOM)) {
            str = str.substring(1);
        }
        return str;
    }
}
