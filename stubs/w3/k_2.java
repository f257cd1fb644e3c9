// Stand-in for the result object the Flutter engine hands to method handlers: it passes each reply back to the caller.
package w3;

import x3.o_2;

public final class k_2 implements o_2 {
    private final o_2 caller;

    public k_2(o_2 caller) {
        this.caller = caller;
    }

    @Override
    public void a(Object result) {
        caller.a(result);
    }

    @Override
    public void b() {
        caller.b();
    }

    @Override
    public void c(String code, String message, Object details) {
        caller.c(code, message, details);
    }
}
