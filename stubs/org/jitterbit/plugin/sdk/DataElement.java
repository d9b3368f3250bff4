// Stand-in for the Jitterbit agent's plug-in SDK, which no registry serves: only what this plug-in calls.
package org.jitterbit.plugin.sdk;

public class DataElement {

	private final String _name;
	private final Object _value;

	public DataElement(final String name, final DataType type, final Object value) {
		_name = name;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public String getValueAsString() {
		return _value == null ? null : String.valueOf(_value);
	}
}
