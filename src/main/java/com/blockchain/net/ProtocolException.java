package com.blockchain.net;

/**
 * A peer sent something that breaks the wire protocol: a bad frame or a payload that does not
 * decode. The connection is not worth keeping.
 */
public class ProtocolException extends RuntimeException {

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
