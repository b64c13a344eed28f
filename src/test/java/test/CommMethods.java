package test;

import com.valvatia.builders.webapp.adapters.methods.PortletAdapterHelper;
import com.valvatia.webapp.WebAppAccess;
import com.valvatia.webapp.util.OuterSessionAccessor;

/**
 * Model methods of test/Comm and test/CommChild.
 */
public class CommMethods {

	/**
	 * @return the class and value of the event's argument
	 */
	public static Object typed(WebAppAccess wa, Object[] args) {
		// args[0] must be present and non-null; an Integer 3 gives "Integer:3".
		return args[0].getClass().getSimpleName() + ":" + args[0];
	}

	public static Object comment(WebAppAccess wa, Object[] args) {
		// Multipart form fields reach the model as ordinary inputs; a missing field gives null.
		wa.setVariable("comment", wa.getRequestInputs().getInputValue("comment"));
		return null;
	}

	/**
	 * Puts the portlet's namespace in render parameter ns and the helper's class in the
	 * outer session attribute helper.
	 */
	public static Object helpers(WebAppAccess wa, Object[] args) {
		PortletAdapterHelper helper = PortletAdapterHelper.getInstance(wa);
		// String.valueOf turns a null namespace into "null", the value the JSR-168 test expects.
		helper.setRenderParameter(wa, "ns", String.valueOf(helper.getNamespace(wa)));
		// Written through the outer session accessor, so the test reads it in application scope.
		OuterSessionAccessor.getInstance(wa).setAttribute(wa, "helper", helper.getClass().getSimpleName());
		return null;
	}
}
