// Stand-in for Mojang's brigadier's ParseResults: how far a command line was parsed, and the errors met.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;
    // [start, end) of each parsed node, parallel to context.getNodes()
    final List<int[]> ranges;

    ParseResults(CommandContext<S> context, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions,
                 List<int[]> ranges) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
        this.ranges = ranges;
    }

    /**
     * Gives a CommandContext here, where brigadier's ParseResults gives a CommandContextBuilder.
     */
    public CommandContext<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
