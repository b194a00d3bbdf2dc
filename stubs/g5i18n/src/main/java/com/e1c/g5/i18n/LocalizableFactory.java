// Stand-in for the factory of module com.e1c.g5i18n, which no registry serves.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;

/**
 * Implements {@link Localizable} interfaces: each method returns the text of its {@link RuString}.
 */
public final class LocalizableFactory {
    public static Object create(Class<?> messages) {
        return Proxy.newProxyInstance(messages.getClassLoader(), new Class<?>[] {messages},
            (proxy, method, args) -> method.getAnnotation(RuString.class).value());
    }

    private LocalizableFactory() {
    }
}
