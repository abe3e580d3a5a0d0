package com.elnotor.cs.alps.tamis.flows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the flows of an AQL answer, {@code <answer><flows><flow>} with a
 * {@code <reference type="from">} and a {@code <reference type="to">} each.
 */
public class AQLFlowFileReader implements FlowFileReader {

    /**
     * Returns the flows in file order. An empty file, as written for an output without an answer,
     * holds no flows. A missing file or malformed XML is rethrown as an unchecked RuntimeException
     * that carries only the message.
     */
    @Override
    public Iterator<Flow> getFlows(File input) {
        List<Flow> flows = new ArrayList<>();
        // A missing file also has length 0, so isFile keeps a missing file from passing as empty;
        // it goes on to the parser and is rethrown instead.
        if (input.isFile() && input.length() == 0) {
            return flows.iterator();
        }
        try {
            // Flows are gathered from anywhere in the document, in document order, so the result
            // follows file order.
            NodeList flowNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
                    .getElementsByTagName("flow");
            for (int i = 0; i < flowNodes.getLength(); i++) {
                // This searches all descendants. When a flow has more than one reference of a
                // type, the last one wins.
                NodeList references = ((Element) flowNodes.item(i)).getElementsByTagName("reference");
                Element from = null;
                Element to = null;
                for (int j = 0; j < references.getLength(); j++) {
                    Element reference = (Element) references.item(j);
                    if (reference.getAttribute("type").equals("from")) {
                        from = reference;
                    } else if (reference.getAttribute("type").equals("to")) {
                        to = reference;
                    }
                }
                // The APK is the "file" text under the "from" reference. A flow needs a "from"
                // reference, since text dereferences it.
                flows.add(new Flow(text(from, "file"), toReference(from), toReference(to)));
            }
        } catch (ParserConfigurationException | SAXException | IOException exception) {
            throw new RuntimeException(exception.getMessage());
        }
        return flows.iterator();
    }

    private Flow.Reference toReference(Element reference) {
        return new Flow.Reference(text(reference, "statementfull"), text(reference, "method"), text(reference, "classname"));
    }

    /**
     * Text of the first element of the given tag under the element, or null if there is none.
     */
    private String text(Element element, String tag) {
        // Descendants are searched too, so the first match in document order is used, even if it
        // is nested deeper.
        NodeList elements = element.getElementsByTagName(tag);
        if (elements.getLength() == 0) {
            return null;
        }
        return elements.item(0).getTextContent();
    }
}
