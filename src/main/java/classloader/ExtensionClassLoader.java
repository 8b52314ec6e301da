package classloader;

import annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * The class loader of one extension. The classes of the extension's package are defined by this
 * loader (read from the parent's class path), so each extension's classes, and the callbacks it
 * registers, can be told apart by their loader; every other class comes from the parent.
 */
public class ExtensionClassLoader extends ClassLoader {

    private final @NotNull String packagePrefix;

    public ExtensionClassLoader(final @NotNull String extensionClassName, final @NotNull ClassLoader parent) {
        super(parent);
        final int lastDot = extensionClassName.lastIndexOf('.');
        this.packagePrefix = lastDot < 0 ? "" : extensionClassName.substring(0, lastDot + 1);
    }

    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        if (packagePrefix.isEmpty() || !name.startsWith(packagePrefix)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    final byte[] bytes = in.readAllBytes();
                    type = defineClass(name, bytes, 0, bytes.length);
                } catch (final IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }
}
