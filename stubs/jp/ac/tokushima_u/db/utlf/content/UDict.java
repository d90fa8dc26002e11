// Replacement for the university's UDict: keys in order, each with one value or more.
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;

public class UDict {
	private final Map<String, List<Object>> map = new LinkedHashMap<>();

	public UDict(Element e) throws UTLFException {
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(!(n instanceof Element)) continue;
			Element key = (Element)n;
			List<Object> values = UTLF.objectsOf(key);
			if(values.isEmpty()) values.add(new UString(key.getTextContent()));
			map.computeIfAbsent(key.getTagName(), k -> new ArrayList<>()).addAll(values);
		}
	}

	public <T> List<T> getNodeObjectList(Class<T> type, UPath path) {
		List<Object> nodes = new ArrayList<>();
		nodes.add(this);
		for(String key : path.keys) {
			List<Object> next = new ArrayList<>();
			for(Object o : nodes) {
				if(o instanceof UDict) next.addAll(((UDict)o).map.getOrDefault(key, List.of()));
			}
			nodes = next;
		}
		return UTLF.ofClass(type, nodes);
	}

	public <T> T getNodeObject(Class<T> type, UPath path) {
		List<T> list = getNodeObjectList(type, path);
		return list.isEmpty() ? null : list.get(0);
	}

	public String getText(UPath path, String dflt) {
		UString s = getNodeObject(UString.class, path);
		return s == null ? dflt : s.getText();
	}

	public String getText(String key, String dflt) {
		return getText(new UPath(key), dflt);
	}
}
