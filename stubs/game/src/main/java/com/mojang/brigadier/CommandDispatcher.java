// Stand-in for brigadier's CommandDispatcher, written from the mod's calls: registers command trees,
// parses and runs a command line, and lists suggestions for a partial one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // Re-registering a name replaces the old node here, whereas brigadier merges it into the
        // existing one.
        root.children.put(node.name, node);
        return node;
    }

    /** Walks the tree as far as the input matches; returns the reader left at the first word no child takes. */
    private CommandNode<S> parse(StringReader reader, CommandContext<S> context) {
        CommandNode<S> node = root;
        while (reader.canRead()) {
            int start = reader.cursor;
            if (node != root) {
                if (reader.peek() != ' ') break;
                reader.cursor++;
            }
            CommandNode<S> next = null;
            // Takes the first usable child that parses, in map order. Brigadier parses every
            // relevant child and keeps the best result.
            for (CommandNode<S> child : node.children.values()) {
                if (!child.canUse(context.getSource())) continue;
                int before = reader.cursor;
                try {
                    Object value = child.parse(reader);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        if (child.type != null) context.arguments.put(child.name, value);
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException ignored) {
                }
                reader.cursor = before;
            }
            if (next == null) {
                reader.cursor = start;
                break;
            }
            context.command = next.command;
            node = next.redirect != null ? next.redirect : next;
        }
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        StringReader reader = new StringReader(input);
        parse(reader, context);
        if (reader.canRead() || context.command == null)
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return context.command.run(context);
    }

    /** Suggestions for the last word of a partial command line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Takes the raw line and the source, whereas brigadier's version takes ParseResults from
        // parse.
        int cut = input.lastIndexOf(' ') + 1;
        CommandContext<S> context = new CommandContext<>(source);
        StringReader reader = new StringReader(cut == 0 ? "" : input.substring(0, cut - 1));
        CommandNode<S> node = parse(reader, context);
        List<String> all = new ArrayList<>();
        for (CommandNode<S> child : reader.canRead() ? List.<CommandNode<S>>of() : node.children.values()) {
            if (!child.canUse(source)) continue;
            SuggestionsBuilder builder = new SuggestionsBuilder(input, cut);
            if (child.type == null && child.name.startsWith(builder.getRemaining())) all.add(child.name);
            else if (child.suggestions != null) {
                try {
                    all.addAll(child.suggestions.getSuggestions(context, builder).join().getList());
                } catch (CommandSyntaxException ignored) {
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(all));
    }
}
