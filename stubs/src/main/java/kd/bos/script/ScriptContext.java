// Stand-in for the host platform: the scope a script runs in. require(module) reads the classpath
// resource of that name, one Java class name a line, and makes each class usable in scripts
// under its @KSObject name (or its simple name).
package kd.bos.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSObject;

public class ScriptContext {
    private static final Log log = LogFactory.getLog(ScriptContext.class);
    private final Scriptable scope;

    ScriptContext(Scriptable scope) {
        this.scope = scope;
    }

    Scriptable getScope() {
        return scope;
    }

    public void require(String... modules) {
        for (String module : modules) {
            String path = module.startsWith("/") ? module.substring(1) : module;
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
            if (in == null) {
                log.info("script module " + module + " not found");
                continue;
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        expose(line);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private void expose(String className) {
        try {
            Class<?> c = Class.forName(className);
            KSObject ks = c.getAnnotation(KSObject.class);
            String name = ks != null && !ks.name().isEmpty() ? ks.name() : c.getSimpleName();
            ScriptableObject.putProperty(scope, name, new NativeJavaClass(scope, c));
        } catch (ClassNotFoundException e) {
            log.info("script module class " + className + " not found");
        }
    }
}
