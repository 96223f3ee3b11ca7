package com.ibm.collaboration.realtime.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host client's document link parser. It reads a link of the form
 * &lt;NDL&gt;&lt;REPLICA id&gt;[&lt;VIEW unid&gt;[&lt;NOTE unid&gt;]]&lt;HINT&gt;server&lt;/HINT&gt;&lt;REM&gt;title&lt;/REM&gt;&lt;/NDL&gt;
 * into notes://server/replica[/view[/note]] and its title.
 */
public class NotesLink {
	public String m_link;
	private String m_title;

	public static NotesLink parseNotesLink(String text) {
		String ndl = find(text, "<NDL>(.*?)</NDL>"); //$NON-NLS-1$
		String replica = ndl == null ? null : find(ndl, "<REPLICA\\s+([^>]+)>"); //$NON-NLS-1$
		String server = ndl == null ? null : find(ndl, "<HINT>(.*?)</HINT>"); //$NON-NLS-1$
		if (replica == null || server == null) {
			return null;
		}
		// A canonical server name such as CN=Server/O=Org is reduced to its common name.
		server = server.replaceFirst("^CN=", "").replaceFirst("/.*$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		StringBuilder link = new StringBuilder("notes://").append(server).append('/').append(unid(replica)); //$NON-NLS-1$
		String view = find(ndl, "<VIEW\\s+([^>]+)>"); //$NON-NLS-1$
		if (view != null) {
			link.append('/').append(unid(view));
			String note = find(ndl, "<NOTE\\s+([^>]+)>"); //$NON-NLS-1$
			if (note != null) {
				link.append('/').append(unid(note));
			}
		}
		NotesLink notesLink = new NotesLink();
		notesLink.m_link = link.toString();
		String title = find(ndl, "<REM>(.*?)</REM>"); //$NON-NLS-1$
		notesLink.m_title = title != null ? title : notesLink.m_link;
		return notesLink;
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		return matcher.find() ? matcher.group(1).trim() : null;
	}

	// An id such as OF85256A2F:0055C8F3-ON85256A2F:0055C8F3 becomes its hex digits alone.
	private static String unid(String id) {
		return id.replaceAll("OF|ON|[:-]", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getLink() {
		return m_link;
	}

	public String getTitle() {
		return m_title;
	}
}
