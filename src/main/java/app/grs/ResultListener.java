/*
 * Declares a callback pair: onResult takes a b1.c_2 response, and onFinished takes no arguments.
 */
package app.grs;

public interface ResultListener {
    void onFinished();

    void onResult(b1.c_2 response);
}
