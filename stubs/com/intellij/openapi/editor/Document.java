// Замена IntelliJ Platform: Document: текст в памяти; меняется под Application.runWriteAction.
package com.intellij.openapi.editor;

public final class Document {
    private String text;
    private long stamp = 1;

    public Document(String text) { this.text = text; }

    public String getText() { return text; }

    public int getTextLength() { return text.length(); }

    /** Растёт с каждым изменением текста. */
    public long getModificationStamp() { return stamp; }

    /** Строка (с 0), в которой стоит {@code offset}. */
    public int getLineNumber(int offset) {
        return (int) text.substring(0, offset).chars().filter(c -> c == '\n').count();
    }

    public int getLineCount() { return text.isEmpty() ? 0 : getLineNumber(text.length()) + 1; }

    public int getLineStartOffset(int line) {
        int offset = 0;
        for (int i = 0; i < line; i++) {
            offset = text.indexOf('\n', offset) + 1;
            if (offset == 0) throw new IndexOutOfBoundsException("нет строки " + line);
        }
        return offset;
    }

    /**
     * No write-action check here; IntelliJ throws outside one.
     */
    public void insertString(int offset, CharSequence s) {
        text = text.substring(0, offset) + s + text.substring(offset);
        stamp++;
    }
}
