// Stand-in for brigadier's CommandNode: a literal when it has no argument type, else an argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    /**
     * A child with an existing name replaces the old node; brigadier instead keeps it and merges
     * the new command and children into it.
     */
    public void addChild(CommandNode<S> node) { children.put(node.name, node); }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }

    /** Reads this node's word or value; false when the word is another literal. */
    public boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type == null) return reader.readUnquotedString().equals(name);
        arguments.put(name, type.parse(reader));
        return true;
    }
}
