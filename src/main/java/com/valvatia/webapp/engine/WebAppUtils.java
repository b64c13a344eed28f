/*
 * Builds a WebApp from the XML model file under the deployment root, then validates it. Each child
 * element of the root becomes a variable, linked model, property, portlet info or C2A info, or,
 * for any other tag, a part filed as page, action or event. Once every element is read, each
 * part's assign, publish and page attributes and the placeholders in its text and return template
 * are checked, and any errors abort with a WrappedException. The helpers read XML and escape HTML
 * for the runner.
 */
package com.valvatia.webapp.engine;

import com.valvatia.builders.webapp.adapters.PortletInfo;
import com.valvatia.builders.webapp.adapters.methods.C2AInfo;
import com.valvatia.generation.GenContainer;
import com.valvatia.servlet.J2EEDeploymentHandler;
import com.valvatia.util.StringUtil;
import com.valvatia.util.WrappedException;
import com.valvatia.webapp.LinkedModel;
import com.valvatia.webapp.Variable;
import com.valvatia.webapp.WebApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Generates models from their files, WEB-INF/models/&lt;model name&gt;.model.
 */
public class WebAppUtils {

	/**
	 * Placeholders of page templates: ${Variables/x}, ${URL/action}, ${AjaxURL/action}, ${User/attribute}.
	 */
	public static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)/([^}]*)\\}");

	/**
	 * Generates the model. Profile values are taken when an instance is made.
	 * @throws WrappedException on generation errors, with the GenContainer in property valvatia.GenContainer
	 */
	public static WebApp getWebApp(String modelName, String profileName) {
		// Model Shop reads models/Shop.model under the root directory; the file is parsed again on
		// every call.
		Element root = readXML(new File(J2EEDeploymentHandler.getRootDirectory(), "models/" + modelName + ".model"));
		WebApp webApp = new WebApp(modelName);
		for (Element e : getChildElements(root)) {
			String kind = e.getTagName();
			String name = e.getAttribute("name");
			if ("Variable".equals(kind)) {
				// The default is the element's text, or null for an element with no children;
				// shared is true only for the exact text true.
				webApp.addVariable(new Variable(name, e.hasChildNodes() ? e.getTextContent() : null,
						getAttribute(e, "profile"), "true".equals(e.getAttribute("shared"))));
			} else if ("LinkedModel".equals(kind)) {
				LinkedModel linkedModel = new LinkedModel(name, e.getAttribute("model"));
				// The comma or otherwise delimited events attribute becomes a set of event names
				// stored as a linked-model property.
				linkedModel.setProperty("valvatia.ProcessingEvents",
						new HashSet<String>(StringUtil.parseDelimitedList(e.getAttribute("events"))));
				webApp.addLinkedModel(linkedModel);
			} else if ("Property".equals(kind)) {
				webApp.setProperty(name, e.getTextContent());
			} else if ("PortletInfo".equals(kind)) {
				webApp.addVariable(new Variable("_gen_portlet_info", new PortletInfo(getAttributes(e)), null, false));
			} else if ("C2A".equals(kind)) {
				webApp.setProperty(C2AInfo.class.getName(), new C2AInfo(e));
			} else {
				// Parts are keyed by name within their group, so a repeated page, action or event
				// name keeps only the last one.
				webApp.addPart(new WebApp.Part(kind, getAttributes(e), e.getTextContent()));
			}
		}
		GenContainer genContainer = new GenContainer(webApp);
		// Checks run after all elements are read, so parts may refer to variables and pages
		// declared later in the file.
		for (WebApp.Part part : webApp.getParts()) {
			check(genContainer, part, "Variables", part.get("assign"));
			check(genContainer, part, "Variables", part.get("publish"));
			// A page attribute is checked as a URL, so it may name an action as well as a page.
			check(genContainer, part, "URL", part.get("page"));
			List<String> templates = new ArrayList<String>();
			templates.add(part.getText());
			templates.add(part.get("return"));
			for (String template : templates) {
				// A null text or return template is taken as empty and adds no placeholders.
				Matcher m = PLACEHOLDER.matcher(template == null ? "" : template);
				while (m.find()) {
					check(genContainer, part, m.group(1), m.group(2));
				}
			}
		}
		if (!genContainer.getErrors().isEmpty()) {
			WrappedException ex = new WrappedException("Errors generating model " + modelName + ": "
					+ genContainer.getErrors());
			ex.setProperty("valvatia.GenContainer", genContainer);
			throw ex;
		}
		return webApp;
	}

	// records an error when the part names a variable or action that the model lacks
	private static void check(GenContainer genContainer, WebApp.Part part, String kind, String name) {
		WebApp webApp = genContainer.getWebApp();
		// A null name always passes; Variables needs a declared variable, URL and AjaxURL need a
		// page or action of that name, and any other kind, such as User, passes.
		boolean found = name == null || ("Variables".equals(kind) ? webApp.getVariable(name) != null
				: !"URL".equals(kind) && !"AjaxURL".equals(kind)
						|| webApp.getPage(name) != null || webApp.getAction(name) != null);
		if (!found) {
			// e.g. Action save assigning an undeclared total records "Action save names the
			// missing Variables/total".
			genContainer.addError(part.getKind() + " " + part.get("name") + " names the missing " + kind + "/" + name);
		}
	}

	public static WebApp getWebAppFromGenContainer(GenContainer genContainer) {
		return genContainer.getWebApp();
	}

	/**
	 * @return the root element of the XML file
	 */
	public static Element readXML(File file) {
		try {
			// Any parse or I/O error is wrapped unchecked.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			throw new WebAppRuntimeException(e);
		}
	}

	public static List<Element> getChildElements(Element element) {
		List<Element> children = new ArrayList<Element>();
		// Only direct element children are returned, in document order; text and comment nodes
		// between them are skipped.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				children.add((Element) n);
			}
		}
		return children;
	}

	/**
	 * @return the attribute's value, or null when the element does not have it
	 */
	public static String getAttribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public static Map<String, String> getAttributes(Element element) {
		Map<String, String> map = new HashMap<String, String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		return map;
	}

	/**
	 * Escapes the five HTML-special characters, e.g. a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;; s
	 * must not be null.
	 */
	public static String escapeHTML(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
