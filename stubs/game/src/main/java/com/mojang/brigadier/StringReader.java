// Stand-in for brigadier's StringReader: a command line and a cursor into it.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    public final String string;
    public int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** A word, or a string in double quotes with \ escaping the next character. */
    public String readString() throws CommandSyntaxException {
        // Unlike brigadier, a single quote opens no string, a word runs to the next space, and a
        // backslash escapes any character.
        if (!canRead() || peek() != '"') return readUnquotedString();
        StringBuilder out = new StringBuilder();
        for (cursor++; canRead(); cursor++) {
            char c = peek();
            if (c == '\\' && cursor + 1 < string.length()) c = string.charAt(++cursor);
            else if (c == '"') {
                cursor++;
                return out.toString();
            }
            out.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }

    public String readRemaining() {
        String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }
}
