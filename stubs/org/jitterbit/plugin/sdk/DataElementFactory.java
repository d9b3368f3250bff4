// Stand-in for the Jitterbit agent's plug-in SDK, which no registry serves: only what this plug-in calls.
package org.jitterbit.plugin.sdk;

public class DataElementFactory {

	public static DataElement newDataElement(final String name, final DataType type, final Object value) {
		return new DataElement(name, type, value);
	}
}
