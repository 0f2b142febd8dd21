// Stand-in plug-in class loader (KothWars stubs/): child-first for what the plug-in jar holds (so classes on
// the test classpath never shadow the jar's), then the other plug-ins' jars (a plug-in sees the classes of the
// plug-ins it uses, e.g. the KothAPI), the parent for everything else.
package stubserver;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final List<PluginClassLoader> plugins;

    PluginClassLoader(File jar, ClassLoader parent, List<PluginClassLoader> plugins) throws MalformedURLException {
        super(new URL[] {jar.toURI().toURL()}, parent);
        this.plugins = plugins;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            // Bukkit asks the parent first; this asks the jar.
            if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
                c = findClass(name);
            }
            if (c == null) {
                for (PluginClassLoader other : plugins) {
                    if (other != this && other.findResource(name.replace('.', '/') + ".class") != null) {
                        return other.loadClass(name, resolve);
                    }
                }
                return super.loadClass(name, resolve);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        // Bukkit gives only the jar's resource.
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }
}
