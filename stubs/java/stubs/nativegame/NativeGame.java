// Stand-in for a game's native (C++) side of com.ralnevan.android.ndk.interop: loads
// stubs/native/nativegame.c (built by the build, path in the system property stubs.nativegame.lib)
// and records what each native callback of the interop proxies received.
package stubs.nativegame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * A native game creates a proxy with two pointers and hands it to a global API; a test does the
 * same with any two longs ({@code new PeopleProxies.getCurrentUserCallback_Proxy(1, 2)}). The
 * library binds to the class loader that loads it, so this class must be loaded by the one that
 * loads the interop classes (under Robolectric: the sandbox's, i.e. touch it from the test, e.g.
 * {@link #clear()}, before a callback fires).
 */
public final class NativeGame {

    /** One call: the method as "Class.method", and its arguments, the two pointers first. */
    public static final class Call {
        public final String method;
        public final Object[] args;

        Call(String method, Object[] args) {
            this.method = method;
            this.args = args;
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    static {
        String lib = System.getProperty("stubs.nativegame.lib");
        try {
            System.load(lib);
        } catch (UnsatisfiedLinkError e) {
            // already loaded by another class loader (a second Robolectric sandbox): load a copy
            try {
                File copy = File.createTempFile("nativegame", ".so");
                copy.deleteOnExit();
                Files.copy(new File(lib).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
            } catch (java.io.IOException io) {
                throw e;
            }
        }
    }

    private NativeGame() {
    }

    /** Called by the library for every native callback. */
    public static synchronized void received(String method, Object[] args) {
        calls.add(new Call(method, args));
    }

    /** The calls received so far, in order. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
