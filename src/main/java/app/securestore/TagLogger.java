package app.securestore;

public final class TagLogger {
    public TagLogger( Object parent) {
        String tag = parent.getClass().getName();
    }

    // Logging is disabled; the message is discarded.
    public final void warn( String message) {
    }

    // Logging is disabled; the message is discarded.
    public final void debug( String message) {
    }
}
