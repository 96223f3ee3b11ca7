package com.ibm.collaboration.realtime.annotate;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;

public interface IAnnotationProperties
{

	/**
	 * All of the character data that this AnnotationProvider is annotating.
	 * 
	 * @return
	 */
	public String getAnnotatedText();

	public String getModifiedAnnotatedText();

	/**
	 * The AnnotationProvider that has registered to process the token
	 * 
	 * @return
	 */
	public AnnotationProvider getAnnotationProvider();

	/**
	 * The IAnnotationDrawer for the token or null.
	 * 
	 * @return
	 */
	public IAnnotationDrawer getAnnotationDrawer();

	/**
	 * The zero based offset where the annotation was registered.
	 * 
	 * @return
	 */
	public int getBeginIndex();

	public int getModifiedBeginIndex();

	/**
	 * One more than the last character that is included in the annotation (i.e. the offset to the word following the token that was registered for
	 * annotation)
	 * 
	 * @return
	 */
	public int getEndIndex();

	public int getModifiedEndIndex();

	/**
	 * Arbitrary Object that an AnnotationProvider can receive on registration of an annotation. In isChangedOnToken() or externalUpdate() the
	 * AnnotationProvider will receive this argument.
	 * 
	 * @return
	 */
	public Object getAnnotationProviderProperties();

	/**
	 * Arbitrary Object that is passed when an annotation is registered and the annotation is subsequently removed by an AnnotationProvider or a
	 * remove annotation RuntimeEvent is received.
	 * 
	 * @return
	 */
	public Object getAnnotationOwner();

	/**
	 * The StyledText that the annotation was registered against.
	 * 
	 * @return
	 */
	public StyledText getStyledText();

	/**
	 * True if the annotation was registered with an IAnnotationDrawer the method can be invoked.
	 * 
	 * @return
	 */
	public boolean hasAnnotationDrawer();

	/**
	 * Register an AnnotationProvider for the specified token. The AnnotationProvider will be notified when the token itself is replaced with other
	 * characters (including replaced with empty strings or spaces). The two standard reasons for this is that the word has been pasted again on top
	 * or the word has been modified via an undo or redo. This can be called from isChangeOnToken (or getToolTip) so the AnnotationProvider should be
	 * mindful to not invoke registerAnnotationProvider repetitively.
	 * 
	 * @see com.ibm.collaboration.realtime.annotate.AnnotationProvider#isAnnotatable(IAnnotationProperties)
	 * @param annotationProvider
	 * @param defaultStyleRange
	 * @param annotationProvderProperties
	 */
	public void registerAnnotationProvider(AnnotationProvider annotationProvider, StyleRange defaultStyleRange, Object annotationProvderProperties);

	public void registerAnnotationProvider(AnnotationProvider annotationProvider, StyleRange defaultStyleRange, Object annotationProvderProperties,
			String replacementText);

	/**
	 * Register an AnnotationProvider for the specified token. The AnnotationProvider will be notified when the token itself is replaced with other
	 * characters (including replaced with empty strings or spaces). The two standard reasons for this is that the word has been pasted again on top
	 * or the word has been modified via an undo or redo. This can be called from isChangeOnToken (or getToolTip) so the AnnotationProvider should be
	 * mindful to not invoke registerAnnotationProvider repetitively.
	 * 
	 * @see com.ibm.collaboration.realtime.annotate.AnnotationProvider#isAnnotatable(IAnnotationProperties)
	 * @param annotationProvider
	 * @param foreground
	 * @param background
	 * @param fontStyle
	 * @param annotationProvderProperties
	 */
	public void registerAnnotationProvider(AnnotationProvider annotationProvider, Color foreground, Color background, int fontStyle,
			Object annotationProvderProperties);

	/**
	 * Register an AnnotationProvider for the specified token. The AnnotationProvider will be notified when the token itself is replaced with other
	 * characters (including replaced with empty strings or spaces). The two standard reasons for this is that the word has been pasted again on top
	 * or the word has been modified via an undo or redo. This can be called from isChangeOnToken (or getToolTip) so the AnnotationProvider should be
	 * mindful to not invoke registerAnnotationProvider repetitively.
	 * 
	 * @see com.ibm.collaboration.realtime.annotate.AnnotationProvider#isAnnotatable(IAnnotationProperties)
	 * @param annotationProvider
	 * @param annotationDrawer
	 * @param foreground
	 * @param background
	 * @param fontStyle
	 * @param annotationProvderProperties
	 */
	public void registerAnnotationProvider(AnnotationProvider annotationProvider, IAnnotationDrawer annotationDrawer, Color foreground, Color background,
			int fontStyle, Object annotationProvderProperties);

	public void registerAnnotationProvider(AnnotationProvider annotationProvider, IAnnotationDrawer annotationDrawer, Object annotationProvderProperties);

	public void setStyle(Color foreground, Color background);

	public void setStyle(Color foreground, Color background, int fontStyle);
	
	/**
	 * To exclude the token from the string over which the AnnotationProvider is registered, the AnnotationProvider can inovke setOffsetModifier. In
	 * addition to changing the offset from which isChangeOnToken will be notified if the string is changed, it will also help with selecting
	 * annotations with popup shells
	 * 
	 * @param startOffsetModifier
	 */
	public void setOffsetModifier(int startOffsetModifier, int endOffsetModifier);
	
	public void setDisplayAfter(long delay);
	
	public long getDisplayAfter();

	public void removeStyle(int start, int length);
	
	public StyleRange getStyle();
	
	public boolean isReadOnly();
}
