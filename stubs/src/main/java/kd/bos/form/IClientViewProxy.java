// Stand-in for the host platform: the client actions an open form was asked for.
package kd.bos.form;

import java.util.List;

public interface IClientViewProxy {
    /** One action sent to the client: its name and its argument. */
    class ClientAction {
        private final String name;
        private final Object args;

        public ClientAction(String name, Object args) {
            this.name = name;
            this.args = args;
        }

        public String getName() { return name; }
        public Object getArgs() { return args; }
    }

    void addAction(String name, Object args);

    void invokeControlMethod(String key, String method, Object... args);

    List<ClientAction> getActions();
}
