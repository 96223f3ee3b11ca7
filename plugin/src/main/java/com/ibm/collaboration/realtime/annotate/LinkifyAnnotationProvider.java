package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.annotate.strings.Messages;
import com.ibm.collaboration.realtime.annotate.ui.InsertLinkDialog;
import com.ibm.collaboration.realtime.ui.ExplorerWindow;
import com.ibm.collaboration.realtime.ui.util.HTMLUtils;

import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class LinkifyAnnotationProvider extends AnnotationProvider implements IReadOnlyListener
{
	private final static String TOOL_TIP = Messages.linkify_tooltip;

	/**
	 * Lifecycle manager that builds instances on request; it is the only way to construct this
	 * provider because the constructor is private.
	 */
	private static AbstractLifecycleManager theAbstractLifecycleManager = new AbstractLifecycleManager(LinkifyAnnotationProvider.class)
	{
		@Override
		protected ILifecycleManaged constructInstance()
		{
			return (new LinkifyAnnotationProvider());
		}
	};

	public static AbstractLifecycleManager getLifecycleManager()
	{
		return (theAbstractLifecycleManager);
	}

	/**
	 * Returns null until the first instance has been constructed.
	 */
	public static Pattern getLinkPattern()
	{
		return linkPattern;
	}

	public static Pattern getProtocolPattern()
	{
		return protocolPattern;
	}

	private static Pattern linkPattern;

	private static Pattern protocolPattern;

	private static final String WWW = "www."; //$NON-NLS-1$

	/**
	 * Set by the first constructor only; later instances rebuild the patterns but keep this array.
	 */
	private static String[] allowedProtocolsList = null;
	
	private LinkifyAnnotationProvider()
	{
		super(new IActivationListener()
		{
			@Override
			public void activated(final ActivationEvent activationEvent)
			{
				final Menu annosMenu;
				// The manager may be null, in which case a temporary popup menu is built instead.
				AnnotationManager annotationManager = AnnotationManager.getAnnotationManager(activationEvent.annotation.getStyledText());
				
				// A read-only text has no edit menu, so its links get a menu of their own.
				if (annotationManager != null && annotationManager.getContextMenu() != null)
				{
					annosMenu = annotationManager.getContextMenu();
				}
				else
				{
					annosMenu = new Menu(activationEvent.annotation.getStyledText().getShell(), SWT.POP_UP);
					// Disposed once it has hidden and its selection has run.
					annosMenu.addListener(SWT.Hide, new Listener()
					{
						@Override
						public void handleEvent(Event event)
						{
							annosMenu.getDisplay().asyncExec(new Runnable()
							{
								@Override
								public void run()
								{
									annosMenu.dispose();
								}
							});
						}
					});
				}
				// Items are appended after a separator, so a shared context menu keeps its own
				// items first.
				new MenuItem(annosMenu, SWT.SEPARATOR);
				MenuItem editLinkItem = new MenuItem(annosMenu, SWT.NONE);
				editLinkItem.setText(Messages.linkify_edit);
				editLinkItem.addSelectionListener(new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						String url = null;
						StyleRange styleRange = activationEvent.annotation.getStyle();
						if (styleRange instanceof LinkRange)
						{
							url = ((LinkRange) styleRange).link;
						}
						
						InsertLinkDialog insertLinkDialog = new InsertLinkDialog(activationEvent.annotation.getStyledText());
						// Without rich text the dialog's name field is disabled; otherwise it
						// starts with the link's current visible text.
						boolean nameEnabled = annotationManager.isRichTextEnabled();
						if (!nameEnabled)
						{
							insertLinkDialog.setNameEnabled(false);
						}
						else
						{
							String currentName = activationEvent.annotation.getModifiedAnnotatedText();
							insertLinkDialog.setName(currentName);
						}
						insertLinkDialog.setUrl(url);
						if (styleRange != null)
						{
							insertLinkDialog.setCurrentRange(styleRange);
						}
						insertLinkDialog.open();
					}
				});
				MenuItem openLinkItem = new MenuItem(annosMenu, SWT.NONE);
				openLinkItem.setText(Messages.linkify_open);
				openLinkItem.addSelectionListener(new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						// Falls back to the annotated text when the style is not a LinkRange.
						String lnk = activationEvent.annotation.getAnnotatedText();
						StyleRange styleRange = activationEvent.annotation.getStyle();
						if (styleRange instanceof LinkRange)
						{
							lnk = ((LinkRange) styleRange).link;
						}
						
						if (lnk.toLowerCase().startsWith(WWW))
						{
							lnk = "http://" + lnk; //$NON-NLS-1$
						}
						if (isAllowedLink(lnk))
						{
							ExplorerWindow.launchBrowser(lnk, lnk);
						}
					}
				});
				annosMenu.setLocation(activationEvent.getAbsoluteCursorPosition());
				annosMenu.setVisible(true);
			}
		});

		// This provider handles both plain annotated ranges and link ranges.
		setHandledRangeTypes(new String[] { AnnotatedRange.class.getName(), LinkRange.class.getName() });

		String allowProtocols = EclipsePlugin.getDefault().getPreferenceStore().getString(EclipsePlugin.PREF_ALLOWED_PROTOCOLS);
		if (allowProtocols == null || allowProtocols.length() == 0)
		{
			// Default protocol list used when the preference is empty; each entry is a literal
			// prefix separated by a pipe.
			allowProtocols = "http://|ftp://|news://|https://|callto://|notes://|mailto:|im:|ictbp:|ictim:|voicejam:"; //$NON-NLS-1$
		}

		// if they have user protocols, add them in!
		String userProtocols = EclipsePlugin.getDefault().getPreferenceStore().getString(EclipsePlugin.PREF_USER_ALLOWED);
		// User protocols are appended after a pipe, so "sip:" yields a list ending in
		// "voicejam:|sip:".
		if (userProtocols != null && userProtocols.length() > 0)
		{
			StringBuffer buf = new StringBuffer();
			buf.append(allowProtocols);
			buf.append("|");
			buf.append(userProtocols);
			allowProtocols = buf.toString();
		}

		if (allowedProtocolsList == null)
		{
			// Splits on a literal pipe, giving one prefix per entry.
			allowedProtocolsList = allowProtocols.split("\\|"); //$NON-NLS-1$
		}

		StringBuffer sb = new StringBuffer(500);
		sb.append("\\b("); //$NON-NLS-1$
		sb.append(allowProtocols);
		sb.append("|www\\."); //$NON-NLS-1$
		sb.append(")[^\\s]*"); //$NON-NLS-1$
		linkPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
		
		
		StringBuffer sb2 = new StringBuffer(200);
		sb2.append("\\b("); //$NON-NLS-1$
		sb2.append(allowProtocols);
		sb2.append(")[^\\s]*"); //$NON-NLS-1$
		protocolPattern = Pattern.compile(sb2.toString(), Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Returns the shared array itself, or null before any instance exists.
	 */
	public static String[] getAllowedProtocols()
	{
		return (allowedProtocolsList);
	}

	/**
	 * A link is allowed if it starts with any listed protocol, ignoring case. Otherwise it is
	 * allowed if it has no colon, or if a slash, question mark or hash comes before its first
	 * colon. So "page.html" and "a/b:c" pass while "foo:bar" fails.
	 */
	private static boolean isAllowedLink(String lnk)
	{
		String lower = lnk.toLowerCase();
		if (allowedProtocolsList != null)
		{
			for (String protocol : allowedProtocolsList)
			{
				// Empty entries, such as one left by a trailing pipe, are skipped.
				if (protocol.length() > 0 && lower.startsWith(protocol.toLowerCase()))
				{
					return true;
				}
			}
		}
		int colon = lnk.indexOf(':');
		if (colon == -1)
		{
			return true;
		}
		for (int i = 0; i < colon; i++)
		{
			char c = lnk.charAt(i);
			if (c == '/' || c == '?' || c == '#')
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void dispose()
	{

	}

	@Override
	public String getToolTip(IAnnotationProperties props)
	{
		// Read-only text shows just the URL; editable text shows the tool tip text, a colon, a
		// newline and the URL; other styles get the tool tip alone.
		StyleRange styleRange = props.getStyle();
		if (styleRange instanceof LinkRange)
		{
			if (props.isReadOnly())
			{
				return ((LinkRange) styleRange).link;
			}
			else
			{

				return TOOL_TIP + ":\n" + ((LinkRange) styleRange).link;
			}
			
		}

		return (TOOL_TIP);
	}

	@Override
	public boolean isAnnotatable(IAnnotationProperties annotationProperties)
	{
		int prefElim = 0;
		int postElim = 0;

		// Strip off leading special characters
		String tok = annotationProperties.getAnnotatedText();
		for (int i = 0; i < tok.length(); i++)
		{
			char cur = tok.charAt(i);
			if (Character.isLetter(cur))
				break;

			// skip the current character
			prefElim++;
		}

		// Strip off trailing special characters
		for (int e = tok.length() - 1; e >= prefElim; e--)
		{
			char cur = tok.charAt(e);
			if (cur != '.' && cur != ',' && cur != '!' && cur != ')' && cur != '}' && cur != ';' && cur != '?' && cur != ']' && cur != '|')
			{
				// Not a punctuation character, stop
				break;
			}
			postElim++;
		}

		if (prefElim != 0 || postElim != 0)
		{
			// strip the leading and trailing characters from the token

			tok = tok.substring(prefElim, tok.length() - postElim);
			// A token of punctuation only, such as "...", strips to nothing and is rejected.
			if (tok.length() == 0)
			{
				return (false);
			}
		}

		java.util.regex.Matcher matcher = linkPattern.matcher(tok);
		// The whole stripped token must match, not just a part of it.
		if (matcher.matches())
		{
			String group = matcher.group();

			LinkRange linkRange = new LinkRange();
			linkRange.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
			linkRange.fontStyle = SWT.BOLD;
			{
				if (group != null)
				{
					String theUrl = group;

					if (theUrl.toLowerCase().indexOf(LinkifyAnnotationProvider.WWW) == 0)
					{
						theUrl = "http://" + theUrl; //$NON-NLS-1$
					}

					// clean the slashes for html
					theUrl = theUrl.replace('\\', '/');
					theUrl = theUrl.replace('"', '\'');

					String nGroup = group;
					try
					{
						// The visible text is converted to HTML; on failure the raw token is used.
						nGroup = HTMLUtils.convertPlainTextToHTML(nGroup);
					}
					catch (Throwable th)
					{
					}

					linkRange.link = theUrl;
					// The link uses the cleaned URL while the visible text is the converted
					// original token.
					linkRange.replacementText = NLS.bind(Messages.linkHtml, theUrl, nGroup);
				}
			}

			// The stripped counts become the offset modifiers, so the annotation covers only the
			// URL without its surrounding punctuation.
			annotationProperties.setOffsetModifier(prefElim, postElim);
			annotationProperties.registerAnnotationProvider(this, linkRange, null);
			return (true);
		}

		return (false);
	}

	@Override
	public boolean isChangeOnToken()
	{
		return (false);
	}

	/**
	 * Inserts text at the caret as a link to url. A given replacementText is used as is; otherwise
	 * one is built from Messages.linkHtml with the HTML-converted text.
	 */
	public static void insertLink(StyledText styledText, String url, String text, String replacementText)
	{
		LinkRange linkRange = new LinkRange();
		linkRange.link = url;
		if (replacementText != null)
		{
			linkRange.replacementText = replacementText;
		}
		else
		{
			String nLabel = text;
			try
			{
				nLabel = HTMLUtils.convertPlainTextToHTML(nLabel);
			}
			catch (Throwable th)
			{
			}
			linkRange.replacementText = NLS.bind(Messages.linkHtml, url, nLabel);
		}

		// Modification handling is turned off during the insertion and turned back on afterwards.
		AnnotationManager.getAnnotationManager(styledText).disableModify();
		AnnotationManager.getAnnotationManager(styledText).insertAnnotation(LinkifyAnnotationProvider.class, text, linkRange);
		AnnotationManager.getAnnotationManager(styledText).enableModify();
		// The caret moves past the inserted text.
		styledText.setCaretOffset(styledText.getCaretOffset() + text.length());
	}

	/**
	 * @see com.ibm.collaboration.realtime.annotate.IReadOnlyListener#activateSelection(com.ibm.collaboration.realtime.annotate.ActivationEvent)
	 */
	@Override
	public void activateSelection(ActivationEvent event)
	{
		// Resolves and opens the link the same way as the menu's open item.
		String lnk = event.annotation.getAnnotatedText();
		StyleRange styleRange = event.annotation.getStyle();
		if (styleRange instanceof LinkRange)
		{
			lnk = ((LinkRange) styleRange).link;
		}
		
		if (lnk.toLowerCase().startsWith(WWW))
		{
			lnk = "http://" + lnk; //$NON-NLS-1$
		}
		if (isAllowedLink(lnk))
		{
			ExplorerWindow.launchBrowser(lnk, lnk);
		}
	}
}
