/*
 * Names a java.util.logging logger after a class and maps two levels onto it. Callers can check
 * isTrace or isDebug first to skip building messages that would be dropped. debug turns any object
 * into text with String.valueOf, so null logs as "null".
 */
package common;

import java.util.logging.Level;

/**
 * Trace and debug logging on java.util.logging: trace is FINEST, debug is FINE.
 */
public class Logger
{
    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger)
    {
        this.logger = logger;
    }

    public static Logger getLogger(Class type)
    {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }

    public boolean isTrace()
    {
        return logger.isLoggable(Level.FINEST);
    }

    public void trace(String message)
    {
        logger.finest(message);
    }

    public boolean isDebug()
    {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(Object message)
    {
        logger.fine(String.valueOf(message));
    }
}
