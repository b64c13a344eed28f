// Stand-in for WebSphere Portal: a user of the stand-in's directory file. Not IBM's code.
package websphere.standin;

import com.ibm.portal.um.User;

import java.util.Map;

public class StandinUser extends StandinPrincipal implements User {

	StandinUser(String id, String uid, Map<String, String> attributes) {
		super(id, uid, attributes);
	}
}
