/* Stand-in for the solveLin host's (andami) extension base class (not served by any registry): only the members the plug-in calls. */
package com.iver.andami.plugins;

/**
 * Base of the extensions the host creates (no-argument constructor) from the plug-in descriptor.
 */
public abstract class Extension implements IExtension {
}
