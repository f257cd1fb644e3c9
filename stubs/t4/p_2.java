// Stand-in for the app's obfuscated copy of Kotlin's Ref.ObjectRef: holds one object in a.
package t4;

public final class p_2 {
    public volatile Object a;
}
