package com.obvovan.ptouch.labellink;

/**
 * An attempt was made to use a ItemList object containing no data.
 */
public class EmptyListException extends Exception {
    /**
     * Constructs an instance of this class with supplied message.
     * @param message The exception message.
     */
    public EmptyListException(String message) { super(message); }

    /**
     * Constructs an instance of this class with no message.
     */
    public EmptyListException() { }
}
