package net.sf.jasperreports.engine.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Stand-in for the report engine's JRXmlLoader (the report engine is not part of this program):
 * reads back into a report design what the stand-in JRXmlWriter writes: name, resource bundle,
 * properties, parameters with their default value expressions, query and fields. */
public class JRXmlLoader {

	public static JasperDesign load(InputStream in) throws JRException {
		JasperDesign design = new JasperDesign();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			design.setName(root.getAttribute("name"));
			if (root.hasAttribute("resourceBundle")) {
				design.setResourceBundle(root.getAttribute("resourceBundle"));
			}
			properties(root, design.getPropertiesMap());
			for (Element e : children(root, "parameter")) {
				JRDesignParameter p = new JRDesignParameter();
				p.setName(e.getAttribute("name"));
				// A missing class attribute gives an empty class name, because DOM returns "" for
				// an absent attribute; the engine's loader defaults parameters and fields to
				// java.lang.String.
				p.setValueClassName(e.getAttribute("class"));
				for (Element x : children(e, "defaultValueExpression")) {
					p.setDefaultValueExpression(new JRDesignExpression(x.getTextContent()));
				}
				design.addParameter(p);
			}
			for (Element e : children(root, "queryString")) {
				JRDesignQuery query = new JRDesignQuery();
				// A missing language attribute likewise sets an empty language over the "sql" a
				// new query starts with; the engine's loader defaults it to sql.
				query.setLanguage(e.getAttribute("language"));
				query.setText(e.getTextContent());
				design.setQuery(query);
			}
			for (Element e : children(root, "field")) {
				JRDesignField f = new JRDesignField();
				f.setName(e.getAttribute("name"));
				f.setValueClassName(e.getAttribute("class"));
				properties(e, f.getPropertiesMap());
				for (Element d : children(e, "fieldDescription")) {
					f.setDescription(d.getTextContent());
				}
				design.addField(f);
			}
		} catch (JRException e) {
			throw e;
		} catch (Exception e) {
			throw new JRException("cannot read the report", e);
		}
		return design;
	}

	private static void properties(Element parent, JRPropertiesMap props) {
		for (Element e : children(parent, "property")) {
			props.setProperty(e.getAttribute("name"), e.getAttribute("value"));
		}
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && name.equals(nodes.item(i).getNodeName())) {
				found.add((Element) nodes.item(i));
			}
		}
		return found;
	}
}
