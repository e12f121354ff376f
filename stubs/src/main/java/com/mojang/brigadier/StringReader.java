// Stand-in for Brigadier's StringReader: the command text and how far parsing has got.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader copy() {
        StringReader copy = new StringReader(string);
        copy.cursor = cursor;
        return copy;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public void skipToEnd() {
        cursor = string.length();
    }

    /** Reads up to the next space or the end. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }
}
