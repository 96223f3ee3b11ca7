/*
 * An annotation provider that styles text using formatting held in static fields, which every
 * instance shares and which the static setters change. isAnnotatable builds a style range from
 * those fields and registers it with this provider on the given properties.
 */
package com.ibm.collaboration.realtime.annotate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class FormatAnnotationProvider extends AnnotationProvider {
	
	/**
	 * This shared manager builds a new instance each time one is generated, such as when the
	 * provider manager enables this class.
	 */
	private static AbstractLifecycleManager theAbstractLifecycleManager = new AbstractLifecycleManager(FormatAnnotationProvider.class){
		protected ILifecycleManaged constructInstance() {
			return new FormatAnnotationProvider();
		}
	};
	
	public static AbstractLifecycleManager getLifecycleManager() {
		return theAbstractLifecycleManager;
	}
	
	public FormatAnnotationProvider() {super(new IActivationListener() {
		@Override
		public void activated(ActivationEvent event) {			
		}
	});}
	
	public void dispose() {}
	public String getToolTip(IAnnotationProperties properties) {
		return null;
	} 
	
	public boolean isAnnotatable(IAnnotationProperties properties) {		
		// Is this one of the pre-configured formats.  If yes, then add it an return
		final int noStyle = -1;
		// Bold is the base style, and italic is OR'd in when the shared flag is set, giving BOLD |
		// ITALIC.
		int fontStyle = SWT.BOLD;
		if (isItalic) {
			if (fontStyle != noStyle) {
				fontStyle |= SWT.ITALIC;
			} else {
				fontStyle = SWT.ITALIC;
			}
		}
		
		// A new range is built on each call, so a later setter call only affects ranges registered
		// after it.
		StyleRange sr = new AnnotatedRange();
		sr.fontStyle = fontStyle;
		sr.underline = isUnderline;
		sr.background = background;
		sr.foreground = foreground;
		
		if (fontStyle != noStyle) {
			properties.registerAnnotationProvider(this, sr, null);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returning false lets the single-character canAnnotate poll this provider after any typed
	 * character, not only after whitespace.
	 */
	public boolean isChangeOnToken() {
		return false;
	}
	
	private static boolean isItalic = false;
	private static boolean isUnderline = false;
	private static Color background = null;
	private static Color foreground = null;
	
	public static void setBold(boolean bold) {
	}
	
	public static void setBackground(Color color) { 
		background = color;
	}                
	public static void setFont(Font font) { 
	}
	public static void setForeground(Color color) { 
		foreground = color;
	}
	public static void setItalic(boolean italic) {
		isItalic = italic;
	}
	public static void setUnderline(boolean underline) { 
		isUnderline = underline;
	}
}
