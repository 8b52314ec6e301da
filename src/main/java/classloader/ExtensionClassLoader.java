package classloader;

import annotations.NotNull;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of one extension.
 */
public class ExtensionClassLoader extends URLClassLoader {

    public ExtensionClassLoader(final @NotNull URL[] urls, final @NotNull ClassLoader parent) {
        super(urls, parent);
    }
}
