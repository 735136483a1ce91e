package org.torverio;

import org.torverio.components.TorverioMenuHolder;

public interface ITorverioComponent {

	/**
	 * TorverioSection implements this as a no-op, so sections contribute no menus.
	 */
	public void initializeMenu();

	public TorverioMenuHolder getMenuList();

}
