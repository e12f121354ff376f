// Stand-in for Brigadier's CommandNode: a literal (no argument type) or an argument in the tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestionsProvider;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement,
                       SuggestionProvider<S> suggestionsProvider) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestionsProvider = suggestionsProvider;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public void addChild(CommandNode<S> node) {
        children.put(node.name, node);
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** A literal child named by the next word wins; otherwise every argument child is tried. */
    public List<CommandNode<S>> getRelevantNodes(StringReader reader) {
        // Reads an unquoted word, where Brigadier takes the text up to the next space, so a
        // literal holding other characters, such as a colon, is never picked here.
        CommandNode<S> literal = children.get(reader.copy().readUnquotedString());
        if (literal != null && literal.type == null) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : children.values()) if (child.type != null) arguments.add(child);
        return arguments;
    }

    /** Reads this node from the text: null for a literal, else the argument's value. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) return type.parse(reader);
        if (!reader.readUnquotedString().equals(name)) throw new CommandSyntaxException("Expected '" + name + "'");
        return null;
    }

    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        if (type == null) {
            // Case-sensitive, unlike Brigadier's literal node, which compares lower-cased text.
            if (name.startsWith(builder.getRemaining())) builder.suggest(name);
        } else if (suggestionsProvider != null) {
            suggestionsProvider.getSuggestions(context, builder);
        }
    }
}
