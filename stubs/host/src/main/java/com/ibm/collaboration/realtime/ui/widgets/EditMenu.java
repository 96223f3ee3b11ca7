package com.ibm.collaboration.realtime.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Stand-in for the host client's edit menu of a StyledText: Cut, Copy, Paste and Select All,
 * enabled as the selection and the read-only state allow. Items that a caller adds for one
 * showing are removed once the menu has hidden and their selection has run.
 */
public class EditMenu {
	private final Menu menu;

	public EditMenu(final StyledText text) {
		menu = new Menu(text);
		final MenuItem cut = item("Cut", ST.CUT, text); //$NON-NLS-1$
		final MenuItem copy = item("Copy", ST.COPY, text); //$NON-NLS-1$
		final MenuItem paste = item("Paste", ST.PASTE, text); //$NON-NLS-1$
		item("Select All", ST.SELECT_ALL, text); //$NON-NLS-1$
		final int ownItems = menu.getItemCount();
		menu.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event event) {
				boolean selected = text.getSelectionCount() > 0;
				cut.setEnabled(selected && text.getEditable());
				copy.setEnabled(selected);
				paste.setEnabled(text.getEditable());
			}
		});
		menu.addListener(SWT.Hide, new Listener() {
			public void handleEvent(Event event) {
				// The selection of an item arrives after the hide, so the added items go later.
				menu.getDisplay().asyncExec(new Runnable() {
					public void run() {
						while (!menu.isDisposed() && menu.getItemCount() > ownItems) {
							menu.getItem(ownItems).dispose();
						}
					}
				});
			}
		});
	}

	private MenuItem item(String label, final int action, final StyledText text) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(label);
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				text.invokeAction(action);
			}
		});
		return item;
	}

	public Menu getMenu() {
		return menu;
	}

	public boolean isDisposed() {
		return menu.isDisposed();
	}

	public void dispose() {
		menu.dispose();
	}
}
