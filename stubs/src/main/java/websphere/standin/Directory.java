// Stand-in for WebSphere Portal: the one directory file the stand-in reads (users, groups, attributes,
// property-broker wires, personalization rules, home page). Not IBM's code.
package websphere.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The directory: a properties file named by the system property {@value #PROPERTY}, else the resource
 * {@value #DEFAULT_RESOURCE} beside this class. It is read again when the property or the file's time changes.
 * Keys (names are matched without regard to case, lists are comma separated):
 * <pre>
 * user.&lt;uid&gt;.&lt;attribute&gt;=value     a user (id uid=&lt;uid&gt;,o=standin; attribute uid is &lt;uid&gt; unless given)
 * group.&lt;cn&gt;.users=uids            a group's member users (id cn=&lt;cn&gt;,o=standin; attribute cn is &lt;cn&gt; unless given)
 * group.&lt;cn&gt;.groups=cns            a group's member groups (nested groups)
 * group.&lt;cn&gt;.&lt;attribute&gt;=value    a group attribute
 * wires=names                      property names that have an active property-broker wire
 * rule.&lt;role&gt;.users=uids           personalization: these users are profiled as &lt;role&gt;
 * rule.&lt;role&gt;.groups=cns           personalization: members of these groups (nested too) are profiled as &lt;role&gt;
 * home.page=name                   the page of a request that names none
 * </pre>
 */
public final class Directory {

	public static final String PROPERTY = "websphere.standin.directory";
	public static final String DEFAULT_RESOURCE = "directory.properties";
	static final String SUFFIX = ",o=standin";

	private static Directory cached;
	private static String cachedSource;
	private static long cachedTime;

	private final Map<String, StandinUser> users = new TreeMap<String, StandinUser>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, StandinGroup> groups = new TreeMap<String, StandinGroup>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Set<String>> groupUsers = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Set<String>> groupGroups = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Set<String>> ruleUsers = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Set<String>> ruleGroups = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
	private final Set<String> wires = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	private String homePage;

	/** The directory as the file now is. */
	public static synchronized Directory current() {
		String path = System.getProperty(PROPERTY);
		String source;
		long time = 0;
		if (path != null && path.trim().length() > 0) {
			File file = new File(path.trim()).getAbsoluteFile();
			source = file.getPath();
			time = file.lastModified();
		} else {
			source = "resource " + DEFAULT_RESOURCE;
		}
		if (cached == null || !source.equals(cachedSource) || time != cachedTime) {
			cached = read(source, path != null && path.trim().length() > 0);
			cachedSource = source;
			cachedTime = time;
		}
		return cached;
	}

	private static Directory read(String source, boolean isFile) {
		Properties properties = new Properties();
		try {
			InputStream in = isFile ? new FileInputStream(source) : Directory.class.getResourceAsStream(DEFAULT_RESOURCE);
			if (in == null) {
				throw new IllegalStateException("stand-in directory not found: " + source
						+ " (set the system property " + PROPERTY + ")");
			}
			try {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the stand-in directory " + source, e);
		}
		return new Directory(properties, source);
	}

	private Directory(Properties properties, String source) {
		Map<String, Map<String, String>> userAttributes = new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);
		Map<String, Map<String, String>> groupAttributes = new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);
		for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
			String value = properties.getProperty(key).trim();
			int last = key.lastIndexOf('.');
			String kind = key.indexOf('.') < 0 ? key : key.substring(0, key.indexOf('.'));
			String name = last > kind.length() ? key.substring(kind.length() + 1, last) : "";
			String field = key.substring(last + 1);
			if (key.equals("wires")) {
				wires.addAll(list(value));
			} else if (key.equals("home.page")) {
				homePage = value.length() == 0 ? null : value;
			} else if (kind.equals("user") && name.length() > 0) {
				attributes(userAttributes, name).put(field, value);
			} else if (kind.equals("group") && name.length() > 0 && field.equals("users")) {
				attributes(groupAttributes, name);
				groupUsers.put(name, list(value));
			} else if (kind.equals("group") && name.length() > 0 && field.equals("groups")) {
				attributes(groupAttributes, name);
				groupGroups.put(name, list(value));
			} else if (kind.equals("group") && name.length() > 0) {
				attributes(groupAttributes, name).put(field, value);
			} else if (kind.equals("rule") && name.length() > 0 && field.equals("users")) {
				ruleUsers.put(name, list(value));
			} else if (kind.equals("rule") && name.length() > 0 && field.equals("groups")) {
				ruleGroups.put(name, list(value));
			} else {
				throw new IllegalStateException("stand-in directory " + source + ": unknown key " + key);
			}
		}
		for (Map.Entry<String, Map<String, String>> user : userAttributes.entrySet()) {
			if (!user.getValue().containsKey("uid")) {
				user.getValue().put("uid", user.getKey());
			}
			users.put(user.getKey(), new StandinUser("uid=" + user.getKey() + SUFFIX, user.getKey(), user.getValue()));
		}
		for (Map.Entry<String, Map<String, String>> group : groupAttributes.entrySet()) {
			if (!group.getValue().containsKey("cn")) {
				group.getValue().put("cn", group.getKey());
			}
			groups.put(group.getKey(), new StandinGroup("cn=" + group.getKey() + SUFFIX, group.getKey(), group.getValue()));
		}
		check(source, "group", groupUsers, users.keySet());
		check(source, "group", groupGroups, groups.keySet());
		check(source, "rule", ruleUsers, users.keySet());
		check(source, "rule", ruleGroups, groups.keySet());
	}

	private static Map<String, String> attributes(Map<String, Map<String, String>> all, String name) {
		Map<String, String> attributes = all.get(name);
		if (attributes == null) {
			attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			all.put(name, attributes);
		}
		return attributes;
	}

	private static Set<String> list(String value) {
		Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (String name : value.split(",")) {
			if (name.trim().length() > 0) {
				names.add(name.trim());
			}
		}
		return names;
	}

	private static void check(String source, String kind, Map<String, Set<String>> lists, Set<String> known) {
		for (Map.Entry<String, Set<String>> list : lists.entrySet()) {
			for (String name : list.getValue()) {
				if (!known.contains(name)) {
					throw new IllegalStateException("stand-in directory " + source + ": " + kind + " "
							+ list.getKey() + " names unknown " + name);
				}
			}
		}
	}

	/** The user whose uid or id (uid=...,o=standin) is given, or null. */
	StandinUser user(String identifier) {
		String name = name(identifier, "uid=");
		return name == null ? null : users.get(name);
	}

	/** The group whose cn or id (cn=...,o=standin) is given, or null. */
	StandinGroup group(String identifier) {
		String name = name(identifier, "cn=");
		return name == null ? null : groups.get(name);
	}

	private static String name(String identifier, String prefix) {
		if (identifier == null) {
			return null;
		}
		if (identifier.indexOf('=') < 0) {
			return identifier;
		}
		String lower = identifier.toLowerCase();
		if (lower.startsWith(prefix) && lower.endsWith(SUFFIX)) {
			return identifier.substring(prefix.length(), identifier.length() - SUFFIX.length());
		}
		return null;
	}

	/** The groups the principal belongs to, and with nested also those that these groups belong to. */
	List<StandinGroup> groupsOf(StandinPrincipal principal, boolean nested) {
		Set<StandinGroup> found = new LinkedHashSet<StandinGroup>();
		List<StandinPrincipal> toDo = new ArrayList<StandinPrincipal>();
		toDo.add(principal);
		while (!toDo.isEmpty()) {
			StandinPrincipal member = toDo.remove(0);
			Map<String, Set<String>> lists = member instanceof StandinGroup ? groupGroups : groupUsers;
			for (Map.Entry<String, Set<String>> list : lists.entrySet()) {
				StandinGroup group = groups.get(list.getKey());
				if (list.getValue().contains(member.getName()) && found.add(group) && nested) {
					toDo.add(group);
				}
			}
		}
		found.remove(principal);
		return new ArrayList<StandinGroup>(found);
	}

	/** The group's member users and groups, and with nested also the members of member groups. */
	List<StandinPrincipal> membersOf(StandinGroup group, boolean nested) {
		Set<StandinPrincipal> found = new LinkedHashSet<StandinPrincipal>();
		List<StandinGroup> toDo = new ArrayList<StandinGroup>();
		toDo.add(group);
		while (!toDo.isEmpty()) {
			String name = toDo.remove(0).getName();
			for (String user : names(groupUsers, name)) {
				found.add(users.get(user));
			}
			for (String member : names(groupGroups, name)) {
				StandinGroup memberGroup = groups.get(member);
				if (found.add(memberGroup) && nested) {
					toDo.add(memberGroup);
				}
			}
		}
		found.remove(group);
		return new ArrayList<StandinPrincipal>(found);
	}

	private static Set<String> names(Map<String, Set<String>> lists, String name) {
		Set<String> names = lists.get(name);
		return names == null ? Collections.<String>emptySet() : names;
	}

	/** The users whose attribute matches the value ('*' matches any text; case does not matter). */
	List<StandinUser> usersWith(String attribute, String value) {
		return matching(users.values(), attribute, value);
	}

	/** The groups whose attribute matches the value ('*' matches any text; case does not matter). */
	List<StandinGroup> groupsWith(String attribute, String value) {
		return matching(groups.values(), attribute, value);
	}

	private static <P extends StandinPrincipal> List<P> matching(Iterable<P> principals, String attribute, String value) {
		String[] parts = value.split("\\*", -1);
		StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
		for (int i = 1; i < parts.length; i++) {
			regex.append(".*").append(Pattern.quote(parts[i]));
		}
		Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		List<P> found = new ArrayList<P>();
		for (P principal : principals) {
			String actual = principal.attributes().get(attribute);
			if (actual != null && pattern.matcher(actual).matches()) {
				found.add(principal);
			}
		}
		return found;
	}

	/** The attribute names the users have, sorted. */
	List<String> userAttributeNames() {
		Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (StandinUser user : users.values()) {
			names.addAll(user.attributes().keySet());
		}
		return new ArrayList<String>(names);
	}

	boolean hasWire(String propertyName) {
		return propertyName != null && wires.contains(propertyName);
	}

	/** True iff a rule profiles the user (a uid), or a group it belongs to (nested too), as the role. */
	public boolean isProfiledAs(String uid, String role) {
		StandinUser user = user(uid);
		if (user == null || role == null) {
			return false;
		}
		if (names(ruleUsers, role).contains(user.getName())) {
			return true;
		}
		for (StandinGroup group : groupsOf(user, true)) {
			if (names(ruleGroups, role).contains(group.getName())) {
				return true;
			}
		}
		return false;
	}

	/** The page of a request that names none, or null. */
	String homePage() {
		return homePage;
	}
}
