package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.tracing.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Created once per process through getInstance(Context). It keeps only the application context,
 * so a passed Activity is not retained.
 */
public final class StartupInitializer {
    final Set<Class<? extends Initializer<?>>> discovered;
    final Context context;
    final Map<Class<?>, Object> initialized;
    private static final Object lock = new Object();
    private static volatile StartupInitializer instance = null;

    StartupInitializer(Context context) {
        this.context = context.getApplicationContext();
        this.discovered = new HashSet<>();
        this.initialized = new HashMap<>();
    }

    /**
     * Depth-first creation. Dependencies are created before the initializer's own create() and
     * cached in initialized. The initializing set holds the classes currently on the call stack.
     * If A depends on B and B depends on A, the inner call throws IllegalStateException, and the
     * outer catch wraps it in StartupException.
     */
    private <T> T doInitialize(Class<? extends Initializer<?>> initializerClass, Set<Class<?>> initializing) {
        boolean isTracingEnabled = Trace.isEnabled();
        try {
            if (isTracingEnabled) {
                Trace.beginSection(initializerClass.getSimpleName());
            }
            if (initializing.contains(initializerClass)) {
                String message = String.format("Cannot initialize %s. Cycle detected.", initializerClass.getName());
                throw new IllegalStateException(message);
            } else if (this.initialized.containsKey(initializerClass)) {
                return (T) this.initialized.get(initializerClass);
            } else {
                initializing.add(initializerClass);
                try {
                    Initializer<?> initializer = initializerClass.getDeclaredConstructor().newInstance();
                    List<?> dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Object dependency : dependencies) {
                            // Dependencies that are already cached are skipped, so each
                            // initializer's create() runs at most once.
                            if (!this.initialized.containsKey(dependency)) {
                                doInitialize((Class<? extends Initializer<?>>) dependency, initializing);
                            }
                        }
                    }
                    T instance = (T) initializer.create(this.context);
                    initializing.remove(initializerClass);
                    this.initialized.put(initializerClass, instance);
                    return instance;
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            }
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Double-checked locking. This relies on instance being volatile so that other threads see a
     * fully constructed instance.
     */
    public static StartupInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new StartupInitializer(context);
                }
            }
        }
        return instance;
    }

    void discoverAndInitialize() {
        try {
            Trace.beginSection("Startup");
            // The metadata is read from InitializationProvider's manifest entry in this app's own
            // package. A missing entry becomes StartupException.
            ComponentName componentName = new ComponentName(this.context.getPackageName(), InitializationProvider.class.getName());
            PackageManager packageManager = this.context.getPackageManager();
            ProviderInfo providerInfo = packageManager.getProviderInfo(componentName, PackageManager.GET_META_DATA);
            Bundle metadata = providerInfo.metaData;
            discoverAndInitialize(metadata);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Only keys whose value equals the startupMetadataValue string are considered. Keys naming
     * classes that are not Initializer are skipped silently. A null bundle does nothing.
     */
    void discoverAndInitialize(Bundle metadata) {
        String value = this.context.getString(R.string.androidx_startup);
        if (metadata != null) {
            try {
                Set<Class<?>> initializing = new HashSet<>();
                for (String key : metadata.keySet()) {
                    String metadataValue = metadata.getString(key, null);
                    if (value.equals(metadataValue)) {
                        Class<?> initializerClass = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(initializerClass)) {
                            Class<? extends Initializer<?>> castInitializerClass = (Class<? extends Initializer<?>>) initializerClass;
                            this.discovered.add(castInitializerClass);
                        }
                    }
                }
                // All discovered classes are first collected into discovered, then created in the
                // set's iteration order. The shared initializing set lets cycle detection span the
                // whole pass.
                for (Class<? extends Initializer<?>> discoveredClass : this.discovered) {
                    doInitialize(discoveredClass, initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    <T> T doInitialize(Class<? extends Initializer<?>> initializerClass) {
        // Holds the same lock as getInstance(), so on-demand creation is serialized. Each call
        // starts with a fresh cycle-detection set.
        synchronized (lock) {
            Object instance = this.initialized.get(initializerClass);
            if (instance == null) {
                return (T) doInitialize(initializerClass, new HashSet<>());
            }
            return (T) instance;
        }
    }

    public <T> T initializeComponent(Class<? extends Initializer<T>> initializerClass) {
        return (T) doInitialize(initializerClass);
    }

    /**
     * True only for initializers found in the manifest metadata, not for ones created on demand
     * through doInitialize or initializeComponent.
     */
    public boolean isEagerlyInitialized(Class<? extends Initializer<?>> initializerClass) {
        return this.discovered.contains(initializerClass);
    }
}
