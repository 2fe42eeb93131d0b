/*
 * Caches the first value from a wrapped provider so that every later get returns the same object,
 * using double-checked locking on a volatile field. UNINITIALIZED is a sentinel, so a null result
 * is cached as well. After the first call the wrapped provider is dropped, and wrap avoids putting
 * one ScopedProvider inside another.
 */
package app.di;

/**
 * A {@link javax.inject.Provider} decorator which forces lazy initialization: the wrapped provider is
 * called only once, on first need, and its value is kept.
 */
public final class ScopedProvider<T> implements javax.inject.Provider<T>, dagger.Lazy<T> {
    public static final Object UNINITIALIZED = new Object();

    public volatile Object instance = UNINITIALIZED;

    public volatile javax.inject.Provider<T> provider;

    public ScopedProvider(javax.inject.Provider<T> provider) {
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // Reading the volatile field once into a local keeps the fast path to a single volatile
        // read.
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                // The value is read again under the lock because another thread may have finished
                // initializing while this one waited.
                result = instance;
                if (result == UNINITIALIZED) {
                    result = provider.get();
                    // If provider.get() re-entered get() on this object and stored a value,
                    // instance is no longer UNINITIALIZED, and the call throws unless both results
                    // are the same object.
                    checkReentrance(instance, result);
                    instance = result;
                    provider = null;
                }
            }
        }
        return (T) result;
    }

    public static Object checkReentrance(Object result1, Object result2) {
        // When result1 is still UNINITIALIZED this is a normal first initialization, so result2 is
        // returned without a check.
        boolean isReentrant = result1 != UNINITIALIZED;

        if (isReentrant && result1 != result2) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning "
                            + "different results: "
                            + result1
                            + " & "
                            + result2
                            + ". This is likely due to a circular dependency.");
        }
        return result2;
    }

    public static <P extends javax.inject.Provider<T>, T> javax.inject.Provider<T> wrap(P provider) {
        if (provider == null) {
            throw new NullPointerException();
        }

        // A provider that is already scoped is returned unchanged, so no second cache layer is
        // added.
        if (provider instanceof ScopedProvider) {
            return provider;
        }
        return new ScopedProvider<T>(provider);
    }
}
