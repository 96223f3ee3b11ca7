package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.annotate.strings.LogMessages;
import com.ibm.collaboration.realtime.util.PerformanceMgr;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.BundleContext;

/**
 * The EclipsePlugin acts as the container for the
 * real time annotations and deals with creating annotation 
 * providers and higher level concerns.
 *
 */
public class EclipsePlugin extends AbstractUIPlugin {
	
	private static EclipsePlugin plugin;
	
	/**
	 * The static plug-in ID
	 */
	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.annotate"; //$NON-NLS-1$
	/**
	 * The annotation provider extension point
	 */
	private static final String ANNOTATION_PROVIDER = "annotationProvider"; //$NON-NLS-1$
	/**
	 * The protocols the user has approved
	 */
	protected static final String PREF_USER_ALLOWED = "userprotocols";
	/**
	 * List of protocols that are valid
	 */
	protected static final String PREF_ALLOWED_PROTOCOLS = "validprotocols"; //$NON-NLS-1$
	
	/**
	 * Preference ID for amount of time to wait before loading annotation providers
	 */
	protected static final String PREF_LOAD_ANNOTATION_PROVIDERS_DELAY = "loadAnnotationProvidersDelay"; //$NON-NLS-1$
	
	/**
	 * The list of collected annotation providers.  Temporary var.
	 */
	private ArrayList<IConfigurationElement> annotationProviders;
	private static boolean created = false;
	
	static final Logger logger = Logger.getLogger(EclipsePlugin.class.getName());	
	
