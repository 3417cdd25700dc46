// Stand-in for the host platform: Log (a logger; writes to standard error, "{}" taking the arguments in turn).
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void info(Throwable error) {
        write("INFO", null, error);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void warn(Throwable error) {
        write("WARN", null, error);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(Throwable error) {
        write("ERROR", null, error);
    }

    private void write(String level, String message, Object... args) {
        StringBuilder text = new StringBuilder(level).append(' ').append(name).append(": ");
        Throwable error = null;
        int next = 0;
        if (message != null) {
            int at = 0;
            int mark;
            while ((mark = message.indexOf("{}", at)) >= 0 && next < args.length) {
                text.append(message, at, mark).append(args[next++]);
                at = mark + 2;
            }
            text.append(message.substring(at));
        }
        for (; next < args.length; next++) {
            if (args[next] instanceof Throwable) {
                error = (Throwable) args[next];
                text.append(' ').append(error);
            } else {
                text.append(' ').append(args[next]);
            }
        }
        System.err.println(text);
        if (error != null) {
            error.printStackTrace();
        }
    }
}
