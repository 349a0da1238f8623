// Stand-in for the host type com.atlassian.renderer.v2.RenderMode: a set of rendering features as bit flags.
package com.atlassian.renderer.v2;

public final class RenderMode {
    // the values that the plug-ins' compiled modes carry (suppress(256): no paragraphs; allow(17412): a trigger body's macros)
    public static final long F_LINKS = 8L;
    public static final long F_MACROS = 4L;
    public static final long F_PHRASES = 16L;
    public static final long F_IMAGES = 32L;
    public static final long F_TABLES = 64L;
    public static final long F_LISTS = 128L;
    public static final long F_PARAGRAPHS = 256L;
    public static final long F_FIRST_PARA = 1L;
    public static final long F_HTMLESCAPE = 1024L;
    public static final long F_BACKSLASH_ESCAPE = 2048L;
    public static final long F_LINEBREAKS = 512L;
    public static final long F_ALL = -1L;
    public static final long F_NONE = 0L;

    public static final RenderMode ALL = new RenderMode(F_ALL);
    public static final RenderMode NO_RENDER = new RenderMode(F_NONE);
    public static final RenderMode INLINE = suppress(F_PARAGRAPHS | F_FIRST_PARA | F_TABLES | F_LISTS);
    public static final RenderMode SIMPLE_TEXT = allow(F_LINKS | F_PHRASES | F_HTMLESCAPE | F_BACKSLASH_ESCAPE | F_LINEBREAKS);
    public static final RenderMode LIST_ITEM = suppress(F_PARAGRAPHS | F_FIRST_PARA);
    public static final RenderMode TABLE_CELL = LIST_ITEM;
    public static final RenderMode PHRASES_IMAGES = allow(F_PHRASES | F_IMAGES | F_HTMLESCAPE | F_BACKSLASH_ESCAPE);

    private final long flags;

    private RenderMode(long flags) { this.flags = flags; }

    public static RenderMode allow(long flags) { return new RenderMode(flags); }

    public static RenderMode suppress(long flags) { return new RenderMode(~flags); }

    public RenderMode and(RenderMode other) { return new RenderMode(flags & other.flags); }

    public RenderMode or(RenderMode other) { return new RenderMode(flags | other.flags); }

    public boolean renderMacros() { return (flags & F_MACROS) != 0; }
    public boolean renderLinks() { return (flags & F_LINKS) != 0; }
    public boolean renderImages() { return (flags & F_IMAGES) != 0; }
    public boolean renderParagraphs() { return (flags & F_PARAGRAPHS) != 0; }
    public boolean htmlEscape() { return (flags & F_HTMLESCAPE) != 0; }
    public boolean renderLinebreaks() { return (flags & F_LINEBREAKS) != 0; }
    public boolean renderNothing() { return flags == F_NONE; }

    @Override
    public boolean equals(Object o) { return o instanceof RenderMode && ((RenderMode) o).flags == flags; }

    @Override
    public int hashCode() { return Long.hashCode(flags); }
}
