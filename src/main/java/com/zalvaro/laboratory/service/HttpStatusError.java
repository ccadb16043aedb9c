/*
 * Checked exception carrying an HTTP status code plus a server-supplied code and message. Its
 * exception text is assembled from all three before the fields are stored.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

import util.CoordinateMapper;

public final class HttpStatusError extends Exception {
    private final int statusCode;
    private final String serverCode;
    private final String serverMessage;

    public HttpStatusError(int statusCode, String serverCode, String serverMessage) {
        // message runs as the super argument, so a null serverCode or serverMessage fails here,
        // before any field is set.
        super(message(statusCode, serverCode, serverMessage));
        this.statusCode = statusCode;
        this.serverCode = serverCode;
        this.serverMessage = serverMessage;
    }

    private static String message(int statusCode, String serverCode, String serverMessage) {
        Intrinsics.checkNotNullParameter(serverCode, "serverCode");
        Intrinsics.checkNotNullParameter(serverMessage, "serverMessage");

        StringBuilder sb = new StringBuilder("HTTP ").append(statusCode)
                .append(serverCode.length() > 0 ? CoordinateMapper.concat(" (", serverCode, ")") : "");
        String detail;
        // An empty message adds nothing. Example: status 404, an empty code and the message "not
        // found" yield "HTTP 404: not found".
        if (serverMessage.length() > 0) {
            detail = ": ".concat(serverMessage);
        } else {
            detail = "";
        }
        return sb.append(detail).toString();
    }

    public final String getServerCode() {
        return this.serverCode;
    }

    public final String getServerMessage() {
        return this.serverMessage;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }
}
