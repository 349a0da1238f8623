/*
 * Renders wiki markup and storage format to HTML by finding macros with regular expressions and
 * running the macro objects registered under their names. It also converts wiki markup to storage
 * format, and walks, rewrites or replaces the macro definitions in a storage body. Wiki rendering
 * does the following: it scans for {name...} tags, escapes the text between them and passes that
 * text through the link rendering and the registered renderer components, then runs the matching
 * macro. Storage rendering works in order: it runs the "storage" transformers, splits the body
 * into text and top-level macros, runs each macro, and then runs the "view" transformers on the
 * result.
 */
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;
import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's renderer (stand-in for Confluence's wiki renderer, storage-to-view renderer and XhtmlContent): runs
 * the macros the plug-ins register, by name, in wiki markup ({@code {name:p=v|p2=v2}body{name}}, {@code {name}}) and
 * in storage format ({@code <ac:structured-macro ac:name>} with {@code <ac:parameter>}, {@code <ac:rich-text-body>},
 * {@code <ac:plain-text-body>}). Text outside macros is escaped, its links to pages made links (wiki), or kept (storage).
 */
@HostService({"wikiStyleRenderer", "subRenderer", "viewRenderer", "xhtmlContent", "standinMarkupRenderer"})
public class MarkupRenderer implements WikiStyleRenderer, SubRenderer, Renderer, XhtmlContent {
    private static final Logger log = LoggerFactory.getLogger(MarkupRenderer.class);
    // {{text}} is monospace text, no macro
    private static final Pattern WIKI_MACRO = Pattern.compile("(?<!\\{)\\{([a-zA-Z][a-zA-Z0-9_\\-]*)(?::((?:[^}\\\\]|\\\\.)*))?\\}(?!\\})");
    // <ac:macro> is the older form of <ac:structured-macro>; storage bodies may hold either.
    private static final Pattern STORAGE_TAG = Pattern.compile("<(/?)ac:(structured-macro|macro|parameter|rich-text-body|plain-text-body)((?:\\s[^>]*?)?)(/?)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z:\\-]+)=\"([^\"]*)\"");
    // [title], [SPACE:title] and [alias|SPACE:title]: a link to that page (the title may hold a colon)
    private static final Pattern WIKI_LINK = Pattern.compile("\\[(?:([^\\[\\]|]+)\\|)?(?:([A-Za-z0-9~_]+):)?([^\\[\\]|^#~]+)]");
    // the title part of [KEY:/yyyy/MM/dd/title]: a link to that blog post
    private static final Pattern BLOG_PATH = Pattern.compile("/(\\d{4})/(\\d{2})/(\\d{2})/(.+)");
    // [url] and [alias|url]: a link to that address
    private static final Pattern URL_LINK = Pattern.compile("\\[(?:([^\\[\\]|]+)\\|)?((?:https?|mailto):[^\\[\\]|\\s]+)]");
    // [~username] and [alias|~username]: a link to that user's profile
    private static final Pattern USER_LINK = Pattern.compile("\\[(?:([^\\[\\]|]+)\\|)?~([^\\[\\]|]+)]");
    public static final String RAW_PARAMS_KEY = ": = | RAW | = :";

    private final Map<String, com.atlassian.renderer.v2.macro.Macro> wikiMacros = new ConcurrentHashMap<>();
    private final Map<String, Macro> xhtmlMacros = new ConcurrentHashMap<>();
    private final Map<String, com.atlassian.confluence.macro.xhtml.MacroMigration> migrations = new ConcurrentHashMap<>();

    public void registerWikiMacro(String name, com.atlassian.renderer.v2.macro.Macro macro) { wikiMacros.put(name, macro); }

    public void registerXhtmlMacro(String name, Macro macro) { xhtmlMacros.put(name, macro); }

    /** A macro-migrator module: changes the definition of that macro as wiki markup becomes storage format. */
    public void registerMacroMigration(String name, com.atlassian.confluence.macro.xhtml.MacroMigration migration) { migrations.put(name, migration); }

    private final List<com.atlassian.renderer.v2.components.RendererComponent> rendererComponents = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<Object[]> transformers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A renderer-component module: runs over the wiki text between macros. */
    public void registerRendererComponent(com.atlassian.renderer.v2.components.RendererComponent component) { rendererComponents.add(component); }

