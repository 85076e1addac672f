// Stand-in for brigadier's CommandSyntaxException: bad input, with the message shown to the user.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
