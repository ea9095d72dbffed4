/*
 * Writes log messages to the platform log, tagged with the file, line and method of the code that
 * called a public logging method. One shared instance comes from getInstance. Each public method
 * either logs straight to the platform log with the given or an empty tag when useLogcat is set,
 * or goes through logWithLevel. logWithLevel maps the level to a platform log priority and builds
 * the caller tag from the current thread's stack trace. Logging through logWithLevel is off only
 * when enabled is explicitly false.
 */
package app.logging;

import android.util.Log;

import java.io.BufferedWriter;

public class Logger {

    public static enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR, CONTROL_POINTS
    }

    /**
     * Defaults to false, so the public methods go through logWithLevel unless this is changed.
     */
    private static Boolean useLogcat = false;
    /**
     * Null counts as on; only an explicit false makes logWithLevel skip logging.
     */
    private static Boolean enabled;

    private static Logger instance = null;
    private BufferedWriter writer = null;

    // stack frame 6 is the code that called one of the public logging methods
    private static String callerFileName() {
        return Thread.currentThread().getStackTrace()[6].getFileName();
    }

    /**
     * Must be called only from logWithLevel, and the three frame helpers only from here, because
     * each reads frame 6 and an added call level would shift it to the wrong frame; the result
     * looks like "(Player.java:42)-play".
     */
    private static String callerTag() {
        return String.format("(%s:%s)-%s",
                callerFileName(), callerLineNumber(), callerMethodName());
    }

    private static int callerLineNumber() {
        return Thread.currentThread().getStackTrace()[6].getLineNumber();
    }

    private static String callerMethodName() {
        return Thread.currentThread().getStackTrace()[6].getMethodName();
    }

    /**
     * Created lazily on first call and reused after that.
     */
    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger("/padcms.log");
        }
        return instance;
    }

    /**
     * Returns the text it logged, such as "(Player.java:42)-play done", or an empty string when
     * logging is off; a null message is logged as empty text.
     */
    private String logWithLevel(LogLevel level, String tag, String message) {
        if ((enabled != null) && (!enabled)) {
            return "";
        }

        message = (message != null) ? message : "";
        String callingTag = callerTag();

        switch (level) {
            case VERBOSE:
                Log.v(callingTag, message);
                break;

            case DEBUG:
                Log.d(callingTag, message);
                break;

            // Control points share debug priority with DEBUG.
            case CONTROL_POINTS:
                Log.d(callingTag, message);
                break;

            case INFO:
                Log.i(callingTag, message);
                break;

            case WARNING:
                Log.w(callingTag, message);
                break;

            case ERROR:
                Log.e(callingTag, message);
                break;
        }
        return String.format("%s %s", callingTag, message);
    }

    public Logger(String logFileName)  {
    }

    public void logControlPoint(String message) {
        if (Logger.useLogcat) {
            android.util.Log.d("", message);
        } else {
            this.logWithLevel(LogLevel.CONTROL_POINTS, null, message);
        }
    }

    public void logControlPoint(String tag, String message) {
        if (Logger.useLogcat) {
            android.util.Log.d(tag, message);
        } else {
            this.logWithLevel(LogLevel.CONTROL_POINTS, tag, message);
        }
    }

    public void logDebug(String message) {
        if (Logger.useLogcat) {
            android.util.Log.d("", message);
        } else {
            this.logWithLevel(LogLevel.DEBUG, null, message);
        }
    }

    public void logDebug(String tag, String message) {
        if (Logger.useLogcat) {
            android.util.Log.d(tag, message);
        } else {
            this.logWithLevel(LogLevel.DEBUG, tag, message);
        }
    }

    public String logException(Throwable exception) {
        // A null exception gives "Exception : null" instead of failing on getMessage.
        String message = String.format("Exception : %s", (exception == null) ? "null" : exception.getMessage());
        // In this branch the returned text carries no caller tag.
        if (Logger.useLogcat) {
            android.util.Log.d("", message);
            return message;
        } else {
            return this.logWithLevel(LogLevel.ERROR, null, message);
        }

    }

    public void logError(String message) {
        if (Logger.useLogcat) {
            android.util.Log.e("", message);
        } else {
            this.logWithLevel(LogLevel.ERROR, null, message);
        }
    }

    public void logInfo(String message) {
        if (Logger.useLogcat) {
            android.util.Log.i("", message);
        } else {
            this.logWithLevel(LogLevel.INFO, null, message);
        }
    }

    public void logInfo(String tag, String message) {
        if (Logger.useLogcat) {
            android.util.Log.i(tag, message);
        } else {
            this.logWithLevel(LogLevel.INFO, tag, message);
        }
    }

    public void logVerbose(String message) {
        // Does not check useLogcat, so it always goes through logWithLevel.
        this.logWithLevel(LogLevel.VERBOSE, null, message);
    }

    public void logWarning(String message) {
        if (Logger.useLogcat) {
            android.util.Log.w("", message);
        } else {
            this.logWithLevel(LogLevel.WARNING, null, message);
        }
    }

    public void logWarning(String tag, String message) {
        if (Logger.useLogcat) {
            android.util.Log.w(tag, message);
        } else {
            this.logWithLevel(LogLevel.WARNING, tag, message);
        }
    }

}
