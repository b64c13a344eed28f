// Stand-in for WebSphere Portal: a portal URL made by the stand-in's URL factory. Not IBM's code.
package websphere.standin;

import com.ibm.portal.state.EngineURL;
import com.ibm.portal.state.StateHolderController;
import com.ibm.portal.state.exceptions.StateException;

import java.io.IOException;
import java.io.Writer;

/** A URL whose state starts from the request's; written as StandinState describes. */
final class StandinURL implements EngineURL {

	private final StandinState state;
	private boolean disposed;

	StandinURL(StandinState state) {
		this.state = state;
	}

	public StateHolderController getState() {
		open();
		return state;
	}

	public void write(Writer out) throws StateException {
		open();
		try {
			out.write(state.toURL());
		} catch (IOException e) {
			throw new StateException("cannot write the URL", e);
		}
	}

	public void writeDispose(Writer out) throws StateException {
		write(out);
		disposed = true;
	}

	private void open() {
		if (disposed) {
			throw new IllegalStateException("the URL was disposed");
		}
	}
}