	/**
	 * Creates a new instance for eclipse to manage.
	 */
	public EclipsePlugin() {
		super();
		// Static reference set on construction and cleared in stop. getDefault returns null after
		// stop.
		plugin = this;
	}	
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogMessages.EclipsePlugin_0);
		}
		
	}
	
	protected synchronized void createAnnotationProviders() {
		// Runs only after loadExtensions has collected at least one element, and at most once
		// after the load job is scheduled; synchronized, as jobs of the host's signals call it.
		if (annotationProviders != null && !created) {
			// A snapshot, so the job iterates a fixed array even if the list changes later.
			final IConfigurationElement[] elements = annotationProviders.toArray(new IConfigurationElement[annotationProviders.size()]);			
			
			Job job = new Job("AnnotationLoaderJob") {			 //$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					if (PerformanceMgr.trackPerformanceEvents()) {
						PerformanceMgr.trackPerformanceEvent("annotation.providers.load.begin", System.currentTimeMillis());
					}
					for (int counter = 0; counter < elements.length; counter++) {
						IConfigurationElement element = elements[counter];
						String className = element.getAttribute("class"); //$NON-NLS-1$
						try {
							// A failure creating either attribute is logged at INFO for that
							// element only, and the loop goes on with the rest.
							Object annotationProvider = element.createExecutableExtension("class"); //$NON-NLS-1$
							Object lifecycleManager = element.createExecutableExtension("lifecycleManager"); //$NON-NLS-1$
							if (annotationProvider != null && lifecycleManager != null) { 
								AbstractLifecycleManager manager = (AbstractLifecycleManager)lifecycleManager;
								// Registered even when not enabled, so it can be enabled later
								// through enableAnnotationProviders.
								AnnotationProviderManager.getInstance().addAnnotationProvider(annotationProvider.getClass(), manager);						
								if (manager.isEnabled()) {
									if (logger.isLoggable(Level.FINE)) {
										logger.fine(NLS.bind(LogMessages.info_loading_provider, className));
									}
									// Called directly in this job with repaint false, so providers
									// enabled at start-up cause no per-provider refresh. The
									// listener below repaints once after the whole loop.
									AnnotationProviderManager.getInstance().setAnnotationProviderStatus(
											annotationProvider.getClass(), false, false);
								} else {
									if (logger.isLoggable(Level.FINE)) {
										logger.fine(NLS.bind(LogMessages.notLoadingAnnotationProvider, className));
									}
								}
							}
						} catch (Throwable t) {
							if (logger.isLoggable(Level.INFO)) {
								logger.log(Level.INFO, NLS.bind(LogMessages.info_EclipsePlugin_2, className), t);
							}
						}
					}
					if(PerformanceMgr.trackPerformanceEvents()) {
						PerformanceMgr.trackPerformanceEvent("annotation.providers.load.end", System.currentTimeMillis()); //$NON-NLS-1$
					}
					
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			
			// Wait some amount of time before loading and refreshing providers.
			// By default the delay is 3 seconds, but by setting the property to -1 the loading of annotation providers may
			// be completely disabled.
			final long loadAnnotationProviderDelay = getLoadAnnotationProviderDelay();
			// Any negative delay skips scheduling and leaves created false.
			if(loadAnnotationProviderDelay > -1) {
				// Add a listener such that when the job has completed loading all the annotation providers
				// which are enabled on start-up, everything is refreshed (repainted) so that any text visible
				// before the providers were loaded gets annotated.
				if(logger.isLoggable(Level.FINE)) {
					logger.fine(NLS.bind(LogMessages.loadingAnnotationProvidersWithDelay, loadAnnotationProviderDelay));
				}
				
				job.addJobChangeListener(
					new JobChangeAdapter() {
						public void done(IJobChangeEvent event) {
							// run always returns Status.OK_STATUS. The refresh is skipped only
							// when the job ends with another result, such as a cancel before it
							// runs.
							if(event.getResult() == Status.OK_STATUS) {
								if(logger.isLoggable(Level.FINE)) {
									logger.fine(LogMessages.refreshingAnnotationManagers);
								}
							
								// A UIJob, so the repaint happens on the UI thread.
								UIJob job = new UIJob("refreshAnnotationManagersJob") { //$NON-NLS-1$
									public IStatus runInUIThread(IProgressMonitor monitor) {					
										if (PerformanceMgr.trackPerformanceEvents()) {
											PerformanceMgr.trackPerformanceEvent("annotation.providers.refresh.begin", System.currentTimeMillis());
										}
										
										AnnotationManager.refreshAnnotationManagers(true);

										if (PerformanceMgr.trackPerformanceEvents()) {
											PerformanceMgr.trackPerformanceEvent("annotation.providers.refresh.end", System.currentTimeMillis());
										}
										
										return Status.OK_STATUS;
									}
								};
								job.setSystem(true);						
								job.schedule();
							}
						}
					}
				);
				// Scheduled once the listener is added, so that even a job done at once is seen.
				job.schedule(loadAnnotationProviderDelay);
				
				// Mark that the job loading the annotation providers has been scheduled.
				created = true;
		}
	}
	}
	
	/**
	 * Used to retrieve the amount of time to wait before loading provider-contributed annotation providers.
	 * A negative value disables loading them.
	 */
	private long getLoadAnnotationProviderDelay() {
		// Defaults to 3000 ms when the preference is unset.
		return Platform.getPreferencesService().getLong(EclipsePlugin.PLUGIN_ID, PREF_LOAD_ANNOTATION_PROVIDERS_DELAY, 3000, null);		
	}
	
	protected void enableAnnotationProviders() {
		AbstractLifecycleManager[] registeredProviders = AnnotationProviderManager.getInstance().getAnnotationProviders();
		if (registeredProviders != null) {
			for (int i = 0; i < registeredProviders.length; i++) {				
				// Only enabled providers not yet constructed are enabled. Each one schedules its
				// own job.
				if (!registeredProviders[i].isConstrcuted() && registeredProviders[i].isEnabled()) {
					AnnotationProviderManager.getInstance().enableAnnotationProvider(registeredProviders[i].getManagedClass());
				}
			}
		}
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	/**
	 * Get the current plug-in
	 * @return The plug-in reference
	 */
	public static EclipsePlugin getDefault() {
		return plugin;
	}
	
	public String getPluginFilePath() {
		try {
			URL resolvedUrl = Platform.resolve(getDefault().find(new Path("")));

			// Only local file URLs map to a path; any other protocol yields null.
			if (!resolvedUrl.getProtocol().equals("file"))
				return null;

			String dir = resolvedUrl.getPath();
			if (File.separatorChar == '\\') {
				// On Windows the leading slash before a drive letter is dropped and separators are
				// flipped. For example, "/C:/p/" becomes "C:\p\".
				if (dir.charAt(0) == '/' && dir.length() > 3 && dir.charAt(2) == ':')
					dir = dir.substring(1);
				dir = dir.replace('/', '\\');
			}
			return dir;
		}
		catch (Exception e) {
			// Any exception while resolving gives null rather than propagating.
			return null;
		}
	}	

	private boolean extensionsLoaded;
	public void loadExtensions() {		
		
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		
		// The user may configure the library not to load annotation providers
		if(getLoadAnnotationProviderDelay()<0) {
			if(logger.isLoggable(Level.FINE)) {
				logger.fine(LogMessages.notProcessingAnnotationProviders);
			}
			return;
		} 
		
		if (!extensionsLoaded) {			
			// Initialize the annotation providers
			IExtensionPoint extensionPoint = registry.getExtensionPoint(getBundle().getSymbolicName(), ANNOTATION_PROVIDER);			
			IExtension[] extensions = extensionPoint.getExtensions();
	
			if (extensions != null) {
				for (int x = 0; x < extensions.length; x++) {
					IConfigurationElement[] elements = extensions[x].getConfigurationElements();
					for (int y = 0; y < elements.length; y++) {
						if (logger.isLoggable(Level.FINE)) {
							String extensionId = elements[y].getAttribute("id"); //$NON-NLS-1$
							logger.log(Level.FINE, NLS.bind(LogMessages.EclipsePlugin_1, extensionId));
						}
						// Created lazily, so with no elements the list stays null and
						// createAnnotationProviders does nothing.
						if (annotationProviders == null) {
							annotationProviders = new ArrayList<IConfigurationElement>();
						}
						annotationProviders.add(elements[y]);
					}
				}
			}
			
			extensionsLoaded = true;
		}
	}
}
