// Stand-in for WebSphere Portal: thrown by the stand-in's credential vault when a slot holds no secret for the user. Not IBM's code.
package websphere.standin;

public class CredentialSecretNotSetException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CredentialSecretNotSetException(String message) {
		super(message);
	}
}
