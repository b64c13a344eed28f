// Stand-in for WebSphere Portal: a JNDI context whose operations are all unsupported; StandinContextFactory's context overrides the few it serves. Not IBM's code.
package websphere.standin;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Every method here, close and getEnvironment included, throws OperationNotSupportedException,
 * whereas a context from a real JNDI provider returns its environment and closes without error; a
 * subclass has to override each operation it serves, and code that closes the context it was given
 * fails unless that subclass overrides close.
 */
abstract class UnsupportedContext implements Context {

	private static NamingException unsupported() {
		return new OperationNotSupportedException("not supported by the WebSphere Portal stand-in");
	}

	public Object lookup(Name name) throws NamingException {
		throw unsupported();
	}

	public Object lookup(String name) throws NamingException {
		throw unsupported();
	}

	public void bind(Name name, Object obj) throws NamingException {
		throw unsupported();
	}

	public void bind(String name, Object obj) throws NamingException {
		throw unsupported();
	}

	public void rebind(Name name, Object obj) throws NamingException {
		throw unsupported();
	}

	public void rebind(String name, Object obj) throws NamingException {
		throw unsupported();
	}

	public void unbind(Name name) throws NamingException {
		throw unsupported();
	}

	public void unbind(String name) throws NamingException {
		throw unsupported();
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		throw unsupported();
	}

	public void rename(String oldName, String newName) throws NamingException {
		throw unsupported();
	}

	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		throw unsupported();
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		throw unsupported();
	}

	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		throw unsupported();
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		throw unsupported();
	}

	public void destroySubcontext(Name name) throws NamingException {
		throw unsupported();
	}

	public void destroySubcontext(String name) throws NamingException {
		throw unsupported();
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw unsupported();
	}

	public Context createSubcontext(String name) throws NamingException {
		throw unsupported();
	}

	public Object lookupLink(Name name) throws NamingException {
		throw unsupported();
	}

	public Object lookupLink(String name) throws NamingException {
		throw unsupported();
	}

	public NameParser getNameParser(Name name) throws NamingException {
		throw unsupported();
	}

	public NameParser getNameParser(String name) throws NamingException {
		throw unsupported();
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		throw unsupported();
	}

	public String composeName(String name, String prefix) throws NamingException {
		throw unsupported();
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		throw unsupported();
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		throw unsupported();
	}

	public Hashtable<?, ?> getEnvironment() throws NamingException {
		throw unsupported();
	}

	public void close() throws NamingException {
		throw unsupported();
	}

	public String getNameInNamespace() throws NamingException {
		throw unsupported();
	}
}
