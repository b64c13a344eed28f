package com.valvatia.webapp.util;

import com.valvatia.BSConfig;
import com.valvatia.util.WrappedException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the URL mappers: the request, the ports, the items that go on every
 * URL and the keep-current-page setting.
 */
public abstract class WebAppURLMapper implements URLMapper {

	protected HttpServletRequest req;

	protected String httpPort = BSConfig.getProperty("server.httpPort");

	protected String httpsPort = BSConfig.getProperty("server.httpsPort");

	private Map<String, String> items = new HashMap<String, String>();

	private boolean keepCurrentPage = false;

	public void setRequest(HttpServletRequest req) {
		this.req = req;
	}

	/**
	 * @return the engine parameters (name to value) that go on every URL
	 */
	public Map<String, String> getItems() {
		return items;
	}

	public boolean getKeepCurrentPage() {
		return keepCurrentPage;
	}

	public void setKeepCurrentPage(boolean keepCurrentPage) {
		this.keepCurrentPage = keepCurrentPage;
	}

	/**
	 * The container's URLs are used as it writes them.
	 */
	public String makeAbsoluteIfNecessary(String url) {
		return url;
	}

	public String addQueryParameter(String url, String name, String value) {
		try {
			return url + (url.indexOf('?') == -1 ? '?' : '&') + URLEncoder.encode(name, "UTF-8") + '='
					+ URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new WrappedException(e);
		}
	}

	public abstract URLMapper newInstance();
}
