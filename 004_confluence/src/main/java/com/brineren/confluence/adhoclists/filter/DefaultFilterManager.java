/*
 * Stores, loads and resolves list filters, and suggests labels. A Filter is marshalled to XML with
 * JAXB and kept in Bandana under the space's context, keyed by the table's XML root name and the
 * table name; get reverses this and falls back to a new empty Filter. resolve turns a Filter and
 * the viewing context into a ResolvedFilter by finding its parent page. The JAXBContext is created
 * in afterPropertiesSet, so save and get work only after the container has called it.
 */
package com.brineren.confluence.adhoclists.filter;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.persistence.dao.LabelSearchResult;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.adhoclists.model.TableViewContext;
import com.opensymphony.util.TextUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class DefaultFilterManager implements FilterManager, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(DefaultFilterManager.class);

	/**
	 * Caps how many popular labels are fetched; exclusions are removed afterwards, so fewer than
	 * 20 may be returned.
	 */
	private static final int MAX_SUGGESTED_LABELS = 20;
    
	private LabelManager labelManager;

	private BandanaManager bandanaManager;
	
	private PageManager pageManager;

	private JAXBContext context;
	
	public DefaultFilterManager(LabelManager labelManager, BandanaManager bandanaManager, PageManager pageManager) {
		this.labelManager = labelManager;
		this.bandanaManager = bandanaManager;
		this.pageManager = pageManager;
	}
	
	public List<String> getSuggestedLabels(String spaceKey,
			List<String> excludeLabels) {
		String logKey = this.getClass().getSimpleName() + ".getSuggestedLabels()";

		// A null exclude list excludes nothing; matching is by exact label name.
		Set<String> exclude = new HashSet<String>();
		if (excludeLabels != null) {
			exclude.addAll(excludeLabels);
		}
		
		List<LabelSearchResult> popularLabels =  labelManager.getMostPopularLabelsInSpace(spaceKey, MAX_SUGGESTED_LABELS);
		List<String> suggestedLabels = new ArrayList<String>(popularLabels.size());
		for (LabelSearchResult popularLabel : popularLabels) {
			if (!exclude.contains(popularLabel.getLabel().getName())) {
				suggestedLabels.add(popularLabel.getLabel().getName());
			}
		}
		
		return suggestedLabels;
	}
	
	public void save(String spaceKey, Table table, Filter filter) {
		// If marshalling fails, serialize logs and returns null, and that null is stored; get then
		// yields an empty Filter.
		bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), makeFilterKey(table), serialize(filter));
	}

	public Filter get(String spaceKey, Table table) {
		String filterAsString = (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), makeFilterKey(table));
		
		// A missing or empty stored value means no filter was saved, so a fresh default Filter is
		// returned.
		if (!TextUtils.stringSet(filterAsString)) {
			return new Filter();
		}
		
		Filter filter = deserialize(filterAsString);
		if (filter == null) {
			return new Filter();
		}
		
		return filter;
	}
	
	public ResolvedFilter resolve(Filter filter, TableViewContext viewContext) {
		ResolvedFilter resolvedFilter = new ResolvedFilter(filter);
		// All-spaces filters are rebuilt from an empty ResolvedFilter with only the labels and the
		// flag copied, so no parent page is set.
		if (filter.isAllSpaces()) {
		    resolvedFilter = new ResolvedFilter();
		    resolvedFilter.setLabelsList(filter.getLabels());
		    resolvedFilter.setAllSpaces(filter.isAllSpaces());
		} else if (filter.isChildPagesOnly() && viewContext.getPage() != null && viewContext.getPage() instanceof Page) {
            resolvedFilter.setParentPage((Page)viewContext.getPage());
		} else {
			if (TextUtils.stringSet(filter.getParent())) {
				// The filter's own space key wins; the view's space is used only when the filter
				// has none, and only for the title lookup.
				String spaceKey = TextUtils.stringSet(filter.getSpaceKey()) ? filter.getSpaceKey() : viewContext.getSpaceKey();
				Page parentPage;
				// The parent is first tried as a numeric page id. If parsing or lookup throws, or
				// no page has that id, it is treated as a page title in that space.
				try {
					parentPage = pageManager.getPage(Long.parseLong(filter.getParent()));
				} catch (Exception ex) {
					parentPage = null;
				}
				if (parentPage == null) {
					parentPage = pageManager.getPage(spaceKey, filter.getParent());
				}
				
				if (parentPage != null) {
					resolvedFilter.setParentPage(parentPage);
				} else {
					// With child-pages-only set and no parent found, the parent stays unset; e.g.
					// parent "Minutes" with no such page and child-pages-only off gets a parent
					// with id -1.
					if (!filter.isChildPagesOnly()) {
						//if parent page is set and is not found then no match should be done
						// explicitly pass an invalid parent id
						Page fakeParent = new Page();
						fakeParent.setId(-1);
						resolvedFilter.setParentPage(fakeParent);
					}
				}
			}
		}

		return resolvedFilter;
	}
	
	private String serialize(Filter filter) {
		Marshaller marshaller = null;
		try {
			// A new Marshaller is made per call from the shared context; JAXB marshallers are not
			// thread-safe, while the context is.
			marshaller = context.createMarshaller();
			StringWriter writer = new StringWriter();
			marshaller.marshal(filter, writer);
			return writer.toString();
		} catch (JAXBException e) {
			log.error("", e);
			return null;
		}
	}
	
	private Filter deserialize(String filter) {
		Unmarshaller unmarshaller = null;
		try {
			// Any JAXB error is logged and turned into null, which get replaces with a default
			// Filter.
			unmarshaller = context.createUnmarshaller();
			StringReader reader = new StringReader(filter);
			return (Filter) unmarshaller.unmarshal(reader);
		} catch (JAXBException e) {
			log.error("", e);
			return null;
		}
	}
	
	/**
	 * The table's class must carry XmlRootElement. For root name "list" and table "tasks" the key
	 * is "com.brineren.adhoclists.filter.list.tasks".
	 */
	private String makeFilterKey(Table table) {
		XmlRootElement annotation = table.getClass().getAnnotation(XmlRootElement.class);
		return "com.brineren.adhoclists.filter" +
				"." + annotation.name() +
				"." + table.getName();
	}

    @Override
    public void afterPropertiesSet() throws Exception {
        // Builds the single JAXBContext for Filter that serialize and deserialize share.
        context = JAXBContext.newInstance(Filter.class);
    }
}
