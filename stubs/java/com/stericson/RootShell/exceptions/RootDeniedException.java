// Stand-in for the root shell library's RootDeniedException: the shell that was opened is not root.
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
