// Stand-in for a Firebase Storage internal (not served here), under the renamed name y.java and z.java use: the
// registry of running storage tasks, which y and z tell (b) that a task has ended before its listeners see the
// result. Nothing in this process asks the registry about its tasks, so it keeps none.
package com.google.firebase.e;

final class ai {
    private static final ai INSTANCE = new ai();

    static ai a() {
        return INSTANCE;
    }

    void b(j<?> task) {
    }
}
