package com.lorroza.android.squarespaceapi;

/**
 * An authentication failure reported by the API. The type tells which part of the sign-in was
 * rejected; the message is the error body as the server sent it.
 */
public class SquarespaceAuthException extends Exception {

    public enum Type {
        COOKIE,
        EMAIL,
        PASSWORD,
        TWO_FACTOR
    }

    private final Type type;

    public SquarespaceAuthException(Type type, String message) {
        super(message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
