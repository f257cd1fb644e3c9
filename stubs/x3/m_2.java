// Stand-in for Flutter's MethodCall: field a is the method name, a(key) one of the arguments.
package x3;

import java.util.Map;

public final class m_2 {
    public final String a;
    public final Object b;

    public m_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    public Object a(String key) {
        return b instanceof Map ? ((Map) b).get(key) : null;
    }
}
