package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.annotate.strings.LogMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The AnnotationProviderManager maintains a list of registered annotation providers.
 *
 */
public class AnnotationProviderManager {
	
	private final static Logger s_logger = Logger.getLogger(AnnotationProviderManager.class.getPackage().getName());
	/**
	 * Built during class initialisation. The constructor schedules the linkify enable job, so
	 * s_logger, declared above, is already set when that job runs.
	 */
	private static AnnotationProviderManager theInstance = new AnnotationProviderManager(new AbstractLifecycleManager[] {
		LinkifyAnnotationProvider.getLifecycleManager()
	});
	private AbstractLifecycleManager[] registeredAnnotationProviders;
	private int providersEnabled = 0;
	
	public static AnnotationProviderManager getInstance() {
		return theInstance;
	}
		
	/**
	 * The array is kept as given, not copied. Linkify is only enabled once the scheduled job runs,
	 * not when getInstance first returns.
	 */
	private AnnotationProviderManager(AbstractLifecycleManager[] instances) {
		this.registeredAnnotationProviders = instances;
		// enable the built-in linkify annotation provider.
		enableAnnotationProvider(LinkifyAnnotationProvider.class);
	}
	
	/**
	 * Move an annotation provider into the disabled state.
	 */
	public void disableAnnotationProvider(final Class<?> annotationProvider) {
		// The change runs later in a system job, so isEnabled and hasProvidersEnabled can still
		// report the old state right after this returns.
		Job job = new Job("disableAnnotationProvider") { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				setAnnotationProviderStatus(annotationProvider, true);
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}
	
	/**
	 * Move an annotation provider into the enabled state.
	 */
	public void enableAnnotationProvider(final Class<?> annotationProvider) {
		// Asynchronous like disableAnnotationProvider. Callers that need the provider constructed
		// before they continue must not rely on this call having finished.
		Job job = new Job("enableAnnotationProvider") { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				setAnnotationProviderStatus(annotationProvider, false);
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}
	
	/**
	 * Move an annotation provider into the enabled or disabled state
	 * 
	 * @param annotationProvider The class to enable or disable
	 * @param disable Whether to disable or enable it
	 */
	private void setAnnotationProviderStatus(Class<?> annotationProvider, boolean disable) { 
		setAnnotationProviderStatus(annotationProvider, disable, true);
	}
	
	/**
	 * Move an annotation provider into the enabled or disabled state
	 * 
	 * @param annotationProvider The class to enable or disable
	 * @param disable Whether to disable or enable it
	 * @param repaint Whether to request composers to repaint.  If providers are being enabled it is 
	 * sometimes better to wait until all have been added.
	 */
	protected synchronized void setAnnotationProviderStatus(Class<?> annotationProvider, boolean disable, boolean repaint) { 
		// Synchronized so concurrent enable and disable jobs do not interleave the construct,
		// release and counter updates. The first manager whose managed class is equal wins. An
		// unregistered class changes nothing.
		for (int i = 0; i < registeredAnnotationProviders.length; i++) {
			if (registeredAnnotationProviders[i].getManagedClass().equals(annotationProvider)) {				
				// Disabling a provider that was never constructed, or enabling one that already is,
				// returns before the refresh and the counter update, so providersEnabled counts
				// each enabled provider once.
				if ((!registeredAnnotationProviders[i].isConstrcuted() && disable)
						|| (registeredAnnotationProviders[i].isConstrcuted() && !disable))
				{				
					return;
				}
				if (disable) {
					registeredAnnotationProviders[i].releaseInstance();
				} else if (!registeredAnnotationProviders[i].isConstrcuted()) {
					registeredAnnotationProviders[i].generateInstance();
				}
				if (repaint) {
					// providersEnabled still holds the count from before this change. A value of 1
					// while disabling means the last enabled provider is going away, so the
					// refresh is requested with false instead of true.
					if (providersEnabled == 1 && disable) {
						AnnotationManager.refreshAnnotationManagers(false);
					} else {
						AnnotationManager.refreshAnnotationManagers(true);
					}
				}
				// Adjusted only after the refresh, which is why the check above sees the previous
				// count. hasProvidersEnabled reads this value.
				providersEnabled = providersEnabled + (disable ? -1 : 1);
				return;
			}
		}
	}
		
	/**
	 * Is the given class registered as an annotation provider.
	 * 
	 * @param c The class to check if it is registered.
	 * @return True if c is registered as an annotation provider
	 */
	public boolean isRegisteredProvider(Class<?> c) {
		int counter = 0;
		while (counter < registeredAnnotationProviders.length) {	
			if (registeredAnnotationProviders[counter].getManagedClass().equals(c)) {
				return true;
			}
			counter++;
		}
		return false;
	}
	
	/**
	 * Is a given annotation provider enabled?
	 * 
	 * @param c The provider (by class) to check if it is enabled
	 * @return Whether it is currently enabled
	 */
	public boolean isEnabled(Class<?> c) {
		for (int i = 0; i < registeredAnnotationProviders.length; i++) {
			if (registeredAnnotationProviders[i].getManagedClass().equals(c)) {
				return (registeredAnnotationProviders[i].isConstrcuted());
			}
		}
		return false;
	}
		
	/**
	 * Poll existing annotation providers to see which ones can still provide
	 * annotations for a given range.
	 * 
	 * @param properties The annotation
	 * @return  Whether at least one provider can handle this annotation
	 */
	public boolean canAnnotate(IAnnotationProperties properties, boolean includeRichText) {
		// Only constructed providers are polled. Any Throwable from a provider is logged at
		// WARNING, and that provider is skipped without changing the result.
		boolean hasProvider = false;
		AnnotationProvider provider;
		for (int i = 0; i < registeredAnnotationProviders.length; i++) {
			if (registeredAnnotationProviders[i].isConstrcuted()) {
				provider = ((AnnotationProvider)registeredAnnotationProviders[i].getManagedInstance());
				// Skip rich text providers when rich text is not included.
				if (!includeRichText && (provider instanceof IRichTextProvider)) {
					continue;
				}
				// isAnnotatable is expected to register the provider on the properties, as
				// FormatAnnotationProvider does. If it answers true without doing so, the throw
				// below is caught at once and the provider does not count.
				try {
					if (provider != null && (provider.isAnnotatable(properties))) {
						if (properties.getAnnotationProvider() == null) {
							throw new RuntimeException(LogMessages.failed_to_get_provider);
						}
						hasProvider = true;
					}
				} catch (Throwable t) {
					if (s_logger.isLoggable(Level.WARNING)) {
						s_logger.log(Level.WARNING, t.getMessage(), t);
					}
				}
			}
		}
		return hasProvider;
	}
	
	/**
	 * Forces an annotation provider to skip the checks normally performed by {@link #canAnnotate(char, IAnnotationProperties, boolean)}.
	 * This is useful when an external provider needs to force a refresh of annotations without having to wait for the next typed character or word.
	 * 
	 * @param forceRefresh
	 */
	protected boolean forceRefresh = false;
	/**
	 * The flag is never cleared here. It stays in effect for every later token check until it is
	 * set back to false.
	 */
	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	/**
	 * Poll existing annotation providers to see which ones can annotate a token.
	 * 
	 * @param token The character just inserted
	 * @param properties The annotation properties applicable to this annotation
	 * @param includeRichText As some annotation providers do not support rich text
	 * modifying this parameter will ignore those.
	 * @return Whether at least one annotation provider can handle this token
	 */
	public boolean canAnnotate(char token, IAnnotationProperties properties, boolean includeRichText) {
		boolean hasProvider = false;
		AnnotationProvider provider;		
		for (int i = 0; i < registeredAnnotationProviders.length; i++) {
			if (registeredAnnotationProviders[i].isConstrcuted()) {
				provider = ((AnnotationProvider) registeredAnnotationProviders[i].getManagedInstance());					
				// If we are not display rich text then we have nothing to do here
				if (!includeRichText && (provider instanceof IRichTextProvider)) {
					continue;
				}
				try {
					// A provider qualifies if forceRefresh is set, or if it is single-word and
					// either not change-on-token or the token is whitespace. For a change-on-token
					// provider, typing 'a' skips it and typing ' ' polls it. Without forceRefresh,
					// multi-word providers are left to canAnnotateMultipleWords.
					if (provider != null && 
							(forceRefresh || ((!provider.canAnnotateMultipleWords()) && 
							((!provider.isChangeOnToken()) ||
							(provider.isChangeOnToken() && (Character.isWhitespace(token)))))) &&
							(provider.isAnnotatable(properties))) {
						if (properties.getAnnotationProvider() == null) {
							throw new RuntimeException(LogMessages.failed_to_get_provider);
						}
						hasProvider = true;
					}
				} catch (Throwable t) {
					if (s_logger.isLoggable(Level.WARNING)) {
						s_logger.log(Level.WARNING, t.getMessage(), t);
					}
				}
			}
		}
		return hasProvider;
	}
	
	/**
	 * Determine if an annotation provider can handle this annotation.  The provider
	 * supports multiple character ranges.
	 * 
	 * @param properties The annotation
	 * @param includeRichText Whether to ignore providers that create richt text (as the 
	 * richtext area may not know about this and re-set the ranges).
	 * @return Whether there is a provider that can handle multiple character ranges 
	 * for this annotation
	 */
	public boolean canAnnotateMultipleWords(IAnnotationProperties properties, boolean includeRichText) {
		boolean hasProvider = false;
		AnnotationProvider provider;		
		for (int i = 0; i < registeredAnnotationProviders.length; i++) {
			if (registeredAnnotationProviders[i].isConstrcuted()) {
				provider = ((AnnotationProvider) registeredAnnotationProviders[i].getManagedInstance());
				if (!includeRichText && (provider instanceof IRichTextProvider)) {
					continue;
				}
				try {
					if (provider != null && provider.canAnnotateMultipleWords() && provider.isAnnotatable(properties)) {
						if (properties.getAnnotationProvider() == null) {
							throw new RuntimeException(LogMessages.failed_to_get_provider);
						}
						hasProvider = true;
					}
				} catch (Throwable t) {
					// As in the two canAnnotate overloads, failures are logged at WARNING.
					if (s_logger.isLoggable(Level.WARNING)) {
						s_logger.log(Level.WARNING, t.getMessage(), t);
					}
				}
			}
		}
		return hasProvider;
	}
	
	/**
	 * @return Whether any providers are enabled.
	 */
	public boolean hasProvidersEnabled() {
		// True while at least one enable has been counted that no disable has yet offset.
		if (providersEnabled > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Add a new annotation provider to the manager.
	 * 
	 * @param annotationProvider The annotation provider class instantiated
	 * @param manager The class responsible for managing the lifecycle of the provider
	 */
	public void addAnnotationProvider(Class<?> annotationProvider, AbstractLifecycleManager manager) {
		// Copy-on-append, growing the array by one. No duplicate check is made, so a class
		// registered twice gets a second entry, and lookups by class stop at the first one. The
		// provider is not enabled here.
		AbstractLifecycleManager[] newAnnotationProviders = 
			new AbstractLifecycleManager[registeredAnnotationProviders.length + 1];
		System.arraycopy(registeredAnnotationProviders, 0, newAnnotationProviders, 0, registeredAnnotationProviders.length);
		newAnnotationProviders[newAnnotationProviders.length - 1] = manager;
		registeredAnnotationProviders = newAnnotationProviders;
	}
	
	/**
	 * Add a new annotation provider.  If active it is added to the active providers
	 * 
	 * @param annotationProvider The provider to add
	 * @param manager The class responsible for managing the lifecycle of the provider
	 * @param actuallyAdd Whether to add the provider to the "active" providers of the control
	 */
	public void addAnnotationProvider(Class<?> annotationProvider, AbstractLifecycleManager manager, boolean actuallyAdd) {
		addAnnotationProvider(annotationProvider, manager);
		// Enabling depends on actuallyAdd and the manager's own isEnabled(), and is scheduled as
		// a job.
		if (actuallyAdd && manager.isEnabled()) {
			enableAnnotationProvider(annotationProvider);
		}		
	}
	
	/**
	 * Let the named provider create an annotation
	 * 
	 * @param annotationProvider The name of the annotation provider
	 * @param properties The proposed annotation
	 * @param context The context of the character made up of this and surrounding contexts
	 * @return Whether the provider successfully added 
	 */
	protected boolean insertAnnotation(Class<?> annotationProvider, IAnnotationProperties properties, String context, 
			AnnotatedRange range, boolean includeRichText) {
		boolean annotationsInserted = false;
		AnnotationProvider provider;		
		for (int i = 0; i < registeredAnnotationProviders.length; i++) {
			if (registeredAnnotationProviders[i].isConstrcuted()) {
				provider = ((AnnotationProvider)registeredAnnotationProviders[i].getManagedInstance());
				// Exact class match on the instance, so a subclass of the named class does not
				// match. The method returns at the first match whether or not it took the range;
				// a rich text provider does not take it where rich text is not included.
				if (provider.getClass().equals(annotationProvider)) {
					if (!includeRichText && (provider instanceof IRichTextProvider)) {
						return false;
					}
					if (provider.canHandleRange(range)) {					
						properties.registerAnnotationProvider(provider, range, null);
						annotationsInserted = true;
					}
					return annotationsInserted;
				}
			}
		}
		return annotationsInserted;
	}
	
	
	/**
	 * @return Get all annotation providers, whether they are currently active or not.
	 */
	protected AbstractLifecycleManager[] getAnnotationProviders() {
		// Returns the field itself, not a copy. A later addAnnotationProvider replaces the field,
		// so an array obtained earlier does not see the new entry.
		return registeredAnnotationProviders;
	}
}
