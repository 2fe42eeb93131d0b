/*
 * Checks that ScopedProvider calls its wrapped provider once and returns that same object on later
 * calls. It also checks that wrapping a ScopedProvider gives it back unchanged, that null is
 * refused, and that a re-entrant get which would yield a second value throws
 * IllegalStateException.
 */
package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

public class ScopedProviderTest {

    @Test
    public void callsWrappedProviderOnceAndKeepsValue() {
        AtomicInteger calls = new AtomicInteger();
        Provider<Object> scoped = ScopedProvider.wrap(() -> {
            calls.incrementAndGet();
            return new Object();
        });
        Object first = scoped.get();
        assertSame(first, scoped.get());
        assertEquals(1, calls.get());
        // Wrapping an already scoped provider returns the same instance rather than a second
        // layer.
        assertSame(scoped, ScopedProvider.wrap(scoped));
        assertThrows(NullPointerException.class, () -> ScopedProvider.wrap(null));
    }

    @Test
    public void recursiveCallReturningAnotherValueIsRefused() {
        // A one-slot array lets the lambda reach the provider it is passed to, since the slot is
        // filled after construction.
        ScopedProvider<Object>[] self = new ScopedProvider[1];
        AtomicInteger depth = new AtomicInteger();
        self[0] = new ScopedProvider<>(() -> {
            // Only the first call recurses, so the inner get returns an object and the outer call
            // then tries to store a second, different one.
            if (depth.incrementAndGet() == 1) {
                self[0].get();
            }
            return new Object();
        });
        assertThrows(IllegalStateException.class, () -> self[0].get());
    }
}
