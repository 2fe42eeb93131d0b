package app.di;

/**
 * A {@link d.a.a_2} decorator which forces lazy initialization: the wrapped provider is
 * called only once, on first need, and its value is kept.
 */
public final class ScopedProvider<T> implements d.a.a_2<T>, c.a_2<T> {
    public static final Object UNINITIALIZED = new Object();

    public volatile Object instance = UNINITIALIZED;

    public volatile d.a.a_2<T> provider;

    public ScopedProvider(d.a.a_2<T> provider) {
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T a() {
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = provider.a();
                    checkReentrance(instance, result);
                    instance = result;
                    provider = null;
                }
            }
        }
        return (T) result;
    }

    public static Object checkReentrance(Object result1, Object result2) {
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

    public static <P extends d.a.a_2<T>, T> d.a.a_2<T> wrap(P provider) {
        if (provider == null) {
            throw new NullPointerException();
        }

        if (provider instanceof ScopedProvider) {
            return provider;
        }
        return new ScopedProvider<T>(provider);
    }
}
