// Stand-in for the host class com.mojang.brigadier.tree.LiteralCommandNode: not rebuilt; only what the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() { return literal; }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        int end = reader.getString().indexOf(' ', start);
        String word = reader.getString().substring(start, end < 0 ? reader.getString().length() : end);
        // A mismatch throws this fixed message, while Brigadier throws its literal-incorrect
        // error, "Expected literal" plus the literal.
        if (!word.equals(literal)) throw reader.error("Incorrect argument for command");
        reader.setCursor(start + word.length());
    }
}
