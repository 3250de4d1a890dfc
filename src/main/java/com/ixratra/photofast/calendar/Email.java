/*
 * Defines an ical4j parameter named EMAIL that stores its value with surrounding quotes removed.
 * The nested Factory lets the parser build one from a name and value; it uses only the value.
 */
package com.ixratra.photofast.calendar;

import java.net.URISyntaxException;

import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactory;
import net.fortuna.ical4j.util.Strings;

public class Email extends Parameter {
	public static final String PARAMETER_NAME = "EMAIL";
	public static final ParameterFactory FACTORY = new Factory();

	private String value;

	public Email(final String val) {
		super(PARAMETER_NAME, FACTORY);
		value = Strings.unquote(val);
	}

	/**
	 * Leaves value null, so getValue() returns null.
	 */
	protected Email() {
		super(PARAMETER_NAME, FACTORY);
	}

	@Override
	public String getValue() {
		return value;
	}

	public static class Factory implements ParameterFactory {
		@Override
		public Parameter createParameter(final String name, final String value) throws URISyntaxException {
			return new Email(value);
		}
	}
}
