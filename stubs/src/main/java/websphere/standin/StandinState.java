// Stand-in for WebSphere Portal: the portal state of a URL and the URL written from it. Not IBM's code.
package websphere.standin;

import com.ibm.portal.state.StateHolderController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;

/**
 * The state the accessor controllers set. It starts from the request: base /wps/myportal (a logged-in user)
 * or /wps/portal (nobody logged in), and the request's page selected. It is written as
 * <pre>
 * &lt;base&gt;/&lt;page&gt;[/&lt;target window&gt;]?[action=true][&amp;solo=&lt;window&gt;][&amp;partition=new][&amp;map.&lt;page&gt;=&lt;window&gt;...]
 *     then for each window with portlet state (the target's first): [portlet=&lt;window&gt; unless it is the target]
 *     [&amp;mode=&lt;portlet mode&gt;][&amp;state=&lt;window state&gt;][&amp;p.&lt;name&gt;=&lt;value&gt;..., names sorted]
 * </pre>
 * Names are the ids' names (page Home, window w1), URL-encoded.
 */
final class StandinState implements StateHolderController {

	private final String base;
	StandinObjectID selection;
	final Map<StandinObjectID, StandinObjectID> mappings = new LinkedHashMap<StandinObjectID, StandinObjectID>();
	StandinObjectID target;
	boolean action;
	StandinObjectID solo;
	boolean newPartition;
	final Map<StandinObjectID, Portlet> portlets = new LinkedHashMap<StandinObjectID, Portlet>();

	/** The state of one portlet window. */
	static final class Portlet {
		PortletMode mode;
		WindowState windowState;
		final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
	}

	StandinState(String base, StandinObjectID page) {
		this.base = base;
		this.selection = page;
	}

	Portlet portlet(StandinObjectID window) {
		Portlet portlet = portlets.get(window);
		if (portlet == null) {
			portlet = new Portlet();
			portlets.put(window, portlet);
		}
		return portlet;
	}

	String toURL() {
		StringBuilder url = new StringBuilder(base);
		if (selection != null) {
			url.append('/').append(encode(selection.getName()));
		}
		if (target != null) {
			url.append('/').append(encode(target.getName()));
		}
		List<String> query = new ArrayList<String>();
		if (target != null && action) {
			query.add("action=true");
		}
		if (solo != null) {
			query.add("solo=" + encode(solo.getName()));
		}
		if (newPartition) {
			query.add("partition=new");
		}
		for (Map.Entry<StandinObjectID, StandinObjectID> mapping : mappings.entrySet()) {
			query.add("map." + encode(mapping.getKey().getName()) + "=" + encode(mapping.getValue().getName()));
		}
		if (target != null && portlets.containsKey(target)) {
			portletQuery(query, target, portlets.get(target));
		}
		for (Map.Entry<StandinObjectID, Portlet> portlet : portlets.entrySet()) {
			if (!portlet.getKey().equals(target)) {
				portletQuery(query, portlet.getKey(), portlet.getValue());
			}
		}
		for (int i = 0; i < query.size(); i++) {
			url.append(i == 0 ? '?' : '&').append(query.get(i));
		}
		return url.toString();
	}

	private void portletQuery(List<String> query, StandinObjectID window, Portlet portlet) {
		if (!window.equals(target)) {
			query.add("portlet=" + encode(window.getName()));
		}
		if (portlet.mode != null) {
			query.add("mode=" + encode(portlet.mode.toString()));
		}
		if (portlet.windowState != null) {
			query.add("state=" + encode(portlet.windowState.toString()));
		}
		// callers may put raw values into the parameter map: take each as String[] or as one value
		Map<?, ?> parameters = new TreeMap<Object, Object>(portlet.parameters);
		for (Map.Entry<?, ?> parameter : parameters.entrySet()) {
			Object value = parameter.getValue();
			Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] { value };
			for (Object one : values) {
				query.add("p." + encode(String.valueOf(parameter.getKey())) + "=" + encode(String.valueOf(one)));
			}
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
