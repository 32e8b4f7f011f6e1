/*
 * Kinds of outcome that the cloud callbacks post: register, refresh or error.
 */
package app.cloud;

public enum EventType {
    REGISTER,
    REFRESH,
    ERROR;
}
