// Stand-in for the Jitterbit agent's plug-in SDK, which no registry serves: only what this plug-in calls.
package org.jitterbit.plugin.sdk;

import java.io.File;
import java.util.ArrayList;

public class OutputFiles extends ArrayList<File> {
}
