// Stand-in for the Jitterbit agent's plug-in SDK, which no registry serves: only what this plug-in calls.
package org.jitterbit.plugin.sdk;

public enum DataType {
	STRING, INTEGER
}
