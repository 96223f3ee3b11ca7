/*
 * Annotated range holding a link target. New ranges start bold and blue, clone copies the link,
 * and toString appends it to the base text.
 */
package com.ibm.collaboration.realtime.annotate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class LinkRange extends AnnotatedRange
{
	public String link;

	public LinkRange()
	{
		foreground = Display.getDefault().getSystemColor(SWT.COLOR_BLUE);
		fontStyle = SWT.BOLD;
	}

	@Override
	public Object clone()
	{
		LinkRange cloned = (LinkRange) super.clone();
		cloned.link = link;

		return (cloned);
	}

	@Override
	public String toString()
	{
		return (super.toString() + ", " + link);
	}
}
