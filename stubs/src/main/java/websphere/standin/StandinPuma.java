// Stand-in for WebSphere Portal: user management (PUMA) over the stand-in's directory file. Not IBM's code.
package websphere.standin;

import com.ibm.portal.um.Group;
import com.ibm.portal.um.Principal;
import com.ibm.portal.um.PumaLocator;
import com.ibm.portal.um.PumaProfile;
import com.ibm.portal.um.User;
import com.ibm.portal.um.portletservice.PumaHome;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletRequest;

/** PUMA: the current user is the directory user named by the request's remote user. */
public class StandinPuma implements PumaHome {

	public PumaProfile getProfile(PortletRequest request) {
		return new RequestPuma(request);
	}

	public PumaLocator getLocator(PortletRequest request) {
		return new RequestPuma(request);
	}

	/** Profile and locator of one request, over the directory as it was when they were asked for. */
	static final class RequestPuma implements PumaProfile, PumaLocator {

		private final PortletRequest request;
		private final Directory directory = Directory.current();

		RequestPuma(PortletRequest request) {
			if (request == null) {
				throw new IllegalArgumentException("PUMA needs a portlet request");
			}
			this.request = request;
		}

		public User getCurrentUser() {
			String remoteUser = request.getRemoteUser();
			return remoteUser == null ? null : directory.user(remoteUser);
		}

		public List<String> getDefinedUserAttributeNames() {
			return directory.userAttributeNames();
		}

		public Map<String, Object> getAttributes(Principal principal, List<String> attributeNames) {
			Map<String, String> attributes = principal(principal).attributes();
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (String name : attributeNames) {
				if (attributes.containsKey(name)) {
					values.put(name, attributes.get(name));
				}
			}
			return values;
		}

		public String getIdentifier(Principal principal) {
			return principal(principal).getId();
		}

		public User findUserByIdentifier(String identifier) {
			return directory.user(identifier);
		}

		public Group findGroupByIdentifier(String identifier) {
			return directory.group(identifier);
		}

		public List<Group> findGroupsByPrincipal(Principal principal, boolean nested) {
			return new ArrayList<Group>(directory.groupsOf(principal(principal), nested));
		}

		public List<Principal> findMembersByGroup(Group group, boolean nested) {
			if (!(group instanceof StandinGroup)) {
				throw new IllegalArgumentException("not a group of the stand-in directory: " + group);
			}
			return new ArrayList<Principal>(directory.membersOf((StandinGroup) group, nested));
		}

		public List<User> findUsersByAttribute(String attributeName, String value) {
			return new ArrayList<User>(directory.usersWith(attributeName, value));
		}

		public List<Group> findGroupsByAttribute(String attributeName, String value) {
			return new ArrayList<Group>(directory.groupsWith(attributeName, value));
		}

		private static StandinPrincipal principal(Principal principal) {
			if (!(principal instanceof StandinPrincipal)) {
				throw new IllegalArgumentException("not a principal of the stand-in directory: " + principal);
			}
			return (StandinPrincipal) principal;
		}
	}
}