    /** An xhtml-transformer module of phase "storage" (before the macros run) or "view" (on the view HTML), in weight order. */
    public void registerTransformer(String phase, int weight, com.atlassian.confluence.content.render.xhtml.transformers.Transformer transformer) {
        transformers.add(new Object[] {phase, weight, transformer});
        transformers.sort(java.util.Comparator.comparingInt(t -> (Integer) t[1]));
    }

    private String transform(String phase, String content, ConversionContext context) {
        for (Object[] t : transformers) {
            if (!phase.equals(t[0])) continue;
            try {
                content = ((com.atlassian.confluence.content.render.xhtml.transformers.Transformer) t[2]).transform(new java.io.StringReader(content), context);
            } catch (XhtmlException | RuntimeException e) {
                log.warn("Transformer {} failed", t[2], e);
            }
        }
        return content;
    }

    public com.atlassian.renderer.v2.macro.Macro getWikiMacro(String name) { return wikiMacros.get(name); }

    public Macro getXhtmlMacro(String name) { return xhtmlMacros.get(name); }

    /** The view HTML of the content's body (wiki or storage format). */
    @Override
    public String render(ContentEntityObject content) { return render(content, new DefaultConversionContext(content.toPageContext())); }

    @Override
    public String render(ContentEntityObject content, ConversionContext context) {
        if (content.getBodyContent() != null && content.getBodyContent().getBodyType() == BodyType.WIKI) {
            return renderWiki(content.getBodyAsString(), context.getPageContext(), RenderMode.ALL);
        }
        return render(content.getBodyAsString(), context);
    }

    // ---- wiki ----

    @Override
    public String convertWikiToXHtml(RenderContext context, String wiki) { return renderWiki(wiki, context, context == null ? null : context.getRenderMode()); }

    @Override
    public String render(String wiki, RenderContext renderContext) { return renderWiki(wiki, renderContext, renderContext.getRenderMode()); }

    @Override
    public String render(String wiki, RenderContext renderContext, RenderMode renderMode) { return renderWiki(wiki, renderContext, renderMode); }

    @Override
    public String renderAsText(String wiki, RenderContext renderContext) {
        return renderWiki(wiki, renderContext, RenderMode.ALL).replaceAll("<[^>]*>", "");
    }

    private String renderWiki(String wiki, RenderContext context, RenderMode mode) {
        if (wiki == null) return "";
        RenderContext ctx = context == null ? new PageContext() : context;
        if (mode == null) mode = RenderMode.ALL;
        if (mode.renderNothing()) return wiki;
        StringBuilder out = new StringBuilder();
        int pos = 0;
        int search = 0;
        Matcher m = WIKI_MACRO.matcher(wiki);
        while (mode.renderMacros() && m.find(search)) {
            if (m.start() > 0 && wiki.charAt(m.start() - 1) == '{') {
                search = m.end();
                continue;
            }
            String name = m.group(1);
            com.atlassian.renderer.v2.macro.Macro macro = wikiMacros.get(name);
            Macro xhtmlMacro = macro == null ? xhtmlMacros.get(name) : null;
            String close = "{" + name + "}";
            int closeAt = wiki.indexOf(close, m.end());
            boolean hasBody = macro != null ? macro.hasBody() && closeAt >= 0
                    : xhtmlMacro != null ? xhtmlMacro.getBodyType() != Macro.BodyType.NONE && closeAt >= 0 : closeAt >= 0;
            out.append(components(text(wiki.substring(pos, m.start()), mode), mode, ctx));
            String body = hasBody ? wiki.substring(m.end(), closeAt) : null;
            String bodyText = body == null ? "" : body;
            int end = hasBody ? closeAt + close.length() : m.end();
            Map<String, String> params = wikiParameters(m.group(2));
            if (macro != null) {
                out.append(runWikiMacro(name, macro, params, body, ctx));
            } else if (xhtmlMacro != null) {
                ConversionContext cc = ctx instanceof PageContext ? new DefaultConversionContext(ctx) : new DefaultConversionContext(new PageContext());
                String b = body == null ? "" : xhtmlMacro.getBodyType() == Macro.BodyType.RICH_TEXT ? renderWiki(body, ctx, mode) : body;
                out.append(runXhtmlMacro(name, xhtmlMacro, params, b, cc));
            } else if (name.matches("tip|info|note|warning")) {
                // Confluence's own panel macros: a box with an optional title around the rendered body
                String title = params.get("title") == null ? "" : "<p class=\"title\">" + com.atlassian.confluence.util.HtmlUtil.htmlEncode(params.get("title")) + "</p>";
                out.append("<div class=\"confluence-information-macro confluence-information-macro-").append(name).append("\">").append(title)
                        .append(renderWiki(bodyText, ctx, mode)).append("</div>");
            } else if (name.equals("excerpt")) {
                // Confluence's excerpt macro: its rendered body, unless hidden (ExcerptHelper reads the body from the page)
                if (!"true".equals(params.get("hidden"))) out.append(renderWiki(bodyText, ctx, mode));
            } else if (name.equals("quote")) {
                // Confluence's quote macro (the bundled repository workflows' mails): the body as a block quote
                out.append("<blockquote>").append(renderWiki(bodyText, ctx, mode)).append("</blockquote>");
            } else if (name.equals("noformat")) {
                // Confluence's noformat macro: the body as preformatted text
                out.append("<pre>").append(StringEscapeUtils.escapeHtml4(bodyText)).append("</pre>");
            } else {
                out.append(error("Unknown macro: " + name));
            }
            pos = end;
            search = end;
        }
        out.append(components(text(wiki.substring(pos), mode), mode, ctx));
        return mode.renderParagraphs() && !out.toString().isBlank() ? "<p>" + out + "</p>" : out.toString();
    }

