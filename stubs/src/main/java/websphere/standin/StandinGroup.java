// Stand-in for WebSphere Portal: a group of the stand-in's directory file. Not IBM's code.
package websphere.standin;

import com.ibm.portal.um.Group;

import java.util.Map;

public class StandinGroup extends StandinPrincipal implements Group {

	StandinGroup(String id, String cn, Map<String, String> attributes) {
		super(id, cn, attributes);
	}
}
