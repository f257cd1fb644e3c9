// Stand-in for the app's obfuscated copy of Kotlin's Function1: g applies the function.
package s4;

public interface l {
    Object g(Object argument);
}
