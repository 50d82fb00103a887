/*
 * Receives the result of each finished CloudVersionChecker call, whether it succeeded or failed.
 */
package net.evledex.ultinavi.classes;

public interface CloudVersionCheckerListener {
    void CloudVersionCheckerResult(CloudVersionChecker checker, CloudVersionCheckerResult result);
}
