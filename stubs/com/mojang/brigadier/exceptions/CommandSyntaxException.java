package com.mojang.brigadier.exceptions;

/** Stand-in for brigadier's CommandSyntaxException. */
public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's takes a type and Message instead.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
