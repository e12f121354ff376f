// Stand-in for Brigadier's RootCommandNode: the nameless node every command hangs from.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super("", null, null, source -> true, null);
    }
}
