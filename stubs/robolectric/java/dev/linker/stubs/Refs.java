/*
 * Stands for the native library's table of the objects it hands to Java. Each object gets a
 * reference number and a Java proxy built on it through the proxy's refnum constructor (Manager,
 * Tunnel, Response), and stays in the table while that proxy is reachable, as Seq.trackGoRef
 * implies.
 */
package dev.linker.stubs;

import java.lang.ref.Cleaner;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

final class Refs {
    private static final Map<Integer, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicInteger next = new AtomicInteger();
    private static final Cleaner cleaner = Cleaner.create();

    /** A new proxy of type proxyType for object. */
    static <T> T proxy(Class<T> proxyType, Object object) {
        int refnum = next.incrementAndGet();
        objects.put(refnum, object);
        T proxy = ReflectionHelpers.callConstructor(proxyType, ClassParameter.from(int.class, refnum));
        cleaner.register(proxy, () -> objects.remove(refnum));
        return proxy;
    }

    /** The object behind proxy. */
    @SuppressWarnings("unchecked")
    static <T> T of(Object proxy) {
        int refnum = ReflectionHelpers.getField(proxy, "refnum");
        return (T) objects.get(refnum);
    }

    private Refs() {
    }
}
