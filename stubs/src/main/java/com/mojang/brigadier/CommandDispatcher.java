// Stand-in for Brigadier's CommandDispatcher: parses command text against the registered tree,
// runs it, and offers completions. A node whose requirement fails for the source is hidden.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContext<>(source, root));
    }

    /** Takes the first branch that reads all input, else the one that got furthest. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, CommandContext<S> context) {
        if (!reader.canRead()) return new ParseResults<>(context, reader, null);
        ParseResults<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(context.getSource())) continue;
            StringReader copy = reader.copy();
            CommandContext<S> childContext;
            try {
                childContext = context.with(child, child.parse(copy));
                if (copy.canRead() && copy.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, found '" + copy.getRemaining() + "'");
                }
            } catch (CommandSyntaxException e) {
                // Only the first argument error is kept, unlike Brigadier, whose ParseResults
                // keeps an error for each node that failed.
                if (error == null) error = e;
                continue;
            }
            ParseResults<S> result;
            if (copy.canRead()) {
                copy.skip();
                result = parseNodes(child, copy, childContext);
            } else {
                result = new ParseResults<>(childContext, copy, null);
            }
            if (!result.getReader().canRead()) return result;
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) best = result;
        }
        return best != null ? best : new ParseResults<>(context, reader, error);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        Command<S> command = parse.getContext().getNode().getCommand();
        if (parse.getReader().canRead() && parse.exception != null) throw parse.exception;
        if (parse.getReader().canRead() || command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + parse.getReader().getString());
        }
        // Runs only the reached node's command, unlike Brigadier's execute, which also follows
        // redirects and forks into further contexts.
        return command.run(parse.getContext());
    }

    /** Completions for the last word of the parsed text, offered by the node before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        S source = parse.getContext().getSource();
        int start = input.lastIndexOf(' ') + 1;
        ParseResults<S> head = parse(input.substring(0, Math.max(0, start - 1)), source);
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        if (head.getReader().canRead()) return builder.buildFuture();
        for (CommandNode<S> child : head.getContext().getNode().getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                child.listSuggestions(head.getContext(), builder);
            } catch (CommandSyntaxException ignored) {
                // A provider that cannot answer offers nothing.
            }
        }
        return builder.buildFuture();
    }
}
