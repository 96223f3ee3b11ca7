package com.ibm.collaboration.realtime.annotate;

/**
 * The <code>AbstractLifecycleManager</code> is used to manage the lifecycle of
 * a managed instance.
 *
 */
public abstract class AbstractLifecycleManager {

    /**
     * the constructed instance
     */
    private ILifecycleManaged managedInstance;
    /**
     * whether the instance is constructed
     */
    private boolean isConstructed;
    /**
     * this is the class which this lifecycle manager is managing; the generated
     * instance must be an instance of the subclass of this class.
     */
    private final Class<?> managedClass;
    /**
     * whether this instance is enabled
     */
    private boolean enabled = true;

    /**
     * Creates a lifecycle manager
     *
     * @param managedClass
     *            the class for which this lifecycle manager is managing; the
     *            generated instance must be an instance of a subclass of this
     *            class.
     */
    public AbstractLifecycleManager(Class<?> managedClass) {
        this.managedClass = managedClass;
        this.isConstructed = false;
    }

    /**
     * Constructs an instance of the class being managed. The instance is
     * guaranteed to be an instance of the subclass of the class passed in into
     * the constructor. There can only be one instance added to this lifecycle
     * manager at any one time.
     *
     * @return the new instance.
     */
    protected abstract ILifecycleManaged constructInstance();

    /**
     * This method creates an instance of a class and adds it to the lifecycle
     * manager. The instance can be manipulated or retrieved during its
     * lifecycle until it is released.
     *
     * @throws RuntimeException
     *             if an instance is already added. The user must
     *             {@link #releaseInstance()} it before adding a new instance.
     */
    public final synchronized void generateInstance() {
        // Only one managed instance may exist at a time; releaseInstance must run before another
        // can be generated.
        if (isConstructed) {
            throw new RuntimeException("Unable to generate new instance "
                    + "because one is already constructed.");
        }
        // A thrown exception is not passed on; it leaves managedInstance null and is reported only
        // by the check below.
        try {
            this.managedInstance = constructInstance();
        } catch (Exception e) {
            //do nothing - we'll pick up on the problem if the construction
            //fails.
        }
        // Both a null return and a thrown exception end here with isConstructed still false, so a
        // later call may try again.
        if (this.managedInstance == null) {
            throw new RuntimeException("Could not create provider");
        }

        this.isConstructed = true;
    }

    /**
     * Removes the instance provided that it has one. The instance will be
     * {@link ILifecycleManaged#dispose() disposed} of. If there is no instance
     * currently managed, then this request will be ignored and the operation
     * will continue successfully.
     */
    public final synchronized void releaseInstance() {
        // With no instance this only resets the fields, so calling it twice in a row is allowed.
        if (this.managedInstance != null) {
            this.managedInstance.dispose();
        }

        // Clearing both fields is what lets generateInstance succeed again.
        this.managedInstance = null;
        this.isConstructed = false;
    }

    public boolean isConstrcuted() {
        return this.isConstructed;
    }

    public Class<?> getManagedClass() {
        return this.managedClass;
    }

    public ILifecycleManaged getManagedInstance() {
        return this.managedInstance;
    }

    /**
     * <code>isEnabled</code> reveals whether this provider is enabled
     *
     * @return true if the provider is enabled
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * <code>setEnabled</code> enabled or disables a provider.
     *
     * @param enabled
     *            whether to enable or disable the provider.
     */
    public void setEnabled(boolean enabled) {
        // Neither generateInstance nor releaseInstance reads this flag; it is only stored and
        // reported.
        this.enabled = enabled;
    }

}
