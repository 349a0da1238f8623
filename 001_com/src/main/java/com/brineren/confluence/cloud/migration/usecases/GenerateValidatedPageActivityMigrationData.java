/*
 * Collects, for each listed space key, the workflow activities of every non-draft page and blog
 * post, keyed by the content object. Spaces are processed in parallel, and all of them write into
 * one shared concurrent map. Inside a space, the pages are walked one by one and handed to the
 * injected activity generator. Content whose generator result is null or empty is left out of the
 * map and appears only in that space's log summary.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivity;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivityMigrationData;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GenerateValidatedPageActivityMigrationData implements GeneratePageActivityMigrationData {

    private static final Logger log = LoggerFactory.getLogger(GenerateValidatedPageActivityMigrationData.class);

    private final GeneratePageActivity generatePageActivity;
    private final SpaceManager spaceManager;
    private final PageManager pageManager;

    public GenerateValidatedPageActivityMigrationData(GeneratePageActivity generatePageActivity,
            @ComponentImport SpaceManager spaceManager, @ComponentImport PageManager pageManager) {
        this.generatePageActivity = generatePageActivity;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
    }

    @Override
    public Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> getActivities(List<String> spaceKeysList) throws RuntimeException {
        // A concurrent map is needed because the space lambdas below run on parallel threads and
        // put into it at the same time; it also refuses null keys and values, which the non-empty
        // check further down keeps out.
        Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> result = new ConcurrentHashMap<>();

        spaceKeysList.parallelStream().forEach(spaceKey -> {
            // Counters are local to one space, so each space gets its own summary; an unknown key
            // yields a null space and is skipped with no log at all.
            AtomicInteger totalPages = new AtomicInteger(0);
            List<Long> pagesNotExported = Collections.synchronizedList(new ArrayList<>());
            Space space = spaceManager.getSpace(spaceKey);

            if (space != null) {
                Stream<Page> pages = pageManager.getPages(space, true).stream();
                Stream<BlogPost> blogs = pageManager.getBlogPosts(space, true).stream();
                // Pages come first, then blog posts; drafts of either kind are dropped before
                // counting, so the total counts only non-draft content.
                Stream<AbstractPage> pageStream = Stream.concat(pages, blogs);

                pageStream
                        .filter(p -> !p.isDraft())
                        .forEach(currentPage -> {
                            totalPages.incrementAndGet();

                            LinkedHashMap<PageState, List<Activity>> activities;
                            try {
                                activities = generatePageActivity.generateCurrentStateActivities(currentPage);
                            } catch (Exception e) {
                                log.error("There has been an error retrieving the content activities for {}", currentPage.getIdAsString());
                                // A generator failure stops this space's walk and propagates out
                                // of the parallel forEach, so getActivities throws instead of
                                // skipping that one page.
                                throw new RuntimeException(e);
                            }

                            if (activities != null && !activities.isEmpty()) {
                                // If the same space key is listed twice, its pages are put twice
                                // and the later value replaces the earlier one.
                                result.put(
                                        currentPage,
                                        activities
                                );
                            } else {
                                pagesNotExported.add(currentPage.getId());

                                log.debug("Page id {} not added to page activities list: list empty ? {}",
                                        currentPage.getId(), (activities == null || activities.isEmpty()));
                            }
                        });

                if (pagesNotExported.isEmpty()) {
                    log.info("{} pages of space {} have been successfully exported", totalPages.get(), space.getName());
                } else {
                    // Example: 10 non-draft items with 3 left out logs "7 of 10 pages", followed
                    // by a second warning listing the ids of the 3 left out.
                    log.warn("{} of {} pages of space {} have been successfully exported",
                            totalPages.get() - pagesNotExported.size(), totalPages.get(), space.getName());
                    log.warn("The following pages, {} in total, were not exported because do not have any " +
                            "workflow activity: {}", pagesNotExported.size(), Arrays.toString(pagesNotExported.toArray()));
                }
            }
        });

        return result;
    }
}
