// Stand-in for a Firebase Storage internal (not served here), under the renamed name y.java and z.java use: the
// registry of this process's storage tasks still running. A task registers itself when it starts (j), and y and z
// take it out (b) before its listeners see the result.
package com.google.firebase.e;

import java.util.ArrayList;
import java.util.List;

final class ai {
    private static final ai INSTANCE = new ai();

    private final List<j<?>> running = new ArrayList<>();

    static ai a() {
        return INSTANCE;
    }

    synchronized void a(j<?> task) {
        running.add(task);
    }

    synchronized void b(j<?> task) {
        running.remove(task);
    }
}
