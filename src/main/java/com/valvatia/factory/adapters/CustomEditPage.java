package com.valvatia.factory.adapters;

import com.valvatia.webapp.WebAppAccess;
import com.valvatia.webapp.engine.WebAppUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Methods of the customizer model factory/adapters/CustomEditPage, which edits the
 * values in session map valvatia.custom.edit.data (profile value name to value).
 */
public class CustomEditPage {

	private static final String EDIT_DATA = "valvatia.custom.edit.data";

	/**
	 * The page: a form of the entries, posting to update.return.uri, with a cancel link to cancel.return.uri.
	 */
	public static Object page(WebAppAccess wa, Object[] args) {
		HttpServletRequest req = wa.getHttpServletRequest();
		Map<String, String> data = (Map<String, String>) req.getSession().getAttribute(EDIT_DATA);
		StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"");
		sb.append(WebAppUtils.escapeHTML(String.valueOf(req.getAttribute("update.return.uri")))).append("\">");
		if (data != null) {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				String name = WebAppUtils.escapeHTML(entry.getKey());
				sb.append("<label>").append(name).append(" <input type=\"text\" name=\"").append(name)
						.append("\" value=\"").append(WebAppUtils.escapeHTML(String.valueOf(entry.getValue())))
						.append("\"/></label><br/>");
			}
		}
		sb.append("<input type=\"submit\" value=\"Update\"/> <a href=\"")
				.append(WebAppUtils.escapeHTML(String.valueOf(req.getAttribute("cancel.return.uri"))))
				.append("\">Cancel</a></form>");
		return sb.toString();
	}

	/**
	 * The Update action: puts the posted values of the map's keys into the map.
	 */
	public static Object update(WebAppAccess wa, Object[] args) {
		Map<String, String> data = (Map<String, String>) wa.getHttpServletRequest().getSession().getAttribute(EDIT_DATA);
		if (data != null) {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				String value = wa.getRequestInputs().getInputValue(entry.getKey());
				if (value != null) {
					entry.setValue(value);
				}
			}
		}
		return null;
	}
}
