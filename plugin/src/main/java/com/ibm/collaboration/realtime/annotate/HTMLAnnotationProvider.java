/*
 * Turns HTML anchor and image tags into styled ranges of a StyledText. isAnnotatable checks one
 * annotated token for an anchor. For a match it registers a LinkRange whose replacementText is
 * anchor HTML rebuilt from Messages.linkHtml, passing the anchor's text as the replacement string.
 * It accepts a token holding only an image tag without registering anything. The static annotate
 * walks a whole HTML string: each loadable image becomes a placeholder character carrying an
 * ImageStyleRange, and each anchor becomes its text carrying a LinkRange. The tag patterns are
 * shared static state, and tagPattern is built from imgPattern and aPattern.
 */
package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.annotate.strings.Messages;
import com.ibm.collaboration.realtime.ui.util.HTMLUtils;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class HTMLAnnotationProvider extends AnnotationProvider
{

	/**
	 * Lifecycle manager whose constructInstance builds a fresh provider when one is needed;
	 * getLifecycleManager hands out this single shared manager.
	 */
	private static AbstractLifecycleManager theAbstractLifecycleManager = new AbstractLifecycleManager(HTMLAnnotationProvider.class)
	{
		@Override
		protected ILifecycleManaged constructInstance()
		{
			return (new HTMLAnnotationProvider());
		}
	};

	private final static Logger logger = Logger.getLogger(HTMLAnnotationProvider.class.getPackage().getName());

	public static AbstractLifecycleManager getLifecycleManager()
	{
		return (theAbstractLifecycleManager);
	}

	/**
	 * Runs aPattern against a fixed sample anchor and logs the whole match with the group count,
	 * then the href group and the text group; for any match, groupCount is 2.
	 */
	public static void main(String[] args)
	{
		String htmlStr = "<a href=\"http://www.ibm.com\">IBM</a>";
		java.util.regex.Matcher matcher = aPattern.matcher(htmlStr);
		if(matcher.find())
		{
			if(logger.isLoggable(Level.INFO))
			{
				logger.log(Level.INFO, matcher.group() + " " + matcher.groupCount());
				logger.log(Level.INFO, matcher.group(1));
				logger.log(Level.INFO, matcher.group(2));
			}
		}
	}

	/**
	 * Passes null where LinkifyAnnotationProvider passes its IActivationListener, so no activation
	 * menu is attached here.
	 */
	public HTMLAnnotationProvider()
	{
		super(null);
	}

	/**
	 * @see com.ibm.collaboration.realtime.annotate.AnnotationProvider#getToolTip(com.ibm.collaboration.realtime.annotate.IAnnotationProperties)
	 */
	@Override
	public String getToolTip(IAnnotationProperties props)
	{
		// No tool tip is offered for HTML annotations.
		return (null);
	}

	/**
	 * @see com.ibm.collaboration.realtime.annotate.AnnotationProvider#dispose()
	 */
	@Override
	public void dispose()
	{

	}

	@Override
	public boolean isChangeOnToken()
	{
		return true;
	}

	@Override
	public boolean canAnnotateMultipleWords()
	{
		// Tags such as an anchor with attributes contain spaces, so the token must be allowed to
		// span several words.
		return true;
	}

	/**
	 * Group 1 is the href value up to its first double quote and group 2 is the link text up to
	 * the first closing tag; both are lazy, so two anchors on one line match separately, and
	 * single-quoted href values never match.
	 */
	private static Pattern aPattern = Pattern.compile("<a(?:[^<>]*)href=\"(.*?)\"(?:[^<>]*)>(.*?)</a>");

	/**
	 * Only self-closing image tags ending in "/>" match; group 1 is the src value.
	 */
	private static Pattern imgPattern = Pattern.compile("<img(?:[^<>]*)src=\"(.*?)\"(?:[^<>]*)/>");
	
	/**
	 * Alternation of the image and anchor patterns, so one find loop visits every tag in text
	 * order; at each position the image alternative is tried first.
	 */
	private static Pattern tagPattern = Pattern.compile(imgPattern.pattern() + "|" + aPattern.pattern());

	/**
	 * Captures the keybrd attribute of a self-closing image tag.
	 */
	private static Pattern keybrdPattern = Pattern.compile("<img(?:[^<>]*)keybrd=\"(.*?)\"(?:[^<>]*)/>");

	@Override
	public boolean isAnnotatable(IAnnotationProperties annotationProperties)
	{
		String annotatedText = annotationProperties.getAnnotatedText();
		java.util.regex.Matcher matcher = aPattern.matcher(annotationProperties.getAnnotatedText());
		// groupCount is fixed by aPattern at 2, so in practice only find decides; only the first
		// anchor in the token is used.
		if (matcher.find() && matcher.groupCount() == 2)
		{
			LinkRange linkRange = new LinkRange();
			linkRange.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
			linkRange.fontStyle = SWT.BOLD;

			String link = matcher.group(1);
			String text = matcher.group(2);
			int pos = matcher.start();
			String group = matcher.group();
			
			if(link != null && text != null)
			{
				if (link.toLowerCase().indexOf("www.") == 0)
				{
					link = "http://" + link;
				}

				String nText = text;
				try
				{
					// Ampersands in the visible text are escaped before it goes into the link
					// HTML, so "a&b" becomes "a&amp;b"; on failure the text stays as it was.
					nText = nText.replaceAll("&", "&amp;");
				}
				catch (Throwable th)
				{
				}

				linkRange.link = link;
				linkRange.start = pos;
				linkRange.length = group.length();
				// Messages.linkHtml receives the link as its first argument and the escaped text
				// as its second.
				linkRange.replacementText = NLS.bind(Messages.linkHtml, link, nText);

				// Narrows the registered span to the anchor itself, using the anchor's offset
				// within the token and the end index less the anchor's length.
				annotationProperties.setOffsetModifier(pos, annotationProperties.getEndIndex() - group.length());
				annotationProperties.registerAnnotationProvider(this, linkRange, null, text);
				return true;
			}
		}
		// An image tag alone is accepted without registering a provider, so no style is attached
		// to the token here.
		if(imgPattern.matcher(annotatedText).find())
		{
			return true;
		}
		return false;
	}

	/**
	 * Writes the HTML string str into styledText. With atCaret the result is inserted at the
	 * caret; otherwise it replaces the whole text. Plain text between tags is copied unchanged,
	 * and a single space is appended at the end.
	 */
	public static void annotate(StyledText styledText, String str, boolean atCaret)
	{
		int pos = styledText.getCaretOffset();
		// Range offsets are absolute widget offsets, built as output length so far plus this
		// start.
		int start = atCaret ? pos : 0;

		StringBuffer strBuf = new StringBuffer();

		StyleRange[] styleRanges = null;
		int[] positions = null;

		int lastEnd = 0;
		if(!atCaret)
			styledText.replaceTextRange(0, start, str);

		// Images and links are taken in the order they stand in the text.
		java.util.regex.Matcher tagMatcher = tagPattern.matcher(str);
		while(tagMatcher.find())
		{
			// The tag match is re-run with each pattern limited to its region, so lookingAt shows
			// which alternative matched and exposes that pattern's own groups.
			java.util.regex.Matcher imgMatcher = imgPattern.matcher(str).region(tagMatcher.start(), tagMatcher.end());
			java.util.regex.Matcher matcher = aPattern.matcher(str).region(tagMatcher.start(), tagMatcher.end());
			if (imgMatcher.lookingAt())
			{		
				String img = imgMatcher.group(1);
				img = getSrc(img);
				
				// Copies the plain text since the previous tag; lastEnd then skips past this tag
				// so the tag markup never reaches the output.
				strBuf.append(str.substring(lastEnd, imgMatcher.start()));
				lastEnd = imgMatcher.end();
				
				ImageStyleRange imageStyleRange = new ImageStyleRange();
				
				// For example, inserting at caret 10 with "hi " already built gives a start of 13.
				imageStyleRange.start = strBuf.length() + start;
				imageStyleRange.length = 1;
				
				// The original tag HTML is kept as the replacement text.
				imageStyleRange.replacementText = imgMatcher.group();	
				
				// Special encodings are undone first, then standard UTF-8 URL decoding; a
				// malformed escape leaves the value from the first step.
				img = HTMLUtils.urlDecodeSpecial(img);
				try
				{
					img = URLDecoder.decode(img, "UTF-8");
				}
				catch (Exception e)
				{
				}
				if (OSUtils.isWin32() && img.indexOf("file:///") == 0)
				{
					final int len = "file:///".length();
					img = img.substring(len);
				}
				else if (img.indexOf("file://") == 0)
				{
					final int len = "file://".length();
					img = img.substring(len);
				}

				String keybrd = null;
				java.util.regex.Matcher keybrdMatcher = keybrdPattern.matcher(imgMatcher.group());
				// Keeps the last keybrd attribute found; the plain text is that value when
				// present, else the image path.
				while(keybrdMatcher.find())
				{
					if(keybrdMatcher.groupCount() == 1)
					{
						keybrd = keybrdMatcher.group(1);
					}
				}
				if(keybrd != null)
				{
					imageStyleRange.plainText = keybrd;
				}
				else
				{
					imageStyleRange.plainText = img;
				}
				imageStyleRange.originalFile = img;
				
				ImageLoader imageLoader = new ImageLoader();

				// An empty src adds no placeholder and no range, so the tag simply disappears from
				// the output.
				if(img != null && !img.isEmpty())
				{
					try
					{
						imageLoader.load(img);
					}
					catch (SWTException e)
					{
						// An image that cannot be read is left out, and the rest of the text is shown.
						continue;
					}
					// Only the first frame of the loaded data becomes the displayed image.
					Image image = new Image(null, imageLoader.data[0]);
					
					imageStyleRange.image = image;
					// The image stands on a placeholder character of its own.
					strBuf.append('\uFFFC');
					
					Rectangle imgBounds = image.getBounds();
					// Ascent equals the image height and advance equals its width, so the
					// placeholder reserves the image's full size above the baseline.
					imageStyleRange.metrics = new GlyphMetrics(imgBounds.height, 0, imgBounds.width);	
					
					// positions holds start and length pairs parallel to styleRanges; both arrays
					// grow by one entry per range, so after two ranges positions has four entries.
					if (styleRanges == null)
					{
						styleRanges = new StyleRange[1];
						positions = new int[2];

						styleRanges[0] = imageStyleRange;
						positions[0] = imageStyleRange.start;
						positions[1] = imageStyleRange.length;
					}
					else
					{
						StyleRange[] newStyleRanges = new StyleRange[styleRanges.length + 1];
						int[] newPositions = new int[positions.length + 2];

						System.arraycopy(styleRanges, 0, newStyleRanges, 0, styleRanges.length);
						newStyleRanges[newStyleRanges.length - 1] = imageStyleRange;
						System.arraycopy(positions, 0, newPositions, 0, positions.length);
						newPositions[newPositions.length - 2] = imageStyleRange.start;
						newPositions[newPositions.length - 1] = imageStyleRange.length;

						styleRanges = newStyleRanges;
						positions = newPositions;
					}
				}
			}
			// find links
			else if (matcher.lookingAt())
			{
				LinkRange linkRange = new LinkRange();
				linkRange.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
				linkRange.fontStyle = SWT.BOLD;

				String link = matcher.group(1);
				String text = matcher.group(2);
				String group = matcher.group();
				int linkStart = matcher.start();

				strBuf.append(str.substring(lastEnd, linkStart));
				lastEnd = matcher.end();

				if (link != null && text != null)
				{
					if (link.toLowerCase().indexOf("www.") == 0)
					{
						link = "http://" + link;
					}

					linkRange.link = link;
					// The range covers only the visible link text, not the tag markup.
					linkRange.start = strBuf.length() + start;
					linkRange.length = text.length();

					// When a title attribute is present in either quote style, the original anchor
					// HTML is kept as the replacement text so the title survives; otherwise the
					// anchor is rebuilt from Messages.linkHtml.
					if (group.indexOf("title=\"") != -1 || group.indexOf("title='") != -1)
					{
						linkRange.replacementText = group;
					}
					else
					{
						String nText = text;
						try
						{
							nText = nText.replaceAll("&", "&amp;");
						}
						catch (Throwable th)
						{
						}
						linkRange.replacementText = NLS.bind(Messages.linkHtml, link, nText);
					}

					strBuf.append(text);

					if (styleRanges == null)
					{
						styleRanges = new StyleRange[1];
						positions = new int[2];

						styleRanges[0] = linkRange;
						positions[0] = linkRange.start;
						positions[1] = linkRange.length;
					}
					else
					{
						StyleRange[] newStyleRanges = new StyleRange[styleRanges.length + 1];
						int[] newPositions = new int[positions.length + 2];

						System.arraycopy(styleRanges, 0, newStyleRanges, 0, styleRanges.length);
						newStyleRanges[newStyleRanges.length - 1] = linkRange;
						System.arraycopy(positions, 0, newPositions, 0, positions.length);
						newPositions[newPositions.length - 2] = linkRange.start;
						newPositions[newPositions.length - 1] = linkRange.length;

						styleRanges = newStyleRanges;
						positions = newPositions;
					}
				}
			}
		}
		// Appends the text after the last tag and one trailing space.
		strBuf.append(str.substring(lastEnd));
		strBuf.append(" ");
		if (atCaret)
		{
			styledText.insert(strBuf.toString());
		}
		else
		{
			styledText.setText(strBuf.toString());
		}

		if (positions != null && styleRanges != null)
		{
			// Replaces the styles in the written span with the collected ranges, whose positions
			// are already absolute.
			styledText.setStyleRanges(start, strBuf.length(), positions, styleRanges);
		}

		// The caret moves forward from its earlier offset by the length of the written text.
		styledText.setCaretOffset(pos + strBuf.length());
	}

	/**
	 * Cuts a src value at its first double quote, so a.gif"b becomes a.gif; a value without quotes
	 * is returned unchanged.
	 */
	public static String getSrc(String imgURI)
	{
		int quotePos = imgURI.indexOf('\"');
		if (quotePos != -1)
		{
			imgURI = imgURI.substring(0, quotePos);
		}
		return imgURI;
	}

}
