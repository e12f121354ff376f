// Stand-in for Brigadier's ParseResults: the context reached, the reader where parsing stopped,
// and the argument error met there, if any.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    final CommandSyntaxException exception;

    ParseResults(CommandContext<S> context, StringReader reader, CommandSyntaxException exception) {
        this.context = context;
        this.reader = reader;
        this.exception = exception;
    }

    public CommandContext<S> getContext() { return context; }
    public StringReader getReader() { return reader; }
}
