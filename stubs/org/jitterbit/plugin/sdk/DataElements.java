// Stand-in for the Jitterbit agent's plug-in SDK, which no registry serves: only what this plug-in calls.
package org.jitterbit.plugin.sdk;

import java.util.ArrayList;
import java.util.List;

public class DataElements {

	private final List<DataElement> _elements = new ArrayList<DataElement>();

	public List<DataElement> getDataElements() {
		return _elements;
	}

	public void add(final DataElement element) {
		_elements.add(element);
	}
}
