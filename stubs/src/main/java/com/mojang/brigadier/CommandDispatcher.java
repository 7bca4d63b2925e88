// Stand-in for Mojang's brigadier's CommandDispatcher: registers command trees, parses and runs command lines, offers completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw error(parse.getContext().hasNodes() ? "Incorrect argument for command" : "Unknown command", reader);
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) throw error("Unknown command", reader);
        // Runs only the command of the final node with one context; Brigadier also applies
        // redirect modifiers and forks, running the command once per resulting source.
        return context.getCommand().run(context);
    }

    private static CommandSyntaxException error(String text, StringReader reader) {
        return new SimpleCommandExceptionType(new LiteralMessage(text)).createWithContext(reader);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContext<S> context = new CommandContext<>(source, command.getString(), new LinkedHashMap<>(),
                new ArrayList<>(), null);
        return parseNodes(root, command, context, new ArrayList<>());
    }

    /** Depth-first: each usable child is tried; the best path wins (whole input read, then no error, then furthest). */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> contextSoFar,
                                       List<int[]> rangesSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContext<S> context = contextSoFar.copy();
            List<int[]> ranges = new ArrayList<>(rangesSoFar);
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw error("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                continue;
            }
            context.getNodes().add(child);
            ranges.add(new int[] {cursor, reader.getCursor()});
            context.setCommand(child.getCommand());
            ParseResults<S> result;
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                // Continues in the same context; Brigadier starts a child context at the redirect
                // target, so its arguments are kept apart.
                result = parseNodes(child.getRedirect() != null ? child.getRedirect() : child, reader, context, ranges);
            } else {
                result = new ParseResults<>(context, reader, Map.of(), ranges);
            }
            // On a rank tie this prefers the reader that got further, where Brigadier keeps the
            // first child in order.
            if (best == null || rank(result) > rank(best)
                    || rank(result) == rank(best) && result.getReader().getCursor() > best.getReader().getCursor()) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(contextSoFar, original, errors, rangesSoFar);
    }

    private static int rank(ParseResults<?> p) {
        return (p.getReader().canRead() ? 0 : 2) + (p.getExceptions().isEmpty() ? 1 : 0);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /** Completions for the word that ends at {@code cursor}, from the children of the last node parsed before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContext<S> context = parse.getContext();
        CommandNode<S> parent = root;
        int start = 0;
        for (int i = 0; i < parse.ranges.size(); i++) {
            if (parse.ranges.get(i)[1] < cursor) {
                CommandNode<S> node = context.getNodes().get(i);
                parent = node.getRedirect() != null ? node.getRedirect() : node;
                start = parse.ranges.get(i)[1] + 1;
            }
        }
        String input = parse.getReader().getString().substring(0, cursor);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                // Each provider is joined in turn here, and runtime exceptions are swallowed too;
                // Brigadier catches only CommandSyntaxException and combines the futures without
                // blocking.
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, Math.min(start, cursor))).join());
            } catch (CommandSyntaxException | RuntimeException ignored) {
                // a failing provider offers nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(input, all));
    }
}
