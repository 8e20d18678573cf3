/* Stand-in for the solveLin host's (andami) window properties (not served by any registry): only the members the plug-in calls. */
package com.iver.andami.ui.mdiManager;

/**
 * Title, size and kind of a window. The kind is an OR of the flags below.
 */
public class WindowInfo {
	public static final int RESIZABLE = 1;
	public static final int MAXIMIZABLE = 2;
	public static final int ICONIFIABLE = 4;
	public static final int MODALDIALOG = 8;
	public static final int MODELESSDIALOG = 16;

	private final int flags;
	private String title = "";
	private int width = -1;
	private int height = -1;

	public WindowInfo(int flags) {
		this.flags = flags;
	}

	/** Whether all the given flags are set. */
	boolean has(int flag) {
		return (flags & flag) == flag;
	}

	/** Dialogs never become the active window. */
	boolean isDialog() {
		return (flags & (MODALDIALOG | MODELESSDIALOG)) != 0;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
