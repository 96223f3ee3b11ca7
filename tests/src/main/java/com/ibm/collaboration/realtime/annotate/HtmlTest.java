/*
 * Checks how HTMLAnnotationProvider turns HTML into annotated StyledText. Links keep their text
 * and get an http URL, and each image becomes one U+FFFC character carrying an ImageStyleRange.
 * Images that cannot be read are dropped, markup typed or pasted into the input becomes a link,
 * and main logs a demo match. Images come from a temporary two-frame GIF written with ImageLoader.
 * Animation is checked by sampling the screen pixels under the image until both frame colours have
 * been seen.
 */
package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.Test;

public class HtmlTest {
	/** Writes a GIF of two 8x8 frames, red then blue. */
	private static String twoFrameGif() throws Exception {
		// A 4-bit image takes a 16-entry palette. Entries other than 0 and 1 are filled with black
		// so none is null, and pixel value i picks red for frame 0 and blue for frame 1.
		RGB[] colours = new RGB[16];
		Arrays.fill(colours, new RGB(0, 0, 0));
		colours[0] = new RGB(255, 0, 0);
		colours[1] = new RGB(0, 0, 255);
		PaletteData palette = new PaletteData(colours);
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[2];
		for (int i = 0; i < 2; i++) {
			loader.data[i] = new ImageData(8, 8, 4, palette);
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					loader.data[i].setPixel(x, y, i);
				}
			}
			// The GIF delay is in hundredths of a second, so each frame shows for 50 ms, twice the
			// 25 ms gap between samples in the test below.
			loader.data[i].delayTime = 5;
		}
		loader.logicalScreenWidth = 8;
		loader.logicalScreenHeight = 8;
		// A repeat count of 0 makes the sequence loop indefinitely, so both frames keep coming
		// back for as long as the test samples.
		loader.repeatCount = 0;
		File file = File.createTempFile("pic", ".gif");
		// The temporary file is removed only when the JVM exits, so it stays readable for the
		// whole test run.
		file.deleteOnExit();
		loader.save(file.getPath(), SWT.IMAGE_GIF);
		return file.getPath();
	}

	/** The colours on the screen where the image at the offset is shown. */
	private static Set<RGB> coloursAt(StyledText text, int offset) {
		// Equal start and end give the box of the single character at the offset, which for an
		// image range is the area reserved for the image. toDisplay is needed because a GC on the
		// Display copies from screen coordinates.
		Rectangle bounds = text.getTextBounds(offset, offset);
		Point point = text.toDisplay(bounds.x, bounds.y);
		Image area = new Image(text.getDisplay(), bounds.width, bounds.height);
		GC gc = new GC(text.getDisplay());
		// copyArea reads what is drawn at this moment, so the colours found depend on which frame
		// is being shown when it runs.
		gc.copyArea(area, point.x, point.y);
		gc.dispose();
		ImageData data = area.getImageData();
		area.dispose();
		Set<RGB> colours = new HashSet<RGB>();
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				// Each pixel value goes through the palette to become an RGB, so the set holds the
				// distinct colours of the area whatever depth the copy has.
				colours.add(data.palette.getRGB(data.getPixel(x, y)));
			}
		}
		return colours;
	}

	@Test
	public void annotateShowsLinksAndAnimatedImages() throws Exception {
		String html = "<a href=\"www.example.com\">Ex &amp; co</a> and <img src=\"file://" + twoFrameGif() + "\"/>";
		StyledText transcript = Ui.chat().transcript;
		// The same HTML is annotated with the third argument false and then true, and both runs
		// must give the same text and ranges because the transcript is emptied each time.
		for (boolean atCaret : new boolean[] { false, true }) {
			Ui.run(() -> {
				transcript.setText("");
				HTMLAnnotationProvider.annotate(transcript, html, atCaret);
				// "Ex &amp; co" is 11 characters and " and " brings the text to 16, so the image's
				// U+FFFC sits at offset 16, followed by a trailing space at 17.
				assertEquals("Ex &amp; co and \uFFFC ", transcript.getText());
				LinkRange link = Ui.linkAt(transcript, 0);
				assertEquals("http://www.example.com", link.link);
				assertEquals(0, link.start);
				assertEquals("Ex &amp; co".length(), link.length);
				StyleRange image = transcript.getStyleRangeAtOffset(16);
				assertTrue(image instanceof ImageStyleRange);
				assertNotNull(((ImageStyleRange) image).image);
				// The style's metrics reserve the 8x8 picture on the line: the ascent matches its
				// height and the width matches its width.
				assertEquals(8, image.metrics.ascent);
				assertEquals(8, image.metrics.width);
				// Redraw and update make the image paint now, so the first screen sample already
				// sees a frame.
				transcript.redraw();
				transcript.update();
			});
			Set<RGB> frames = new HashSet<RGB>(Arrays.asList(new RGB(255, 0, 0), new RGB(0, 0, 255)));
			Set<RGB> seen = new HashSet<RGB>();
			// Samples up to 200 times, 25 ms apart (about 5 s), and stops once red and blue have
			// both been seen. A picture that never changed frame would show only one of them.
			for (int i = 0; i < 200 && !seen.containsAll(frames); i++) {
				seen.addAll(Ui.call(() -> coloursAt(transcript, 16)));
				Ui.sleep(25);
			}
			assertTrue("the image shows both of its frames", seen.containsAll(frames));
		}
	}

	@Test
	public void eachImageStandsOnItsOwnCharacterWithItsOwnTextAndAnUnreadableOneIsLeftOut() throws Exception {
		String gif = twoFrameGif();
		String html = "<img src=\"" + gif + "\" keybrd=\":-)\"/>x<img src=\"" + gif + ".missing\"/>y<img src=\"" + gif
				+ "\" keybrd=\":-(\"/>z";
		StyledText transcript = Ui.chat().transcript;
		Ui.run(() -> {
			transcript.setText("");
			HTMLAnnotationProvider.annotate(transcript, html, false);
			// The unreadable image leaves no character between x and y. The third image therefore
			// lands at offset 3 and z at 4, and offset 4 must carry no style.
			assertEquals("\uFFFCxy\uFFFCz ", transcript.getText());
			// plainText on each image range comes from that image's own keybrd attribute, so the
			// two smileys must not be mixed up.
			assertEquals(":-)", ((ImageStyleRange) transcript.getStyleRangeAtOffset(0)).plainText);
			assertEquals(":-(", ((ImageStyleRange) transcript.getStyleRangeAtOffset(3)).plainText);
			assertNull(transcript.getStyleRangeAtOffset(4));
		});
	}

	@Test
	public void markupTypedOrPastedIntoTheInputBecomesALink() {
		StyledText input = Ui.chat().input;
		Ui.run(() -> {
			input.setText("");
			// Typed markup is replaced by its link text, so "see site" remains and offset 5 lies
			// inside the link.
			Ui.type(input, "see <a href=\"http://example.com\">site</a>");
			assertEquals("see site", input.getText());
			assertEquals("http://example.com", Ui.linkAt(input, 5).link);

			input.setText("");
			Clipboard clipboard = new Clipboard(input.getDisplay());
			clipboard.setContents(new Object[] { "see <a href=\"http://example.com\">site</a> now " },
					new Transfer[] { TextTransfer.getInstance() });
			clipboard.dispose();
			// Pasting goes through the widget's paste action, so the clipboard text takes the same
			// conversion path as a user's paste.
			input.invokeAction(ST.PASTE);
			assertEquals("see site now ", input.getText());
			LinkRange link = Ui.linkAt(input, 5);
			assertEquals("http://example.com", link.link);
			assertEquals(4, link.start);
			assertEquals(4, link.length);
			// The link starts at 4 and spans the 4 characters of "site". Its replacement text
			// keeps the anchor markup exactly as pasted, so the HTML can be rebuilt from the plain
			// text.
			assertEquals("<a href=\"http://example.com\">site</a>", link.replacementText);
		});
	}

	@Test
	public void mainLogsTheMatchOfItsDemoLink() {
		try (Ui.Log log = new Ui.Log(HTMLAnnotationProvider.class.getPackage().getName())) {
			HTMLAnnotationProvider.main(new String[0]);
			// main must log exactly three messages. The first must start with an anchor built from
			// the second (as href) and the third (as text), and end with " 2".
			assertEquals(3, log.messages.size());
			assertTrue(log.messages.get(0).startsWith("<a href=\"" + log.messages.get(1) + "\">" + log.messages.get(2) + "</a>"));
			assertTrue(log.messages.get(0).endsWith(" 2"));
		}
	}
}