    private String runWikiMacro(String name, com.atlassian.renderer.v2.macro.Macro macro, Map<String, String> params, String body, RenderContext ctx) {
        try {
            String b = body;
            RenderMode bodyMode = macro.getBodyRenderMode();
            if (b != null && bodyMode != null && !bodyMode.renderNothing()) b = renderWiki(b, ctx, bodyMode);
            // a macro that leaves its result in the context (null output) shows nothing
            return java.util.Objects.toString(macro.execute(new LinkedHashMap<>(params), b == null ? "" : b, ctx), "");
        } catch (MacroException | RuntimeException e) {
            log.warn("Macro {} failed", name, e);
            return error("Error rendering macro '" + name + "': " + e.getMessage());
        }
    }

    private String runXhtmlMacro(String name, Macro macro, Map<String, String> params, String body, ConversionContext ctx) {
        try {
            return macro.execute(new LinkedHashMap<>(params), body, ctx);
        } catch (MacroExecutionException | RuntimeException e) {
            log.warn("Macro {} failed", name, e);
            return error("Error rendering macro '" + name + "': " + e.getMessage());
        }
    }

    static Map<String, String> wikiParameters(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        // As Confluence: the raw parameter string is always in the map, empty for a macro without parameters.
        params.put(RAW_PARAMS_KEY, raw == null ? "" : raw);
        if (raw == null || raw.isEmpty()) return params;
        int unnamed = 0;
        for (String part : raw.split("\\|")) {
            int eq = part.indexOf('=');
            if (eq > 0) params.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            else if (!part.isBlank()) params.put(String.valueOf(unnamed++), part.trim());
        }
        return params;
    }

    private String components(String text, RenderMode mode, RenderContext ctx) {
        if (mode.renderLinks()) text = links(text, ctx);
        for (com.atlassian.renderer.v2.components.RendererComponent component : rendererComponents) {
            if (!text.isBlank() && component.shouldRender(mode)) text = component.render(text, ctx);
        }
        return text;
    }

