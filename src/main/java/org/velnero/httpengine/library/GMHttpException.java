/*
 * Unchecked exception holding only a detail message; callers need not declare it.
 */
package org.velnero.httpengine.library;

public class GMHttpException extends RuntimeException {

    public GMHttpException(String detailMessage) {
        super(detailMessage);
    }

}
