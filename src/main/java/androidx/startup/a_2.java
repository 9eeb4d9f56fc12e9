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
 * Created once per process through e(Context). It keeps only the application context, so a passed
 * Activity is not retained.
 */
public final class a_2 {
    final Set<Class<? extends Initializer<?>>> b;
    final Context c;
    final Map<Class<?>, Object> a;
    private static final Object e = new Object();
    private static volatile a_2 d = null;

    a_2(Context context) {
        this.c = context.getApplicationContext();
        this.b = new HashSet<>();
        this.a = new HashMap<>();
    }

    /**
     * Depth-first creation. Dependencies are created before the initializer's own create() and
     * cached in a. The initializing set holds the classes currently on the call stack. If A
     * depends on B and B depends on A, the inner call throws IllegalStateException, and the outer
     * catch wraps it in StartupException.
     */
    private <T> T d(Class<? extends Initializer<?>> initializerClass, Set<Class<?>> initializing) {
        boolean isTracingEnabled = Trace.isEnabled();
        try {
            if (isTracingEnabled) {
                Trace.beginSection(initializerClass.getSimpleName());
            }
            if (initializing.contains(initializerClass)) {
                String message = String.format("Cannot initialize %s. Cycle detected.", initializerClass.getName());
                throw new IllegalStateException(message);
            } else if (this.a.containsKey(initializerClass)) {
                return (T) this.a.get(initializerClass);
            } else {
                initializing.add(initializerClass);
                try {
                    Initializer<?> initializer = initializerClass.getDeclaredConstructor().newInstance();
                    List<?> dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Object dependency : dependencies) {
                            // Dependencies that are already cached are skipped, so each
                            // initializer's create() runs at most once.
                            if (!this.a.containsKey(dependency)) {
                                d((Class<? extends Initializer<?>>) dependency, initializing);
                            }
                        }
                    }
                    T instance = (T) initializer.create(this.c);
                    initializing.remove(initializerClass);
                    this.a.put(initializerClass, instance);
                    return instance;
                } catch (Throwable e2) {
                    throw new StartupException(e2);
                }
            }
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Double-checked locking. This relies on d being volatile so that other threads see a fully
     * constructed instance.
     */
    public static a_2 e(Context context) {
        if (d == null) {
            synchronized (e) {
                if (d == null) {
                    d = new a_2(context);
                }
            }
        }
        return d;
    }

    void a() {
        try {
            Trace.beginSection("Startup");
            // The metadata is read from InitializationProvider's manifest entry in this app's own
            // package. A missing entry becomes StartupException.
            ComponentName componentName = new ComponentName(this.c.getPackageName(), InitializationProvider.class.getName());
            PackageManager packageManager = this.c.getPackageManager();
            ProviderInfo providerInfo = packageManager.getProviderInfo(componentName, PackageManager.GET_META_DATA);
            Bundle metadata = providerInfo.metaData;
            b(metadata);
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
    void b(Bundle metadata) {
        String value = this.c.getString(R.string.androidx_startup);
        if (metadata != null) {
            try {
                Set<Class<?>> initializing = new HashSet<>();
                for (String key : metadata.keySet()) {
                    String metadataValue = metadata.getString(key, null);
                    if (value.equals(metadataValue)) {
                        Class<?> initializerClass = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(initializerClass)) {
                            Class<? extends Initializer<?>> castInitializerClass = (Class<? extends Initializer<?>>) initializerClass;
                            this.b.add(castInitializerClass);
                        }
                    }
                }
                // All discovered classes are first collected into b, then created in the set's
                // iteration order. The shared initializing set lets cycle detection span the whole
                // pass.
                for (Class<? extends Initializer<?>> initializerClass2 : this.b) {
                    d(initializerClass2, initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    <T> T c(Class<? extends Initializer<?>> initializerClass) {
        // Holds the same lock as e(), so on-demand creation is serialized. Each call starts with a
        // fresh cycle-detection set.
        synchronized (e) {
            Object instance = this.a.get(initializerClass);
            if (instance == null) {
                return (T) d(initializerClass, new HashSet<>());
            }
            return (T) instance;
        }
    }

    public <T> T f(Class<? extends Initializer<T>> initializerClass) {
        return (T) c(initializerClass);
    }

    /**
     * True only for initializers found in the manifest metadata, not for ones created on demand
     * through c or f.
     */
    public boolean g(Class<? extends Initializer<?>> initializerClass) {
        return this.b.contains(initializerClass);
    }
}
