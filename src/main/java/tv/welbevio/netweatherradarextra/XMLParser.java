package tv.welbevio.netweatherradarextra;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the news feed's XML.
 */
public class XMLParser {

    /**
     * Parses the XML text into a document. On a parse failure it logs and returns null.
     */
    public Document getDomElement(String xml) {
        try {
            InputSource is = new InputSource(new StringReader(xml));
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (Exception e) {
            Log.e("xml", e.toString());
            return null;
        }
    }

    /**
     * Text of the first element under item with this tag, "" when there is none.
     */
    public String getValue(Element item, String tag) {
        NodeList nl = item.getElementsByTagName(tag);
        if (nl.getLength() == 0) return "";
        return nl.item(0).getTextContent();
    }
}
