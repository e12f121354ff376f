// Stand-in for Brigadier's CommandContext: the source, the node reached and the parsed arguments.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final CommandNode<S> node;
    private final Map<String, Object> arguments;

    public CommandContext(S source, CommandNode<S> node) {
        this(source, node, new HashMap<>());
    }

    private CommandContext(S source, CommandNode<S> node, Map<String, Object> arguments) {
        this.source = source;
        this.node = node;
        this.arguments = arguments;
    }

    /** The context one node further on; value is that node's parsed argument, or null for a literal. */
    public CommandContext<S> with(CommandNode<S> child, Object value) {
        Map<String, Object> next = new HashMap<>(arguments);
        if (value != null) next.put(child.getName(), value);
        return new CommandContext<>(source, child, next);
    }

    public S getSource() { return source; }
    public CommandNode<S> getNode() { return node; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        return type.cast(value);
    }
}
