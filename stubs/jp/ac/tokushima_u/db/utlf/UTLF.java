// Replacement for the university's UTLF documents, read from the XML of the README.
package jp.ac.tokushima_u.db.utlf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UReference;

public class UTLF {
	private final List<Object> objects;

	public UTLF(URL url) throws UTLFException, IOException {
		try(InputStream in = url.openStream()) {
			objects = objectsOf(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		} catch(ParserConfigurationException | SAXException ex) {
			throw new UTLFException(url + ": " + ex.getMessage());
		}
	}

	// the objects that the child elements of e stand for
	public static List<Object> objectsOf(Element e) throws UTLFException {
		List<Object> list = new ArrayList<>();
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(!(n instanceof Element)) continue;
			Element c = (Element)n;
			switch(c.getTagName()) {
			case "dict": list.add(new UDict(c)); break;
			case "date": list.add(new UDate(c.getTextContent())); break;
			case "ref": list.add(new UReference(c.getTextContent())); break;
			default: throw new UTLFException("Unknown object: " + c.getTagName());
			}
		}
		return list;
	}

	// the objects of that class
	@SuppressWarnings("unchecked")
	public static <T> List<T> ofClass(Class<T> type, List<Object> objects) {
		List<T> list = new ArrayList<>();
		for(Object o : objects) if(type.isInstance(o)) list.add((T)o);
		return list;
	}

	public <T> List<T> getObjectList(Class<T> type) {
		return ofClass(type, objects);
	}

	public UDict getContentDict() {
		List<UDict> dicts = getObjectList(UDict.class);
		return dicts.isEmpty() ? null : dicts.get(0);
	}
}
