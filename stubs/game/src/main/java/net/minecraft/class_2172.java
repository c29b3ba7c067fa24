// Stand-in for Minecraft's CommandSource (intermediary class_2172).
package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

public final class class_2172 {
    /** Suggests the candidates that start with what is typed, case aside. */
    public static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase();
        for (String candidate : candidates)
            if (candidate.toLowerCase().startsWith(typed)) builder.suggest(candidate);
        return builder.buildFuture();
    }
}