    /** Wiki links to pages that exist become links to their views, as Confluence's link renderer makes them; other text stays. */
    private static String links(String text, RenderContext ctx) {
        com.atlassian.confluence.pages.PageManager pages = com.atlassian.spring.container.ContainerManager.getComponent("pageManager", com.atlassian.confluence.pages.PageManager.class);
        // Without a pageManager component, no link is rendered at all here, not even [url] or
        // [~username] links. Confluence renders those links without looking up any page.
        if (pages == null) return text;
        text = URL_LINK.matcher(text).replaceAll(u -> Matcher.quoteReplacement("<a href=\"" + u.group(2) + "\">" + (u.group(1) != null ? u.group(1) : u.group(2)) + "</a>"));
        com.atlassian.confluence.user.UserAccessor users = com.atlassian.spring.container.ContainerManager.getComponent("userAccessor", com.atlassian.confluence.user.UserAccessor.class);
        text = USER_LINK.matcher(text).replaceAll(u -> {
            com.atlassian.confluence.user.ConfluenceUser user = users == null ? null : users.getUserByName(u.group(2).trim());
            return Matcher.quoteReplacement(user == null ? u.group() : "<a href=\"/display/~" + user.getName() + "\" class=\"confluence-userlink\" data-username=\""
                    + user.getName() + "\">" + (u.group(1) != null ? u.group(1) : StringEscapeUtils.escapeHtml4(user.getFullName())) + "</a>");
        });
        Matcher m = WIKI_LINK.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String spaceKey = m.group(2) != null ? m.group(2) : ctx instanceof PageContext ? ((PageContext) ctx).getSpaceKey() : null;
            String title = StringEscapeUtils.unescapeHtml4(m.group(3).trim());
            Matcher blog = BLOG_PATH.matcher(title);
            com.atlassian.confluence.pages.AbstractPage page = spaceKey == null ? null : !blog.matches() ? pages.getPage(spaceKey, title)
                    : pages.getBlogPost(spaceKey, blog.group(4), new java.util.GregorianCalendar(Integer.parseInt(blog.group(1)), Integer.parseInt(blog.group(2)) - 1, Integer.parseInt(blog.group(3))));
            // A link whose page is not found, or that has no space key, stays as its wiki text
            // here. Confluence instead renders a link to a missing page as a link that creates it.
            String link = page == null ? m.group() : "<a href=\"" + page.getUrlPath() + "\">" + (m.group(1) != null ? m.group(1) : BLOG_PATH.matcher(m.group(3).trim()).replaceFirst("$4")) + "</a>";
            m.appendReplacement(out, Matcher.quoteReplacement(link));
        }
        return m.appendTail(out).toString();
    }

    // Apart from what registered renderer components do, only escaping, paragraphs, line breaks
    // and {{monospace}} are rendered here. Confluence's wiki renderer also turns markup such as
    // *bold*, headings and lists into HTML, which this stub leaves as plain text.
    private static String text(String s, RenderMode mode) {
        // Blank text (line breaks between macros) renders to nothing, as in Confluence's wiki renderer.
        if (s.isBlank()) return s;
        String t = mode.htmlEscape() ? StringEscapeUtils.escapeHtml4(s) : s;
        if (mode.renderParagraphs()) t = t.replaceAll("\r?\n\r?\n", "</p><p>");
        if (mode.renderLinebreaks() || mode.renderParagraphs()) t = t.replaceAll("\r?\n", "<br/>").replaceAll("\\{\\{(.+?)}}", "<code>$1</code>");
        return t;
    }

    private static String error(String message) {
        return "<div class=\"error\"><span class=\"error\">" + StringEscapeUtils.escapeHtml4(message) + "</span></div>";
    }

    // ---- storage ----

    @Override
    public String render(String storage, ConversionContext context) { return convertStorageToView(storage, context); }

    @Override
    public String convertStorageToView(String storage, ConversionContext context) {
        ConversionContext ctx = context == null ? new DefaultConversionContext(new PageContext()) : context;
        return transform("view", renderStorage(transform("storage", storage == null ? "" : storage, ctx), ctx), ctx);
    }

    @Override
    public String convertWikiToView(String wiki, ConversionContext context, List<RuntimeException> migrationExceptions) {
        // The wiki is rendered directly, so macro migrations are not run and migrationExceptions
        // is never filled. Confluence adds migration failures to that list.
        return renderWiki(wiki, context.getPageContext(), RenderMode.ALL);
    }

    /** Macros become structured macros (their bodies rich text); the text around them is escaped into paragraphs. */
    @Override
    public String convertWikiToStorage(String wiki, ConversionContext context, List<RuntimeException> migrationExceptions) {
        // Only macros are converted here. Text around them is escaped into paragraphs, so wiki
        // formatting such as *bold* or lists stays literal, where Confluence turns it into XHTML.
        // Also, no failure is ever added to migrationExceptions.
        if (wiki == null) return "";
        StringBuilder out = new StringBuilder();
        int pos = 0;
        Matcher m = WIKI_MACRO.matcher(wiki);
        StringBuilder textRun = new StringBuilder();
        while (m.find(pos)) {
            String name = m.group(1);
            String close = "{" + name + "}";
            int closeAt = wiki.indexOf(close, m.end());
            com.atlassian.renderer.v2.macro.Macro macro = wikiMacros.get(name);
            boolean hasBody = closeAt >= 0 && (macro == null || macro.hasBody());
            textRun.append(wiki, pos, m.start());
            out.append(paragraphs(textRun.toString()));
            textRun.setLength(0);
            Map<String, String> params = wikiParameters(m.group(2));
            params.remove(RAW_PARAMS_KEY);
            Macro xhtmlMacro = xhtmlMacros.get(name);
            // a macro with a plain-text body keeps it as text; other bodies become rich text
            MacroBody body = !hasBody ? null
                    : xhtmlMacro != null && xhtmlMacro.getBodyType() == Macro.BodyType.PLAIN_TEXT ? new PlainTextMacroBody(wiki.substring(m.end(), closeAt))
                    : new RichTextMacroBody(convertWikiToStorage(wiki.substring(m.end(), closeAt), context, migrationExceptions));
            MacroDefinition definition = new MacroDefinition(name, body, params);
            if (migrations.containsKey(name)) definition = migrations.get(name).migrate(definition, context);
            out.append(toStorage(definition));
            pos = hasBody ? closeAt + close.length() : m.end();
        }
        textRun.append(wiki.substring(pos));
        out.append(paragraphs(textRun.toString()));
        return out.toString();
    }

    private static String paragraphs(String text) {
        StringBuilder out = new StringBuilder();
        for (String para : text.split("\r?\n\r?\n")) {
            if (!para.isBlank()) out.append("<p>").append(StringEscapeUtils.escapeXml10(para.trim()).replaceAll("\r?\n", "<br/>")).append("</p>");
        }
        return out.toString();
    }

    @Override
    public String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext context) { return toStorage(macroDefinition); }

    @Override
    public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) {
        for (Object part : parseStorage(storage)) {
            if (part instanceof StorageMacro) {
                StorageMacro macro = (StorageMacro) part;
                handler.handle(macro.definition);
                if (macro.definition.isRichTextBody()) handleMacroDefinitions(macro.definition.getBody().getBodyStorage(), context, handler);
            }
        }
    }

    @Override
    public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater) {
        StringBuilder out = new StringBuilder();
        for (Object part : parseStorage(storage)) {
            if (part instanceof StorageMacro) {
                MacroDefinition definition = ((StorageMacro) part).definition;
                if (definition.isRichTextBody()) {
                    definition.setBody(new RichTextMacroBody(updateMacroDefinitions(definition.getBody().getBodyStorage(), context, updater)));
                }
                out.append(toStorage(updater.update(definition)));
            } else {
                out.append(part);
            }
        }
        return out.toString();
    }

    @Override
    public String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer) throws XhtmlException {
        StringBuilder out = new StringBuilder();
        for (Object part : parseStorage(storage)) {
            out.append(part instanceof StorageMacro ? replacer.replace(((StorageMacro) part).definition) : part);
        }
        return out.toString();
    }

    private String renderStorage(String storage, ConversionContext context) {
        if (storage == null) return "";
        ConversionContext ctx = context == null ? new DefaultConversionContext(new PageContext()) : context;
        StringBuilder out = new StringBuilder();
        for (Object part : parseStorage(storage)) {
            if (!(part instanceof StorageMacro)) {
                // Storage text outside macros is copied as it stands, so elements such as
                // <ac:link>, <ac:image> and <ri:...> are not turned into HTML. Confluence's
                // storage-to-view rendering converts them.
                out.append(part);
                continue;
            }
            MacroDefinition definition = ((StorageMacro) part).definition;
            String name = definition.getName();
            MacroBody body = definition.getBody();
            Macro xhtmlMacro = xhtmlMacros.get(name);
            com.atlassian.renderer.v2.macro.Macro wikiMacro = wikiMacros.get(name);
            if (xhtmlMacro != null) {
                String b = body == null ? "" : body instanceof RichTextMacroBody ? renderStorage(body.getBodyStorage(), ctx) : body.getBodyText();
                ctx.setProperty("macroDefinition", definition);
                out.append(runXhtmlMacro(name, xhtmlMacro, definition.getParameters(), b, ctx));
            } else if (wikiMacro != null) {
                RenderContext rc = ctx.getPageContext() == null ? new PageContext() : ctx.getPageContext();
                String b = body == null ? null : body instanceof RichTextMacroBody ? renderStorage(body.getBodyStorage(), ctx) : body.getBodyText();
                Map<String, String> params = new LinkedHashMap<>(definition.getParameters());
                StringBuilder raw = new StringBuilder();
                params.forEach((k, v) -> raw.append(raw.length() == 0 ? "" : "|").append(k.equals("0") ? v : k + "=" + v));
                params.put(RAW_PARAMS_KEY, raw.toString());
                out.append(runStorageWikiMacro(name, wikiMacro, params, b, body instanceof RichTextMacroBody, rc));
            } else if (name.equals("unmigrated-wiki-markup") || name.equals("unmigrated-inline-wiki-markup")) {
                out.append(renderWiki(body == null ? "" : body.getBodyText(), ctx.getPageContext(), RenderMode.ALL));
            } else if (name.equals("excerpt")) {
                if (body != null && !"true".equals(definition.getParameters().get("hidden"))) out.append(renderStorage(body.getBodyStorage(), ctx));
            } else {
                out.append(error("Unknown macro: " + name));
            }
        }
        return out.toString();
    }

    private String runStorageWikiMacro(String name, com.atlassian.renderer.v2.macro.Macro macro, Map<String, String> params, String body,
                                       boolean bodyRendered, RenderContext ctx) {
        try {
            String b = body;
            RenderMode bodyMode = macro.getBodyRenderMode();
            if (b != null && !bodyRendered && bodyMode != null && !bodyMode.renderNothing()) b = renderWiki(b, ctx, bodyMode);
            return java.util.Objects.toString(macro.execute(params, b == null ? "" : b, ctx), "");
        } catch (MacroException | RuntimeException e) {
            log.warn("Macro {} failed", name, e);
            return error("Error rendering macro '" + name + "': " + e.getMessage());
        }
    }

    private static final class StorageMacro {
        final MacroDefinition definition;

        StorageMacro(MacroDefinition definition) { this.definition = definition; }
    }

    /** Splits a storage body into text (Strings) and top-level macros (StorageMacro). */
    private static List<Object> parseStorage(String storage) {
        List<Object> parts = new ArrayList<>();
        if (storage == null) return parts;
        Matcher m = STORAGE_TAG.matcher(storage);
        int textStart = 0;
        int pos = 0;
        while (m.find(pos)) {
            if (!(m.group(2).equals("structured-macro") || m.group(2).equals("macro")) || !m.group(1).isEmpty()) {
                pos = m.end();
                continue;
            }
            if (m.start() > textStart) parts.add(storage.substring(textStart, m.start()));
            String name = attributes(m.group(3)).getOrDefault("ac:name", "");
            int[] end = {m.end()};
            MacroDefinition definition = m.group(4).isEmpty() ? parseMacroInner(storage, m.end(), name, end) : new MacroDefinition(name, null, null);
            String macroId = attributes(m.group(3)).get("ac:macro-id");
            if (macroId != null) definition.setMacroId(com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId.fromString(macroId));
            parts.add(new StorageMacro(definition));
            textStart = pos = end[0];
        }
        if (textStart < storage.length()) parts.add(storage.substring(textStart));
        return parts;
    }

    /** Reads parameters and body of the macro whose start tag ends at from; end[0] gets the offset after its end tag. */
    private static MacroDefinition parseMacroInner(String s, int from, String name, int[] end) {
        Matcher m = STORAGE_TAG.matcher(s);
        Map<String, String> params = new LinkedHashMap<>();
        MacroBody body = null;
        int depth = 0;
        int pos = from;
        int paramStart = -1;
        String paramName = null;
        int bodyStart = -1;
        String bodyKind = null;
        while (m.find(pos)) {
            pos = m.end();
            boolean closing = !m.group(1).isEmpty();
            boolean selfClosing = !m.group(4).isEmpty();
            String tag = m.group(2);
            if (tag.equals("structured-macro") || tag.equals("macro")) {
                if (selfClosing) continue;
                if (!closing) {
                    depth++;
                    continue;
                }
                if (depth > 0) {
                    depth--;
                    continue;
                }
                end[0] = m.end();
                return new MacroDefinition(name, body, params);
            }
            if (depth > 0) continue;
            if (tag.equals("parameter")) {
                if (!closing && !selfClosing) {
                    paramName = attributes(m.group(3)).getOrDefault("ac:name", "");
                    paramStart = m.end();
                } else if (closing && paramName != null) {
                    params.put(paramName.isEmpty() ? "0" : paramName, parameterValue(s.substring(paramStart, m.start())));
                    paramName = null;
                }
            } else if (!closing && !selfClosing) {
                bodyStart = m.end();
                bodyKind = tag;
            } else if (closing && bodyKind != null && bodyKind.equals(tag)) {
                String inner = s.substring(bodyStart, m.start());
                body = tag.equals("rich-text-body") ? new RichTextMacroBody(inner) : new PlainTextMacroBody(cdata(inner));
                bodyKind = null;
            }
        }
        end[0] = s.length();
        return new MacroDefinition(name, body, params);
    }

    private static String parameterValue(String inner) {
        Matcher ri = Pattern.compile("<ri:[a-z\\-]+((?:\\s[^>]*?)?)/?>").matcher(inner);
        if (ri.find()) {
            Map<String, String> attrs = attributes(ri.group(1));
            for (String key : new String[] {"ri:content-title", "ri:username", "ri:userkey", "ri:space-key", "ri:filename", "ri:value"}) {
                if (attrs.containsKey(key)) return attrs.get(key);
            }
        }
        return cdata(inner);
    }

    /** The text of a parameter or plain-text body: the CDATA sections joined as they stand, else the XML text unescaped. */
    private static String cdata(String inner) {
        String t = inner.trim();
        if (t.startsWith("<![CDATA[") && t.endsWith("]]>")) return t.substring(9, t.length() - 3).replace("]]><![CDATA[", "");
        return StringEscapeUtils.unescapeXml(inner);
    }

    private static Map<String, String> attributes(String tagRest) {
        Map<String, String> attrs = new LinkedHashMap<>();
        if (tagRest == null) return attrs;
        Matcher a = ATTRIBUTE.matcher(tagRest);
        while (a.find()) attrs.put(a.group(1), StringEscapeUtils.unescapeXml(a.group(2)));
        return attrs;
    }

    private static String toStorage(MacroDefinition definition) {
        StringBuilder out = new StringBuilder("<ac:structured-macro ac:name=\"").append(StringEscapeUtils.escapeXml10(definition.getName())).append("\"");
        if (definition.getMacroId().isDefined()) out.append(" ac:macro-id=\"").append(StringEscapeUtils.escapeXml10(definition.getMacroId().get().getId())).append("\"");
        out.append(">");
        definition.getParameters().forEach((k, v) -> out.append("<ac:parameter ac:name=\"").append(k.equals("0") ? "" : StringEscapeUtils.escapeXml10(k))
                .append("\">").append(StringEscapeUtils.escapeXml10(v)).append("</ac:parameter>"));
        MacroBody body = definition.getBody();
        if (body instanceof RichTextMacroBody) out.append("<ac:rich-text-body>").append(body.getBodyStorage()).append("</ac:rich-text-body>");
        else if (body != null) out.append("<ac:plain-text-body><![CDATA[").append(body.getBodyText().replace("]]>", "]]]]><![CDATA[>")).append("]]></ac:plain-text-body>");
        return out.append("</ac:structured-macro>").toString();
    }
}
