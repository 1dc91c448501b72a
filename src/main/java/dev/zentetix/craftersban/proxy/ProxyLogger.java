/*
 * Logging callbacks through which the proxy database code reports its status.
 */
package dev.zentetix.craftersban.proxy;

public interface ProxyLogger {
    void info(String message);
    void warn(String message);
    void error(String message, Throwable throwable);
}
