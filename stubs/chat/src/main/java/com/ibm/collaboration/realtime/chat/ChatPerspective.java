package com.ibm.collaboration.realtime.chat;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Stand-in for the host client's layout: the chat view alone.
 */
public class ChatPerspective implements IPerspectiveFactory {
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addStandaloneView(ChatView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
	}
}
