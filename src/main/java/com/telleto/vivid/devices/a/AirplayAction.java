/*
 * Base for AirPlay requests. The default is a POST with no body and no parameters, and subclasses
 * override only what differs. The sender builds the request from the method, the action, the
 * parameters, the body and the headers.
 */
package com.telleto.vivid.devices.a;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to an AirPlay receiver: the method on "/" + action + parameters, with the headers
 * and an optional body. AirplayDevice.sendAction sends it.
 */
public abstract class AirplayAction {
	/**
	 * Each action has its own map, so headers added to one request never reach another.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	public String getMethod() {
		return "POST";
	}

	public abstract String getAction();

	/** Appended to the action as it is, e.g. "?value=1". */
	public String getParameters() {
		return "";
	}

	/** The text body, or null for none. */
	public String getBody() {
		return null;
	}

	/** A body of its own, sent in place of getBody(), or null. */
	public InputStream getInputStream() {
		return null;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Int values are stored as their decimal text, e.g. 42 becomes "42".
	 */
	public void addHeader(String name, int value) {
		headers.put(name, Integer.toString(value));
	}
}
