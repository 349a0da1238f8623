package standin;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.spring.container.ContainerManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * The stand-in host: loads the site data and every plug-in on the class path, serves them over HTTP on 127.0.0.1,
 * and offers the same operations as a Java API for tests: {@code Host.start(...)}, then beans, macros, page views,
 * REST and action calls, what Confluence's own screens do (pages, labels, comments, attachments), events, jobs and
 * mail, and {@link #stop()}.
 */
public final class Host implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(Host.class);

    private final Settings settings;
    private final GenericApplicationContext hostContext = new GenericApplicationContext();
    private final PluginLoader loader;
    private final Web web = new Web(this);
    private final Map<String, String> passwords = new HashMap<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<String[]> outgoing = new CopyOnWriteArrayList<>();
    private final String databaseName = "standin" + System.identityHashCode(this);

    private Host(Properties overrides) {
        settings = new Settings(overrides);
        loader = new PluginLoader(this, hostContext);
    }

    /** Starts a host with the settings of standin.properties and -D overrides. */
    public static Host start() throws Exception { return start(new Properties()); }

    /** Starts a host on that port (0: any free port). */
    public static Host start(int port) throws Exception {
        Properties p = new Properties();
        p.setProperty("standin.port", String.valueOf(port));
        return start(p);
    }

    /** Starts a host with these settings over the defaults. */
    public static Host start(Properties overrides) throws Exception {
        Host host = new Host(overrides);
        host.run();
        return host;
    }

    private void run() throws Exception {
        if (settings.port() == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                settings.setPort(socket.getLocalPort());
            }
        }
        Velocity.setBaseUrl(settings.baseUrl());
        // SAL's database transactions run on the host's one database, where the ActiveObjects tables are.
        settings.all().putIfAbsent("standin.db.url", "jdbc:hsqldb:mem:" + databaseName);
        hostContext.setDisplayName("host");
        hostContext.getBeanFactory().registerSingleton("standinSettings", settings);
        hostContext.getBeanFactory().registerSingleton("standinHost", this);
        SimpleMetadataReaderFactory readers = new SimpleMetadataReaderFactory(getClass().getClassLoader());
        URL stubs = HostService.class.getProtectionDomain().getCodeSource().getLocation();
        for (String className : classNames(stubs)) {
            MetadataReader reader = readers.getMetadataReader(className);
            Map<String, Object> attributes = reader.getAnnotationMetadata().getAnnotationAttributes(HostService.class.getName());
            if (attributes == null) continue;
            String[] names = (String[]) attributes.get("value");
            if (hostContext.containsBeanDefinition(names[0])) {
                log.warn("Host service name {} taken twice; {} skipped", names[0], className);
                continue;
            }
            GenericBeanDefinition definition = new GenericBeanDefinition();
            definition.setBeanClassName(className);
            definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
            definition.setLazyInit(true);
            hostContext.registerBeanDefinition(names[0], definition);
            for (int i = 1; i < names.length; i++) {
                if (!hostContext.containsBeanDefinition(names[i]) && !hostContext.isAlias(names[i])) hostContext.registerAlias(names[0], names[i]);
            }
        }
        hostContext.refresh();
        // the site's base URL (global settings) is the address the host listens on
        bean(com.atlassian.confluence.setup.settings.SettingsManager.class).getGlobalSettings().setBaseUrl(settings.baseUrl());
        ContainerManager.setContexts(List.of(hostContext));
        com.atlassian.mail.server.SMTPMailServer.clearSentMail();
        SiteData.load(this, settings.get("standin.siteData"), passwords);
        loader.load(new HashSet<>(PluginLoader.split(settings.get("standin.plugins"))));
        bean(EventPublisher.class).register(new Object() {
            @EventListener
            public void onEvent(Object event) { events.add(event); }
        });
        web.start(settings.bind(), settings.port());
        log.info("Stand-in host on {} with plug-ins {}", baseUrl(), plugins().stream().filter(HostPlugin::isEnabled).map(HostPlugin::getKey).collect(Collectors.toList()));
    }

    /** Stops the HTTP server and closes the contexts. */
    public void stop() throws Exception {
        web.stop();
        for (HostPlugin plugin : loader.plugins) {
            if (plugin.getContext().isActive()) plugin.getContext().close();
        }
        hostContext.close();
        ContainerManager.setContexts(List.of());
        Velocity.globalContext().clear();
    }

    @Override
    public void close() throws Exception { stop(); }

    // ---------------------------------------------------------------- look-ups

    public Settings settings() { return settings; }

    public String baseUrl() { return settings.baseUrl(); }

    public int port() { return settings.port(); }

    public Site site() { return hostContext.getBean(Site.class); }

    String databaseName() { return databaseName; }

    Web web() { return web; }

    /** A host service by type. */
    public <T> T bean(Class<T> type) { return hostContext.getBean(type); }

    /** A host service, or a service a plug-in exports, by bean name. */
    public Object bean(String name) { return hostContext.getBean(name); }

    /** A bean of a plug-in's context by name. */
    public Object bean(String pluginKey, String name) { return plugin(pluginKey).getContext().getBean(name); }

    /** A bean of a plug-in's context by type. */
    public <T> T bean(String pluginKey, Class<T> type) { return plugin(pluginKey).getContext().getBean(type); }

    public HostPlugin plugin(String key) {
        return loader.plugins.stream().filter(p -> p.getKey().equals(key)).findFirst().orElseThrow(() -> new IllegalArgumentException("No plug-in " + key));
    }

    public List<HostPlugin> plugins() { return new ArrayList<>(loader.plugins); }

    /** The macro registered under that name (a wiki macro first, else an XHTML macro), or null. */
    public Object macro(String name) {
        MarkupRenderer renderer = bean(MarkupRenderer.class);
        return renderer.getWikiMacro(name) != null ? renderer.getWikiMacro(name) : renderer.getXhtmlMacro(name);
    }

    public String i18n(String key) { return bean(I18nResolver.class).getText(key); }

    public AbstractPage page(String spaceKey, String title) { return bean(PageManager.class).getPage(spaceKey, title); }

    // ---------------------------------------------------------------- rendering

    /** Renders wiki markup as the body of that page would be, as the user. */
    public String renderWiki(String user, AbstractPage page, String wiki) throws Exception {
        return asUser(user, () -> bean(MarkupRenderer.class).convertWikiToXHtml(pageContext(page), wiki));
    }

    /** Renders storage format as the body of that page would be, as the user. */
    public String renderStorage(String user, AbstractPage page, String storage) throws Exception {
        return asUser(user, () -> bean(MarkupRenderer.class).render(storage,
                new com.atlassian.confluence.content.render.xhtml.DefaultConversionContext(pageContext(page))));
    }

    private PageContext pageContext(AbstractPage page) {
        PageContext context = page == null ? new PageContext() : page.toPageContext();
        context.setBaseUrl(baseUrl());
        context.setSiteRoot(baseUrl());
        return context;
    }

    /** The HTML of the page view (for the current thread's user). */
    String renderPageView(AbstractPage page) { return web.pageHtml(page); }

    // ---------------------------------------------------------------- HTTP

    /** The answer of an HTTP call to the host. */
    public static final class Response {
        public final int status;
        public final String body;
        public final Map<String, List<String>> headers;

        Response(int status, String body, Map<String, List<String>> headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        @Override
        public String toString() { return status + " " + body; }
    }

    /** GET of a path (e.g. "/rest/x/1.0/y", "/display/DOC/Home", "/ns/a.action?p=1") as the user (null: anonymous). */
    public Response get(String path, String user) throws IOException, InterruptedException { return call("GET", path, user, null, null); }

    /** POST of a body with that content type (e.g. "application/json", "application/x-www-form-urlencoded"). */
    public Response post(String path, String user, String contentType, String body) throws IOException, InterruptedException {
        return call("POST", path, user, contentType, body);
    }

    public Response call(String method, String path, String user, String contentType, String body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) request.header("Content-Type", contentType);
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + passwords.get(user)).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Response(response.statusCode(), response.body(), response.headers().map());
    }

    // ---------------------------------------------------------------- what Confluence's screens do

    /** Runs the work as that user (null: anonymous), as a request of that user would. */
    public <T> T asUser(String user, Callable<T> work) throws Exception {
        ConfluenceUser previous = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.set(user == null ? null : bean(UserAccessor.class).getUserByName(user));
        try {
            return work.call();
        } finally {
            AuthenticatedUserThreadLocal.set(previous);
        }
    }

    /**
     * Creates a page or blog post (editId null) or edits one, as the user, with a body in "wiki" or "storage" format;
     * publishes PageCreateEvent/PageUpdateEvent (BlogPost...) as Confluence does.
     */
    public AbstractPage savePage(String user, String spaceKey, String title, String body, String format, Long parentId, Long editId, boolean blog)
            throws Exception {
        return asUser(user, () -> {
            ConfluenceUser u = AuthenticatedUserThreadLocal.get();
            PageManager pages = bean(PageManager.class);
            PermissionManager permissions = bean(PermissionManager.class);
            BodyType type = "wiki".equals(format) ? BodyType.WIKI : BodyType.XHTML;
            if (editId != null) {
                AbstractPage page = pages.getAbstractPage(editId);
                if (page == null) throw new IllegalArgumentException("No page " + editId);
                if (!permissions.hasPermission(u, Permission.EDIT, page)) throw new SecurityException("Not permitted to edit " + page.getTitle());
                AbstractPage original = (AbstractPage) page.clone();
                if (title != null) page.setTitle(title);
                if (body != null) page.setBodyContent(new BodyContent(page, body, type));
                pages.saveContentEntity(page, original, DefaultSaveContext.DEFAULT);
                return page;
            }
            Space space = site().space(spaceKey);
            if (space == null) throw new IllegalArgumentException("No space " + spaceKey);
            AbstractPage parent = parentId == null ? null : pages.getAbstractPage(parentId);
            if (!permissions.hasCreatePermission(u, parent != null ? parent : space, blog ? BlogPost.class : Page.class)) {
                throw new SecurityException("Not permitted to create content in " + spaceKey);
            }
            AbstractPage page = blog ? new BlogPost() : new Page();
            page.setSpace(space);
            page.setTitle(title);
            page.setBodyContent(new BodyContent(page, body == null ? "" : body, type));
            if (parent instanceof Page && page instanceof Page) ((Page) parent).addChild((Page) page);
            pages.saveContentEntity(page, DefaultSaveContext.DEFAULT);
            return page;
        });
    }

    /** Adds ("my:x" for a personal label) or removes a label as the user; publishes LabelAddEvent/LabelRemoveEvent. */
    public Label label(String user, long contentId, String label, boolean remove) throws Exception {
        return asUser(user, () -> {
            ContentEntityObject content = bean(PageManager.class).getById(contentId);
            if (content == null) throw new IllegalArgumentException("No content " + contentId);
            if (!bean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, content)) {
                throw new SecurityException("Not permitted to label " + content.getTitle());
            }
            ParsedLabelName parsed = LabelParser.parse(label, AuthenticatedUserThreadLocal.get());
            if (parsed == null) throw new IllegalArgumentException("Not a valid label: " + label);
            Label l = parsed.toLabel();
            if (remove) bean(LabelManager.class).removeLabel(content, l);
            else bean(LabelManager.class).addLabel(content, l);
            return l;
        });
    }

    /** Adds a comment (storage format) to a page as the user; publishes CommentCreateEvent. */
    public Comment comment(String user, long pageId, String body) throws Exception {
        return asUser(user, () -> {
            AbstractPage page = bean(PageManager.class).getAbstractPage(pageId);
            if (page == null) throw new IllegalArgumentException("No page " + pageId);
            if (!bean(PermissionManager.class).hasCreatePermission(AuthenticatedUserThreadLocal.get(), page, Comment.class)) {
                throw new SecurityException("Not permitted to comment on " + page.getTitle());
            }
            return bean(CommentManager.class).addCommentToObject(page, null, body);
        });
    }

    /** Attaches a file to a page as the user (a new version when the name is taken); publishes AttachmentCreateEvent/AttachmentUpdateEvent. */
    public Attachment attach(String user, long pageId, String fileName, String contentType, byte[] data, String comment) throws Exception {
        return asUser(user, () -> {
            AbstractPage page = bean(PageManager.class).getAbstractPage(pageId);
            if (page == null) throw new IllegalArgumentException("No page " + pageId);
            if (!bean(PermissionManager.class).hasCreatePermission(AuthenticatedUserThreadLocal.get(), page, Attachment.class)) {
                throw new SecurityException("Not permitted to attach to " + page.getTitle());
            }
            AttachmentManager attachments = bean(AttachmentManager.class);
            Attachment existing = attachments.getAttachment(page, fileName);
            if (existing != null) {
                Attachment previous = existing.copy();
                existing.setMediaType(contentType);
                existing.setVersionComment(comment);
                existing.setLastModifier(AuthenticatedUserThreadLocal.get());
                attachments.saveAttachment(existing, previous, new ByteArrayInputStream(data));
                bean(EventPublisher.class).publish(new AttachmentUpdateEvent(this, existing, previous));
                return existing;
            }
            Attachment attachment = new Attachment(fileName, contentType, data.length, comment);
            attachment.setCreator(AuthenticatedUserThreadLocal.get());
            attachment.setLastModifier(attachment.getCreator());
            attachment.setContainer(page);
            attachments.saveAttachment(attachment, null, new ByteArrayInputStream(data));
            bean(EventPublisher.class).publish(new AttachmentCreateEvent(this, attachment));
            return attachment;
        });
    }

    /** Deletes (trashes) an attachment of a page as the user; publishes AttachmentTrashedEvent. */
    public void trashAttachment(String user, long pageId, String fileName) throws Exception {
        asUser(user, () -> {
            AbstractPage page = bean(PageManager.class).getAbstractPage(pageId);
            Attachment attachment = page == null ? null : bean(AttachmentManager.class).getAttachment(page, fileName);
            if (attachment == null) throw new IllegalArgumentException("No attachment " + fileName + " on " + pageId);
            if (!bean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)) {
                throw new SecurityException("Not permitted to delete attachments of " + page.getTitle());
            }
            bean(AttachmentManager.class).removeAttachmentFromServer(attachment);
            bean(EventPublisher.class).publish(new com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent(this, attachment));
            return null;
        });
    }

    /** Runs the job of that job-config key now, as the scheduler would (no user); null when there is no such job. */
    public JobRunnerResponse runJob(String key) throws Exception {
        return asUser(null, () -> bean(SchedulerService.class).runNow(JobId.of(key)));
    }

    /** Every event published since the host started (or since clearEvents). */
    public List<Object> events() { return new ArrayList<>(events); }

    public <T> List<T> events(Class<T> type) { return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList()); }

    public void clearEvents() { events.clear(); }

    /** The mail sent since the host started, after the mail queue is flushed (as Confluence's mail job does). */
    public List<com.atlassian.mail.Email> mail() {
        bean(com.atlassian.core.task.MultiQueueTaskManager.class).flush("mail");
        return com.atlassian.mail.server.SMTPMailServer.getSentMail();
    }

    /** Requests that arrived at /standin/outgoing/... (method, path with its query, body). */
    public List<String[]> outgoing() { return new ArrayList<>(outgoing); }

    void recordOutgoing(String method, String path, String body) { outgoing.add(new String[] {method, path, body}); }

    boolean checkPassword(String user, String password) { return bean(UserAccessor.class).authenticate(user, password); }

    // ---------------------------------------------------------------- class-path roots

    /** The class-path root (folder or jar) that holds a resource, from the resource's URL. */
    static URL rootOf(URL resource, String resourceName) {
        try {
            String s = resource.toString();
            if (s.startsWith("jar:")) return ((JarURLConnection) resource.openConnection()).getJarFileURL();
            return new URL(s.substring(0, s.length() - resourceName.length()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The classes under a class-path root (folder or jar), by name. */
    static List<String> classNames(URL root) {
        return resourceNames(root, "").stream().filter(n -> n.endsWith(".class") && !n.endsWith("module-info.class") && !n.contains("-"))
                .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).collect(Collectors.toList());
    }

    /** The resources under a class-path root (folder or jar) whose names start with the prefix. */
    static List<String> resourceNames(URL root, String prefix) {
        try {
            Path path = Paths.get(root.toURI());
            if (Files.isDirectory(path)) {
                try (Stream<Path> files = Files.walk(path)) {
                    return files.filter(Files::isRegularFile).map(p -> path.relativize(p).toString().replace('\\', '/'))
                            .filter(n -> n.startsWith(prefix)).collect(Collectors.toList());
                }
            }
            try (JarFile jar = new JarFile(path.toFile())) {
                return jar.stream().map(ZipEntry::getName).filter(n -> !n.endsWith("/") && n.startsWith(prefix)).collect(Collectors.toList());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

}
