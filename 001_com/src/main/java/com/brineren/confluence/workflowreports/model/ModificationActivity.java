/*
 * Turns a page version summary into a report activity. The last modifier (or an anonymous
 * placeholder) and the modification date go to the parent Activity, version 1 marks a creation,
 * and the version comment becomes the activity comment. Null contributors are replaced by a
 * placeholder user, which getContributorsUsernames turns into a translated label.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.model.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ModificationActivity extends Activity
{
    boolean creation;
    int version;
    List<ConfluenceUser> contributors;

    public ModificationActivity(VersionHistorySummary summary, List<ConfluenceUser> contributors)
    {
        // The super call has to come first, so the null check on the modifier name is written
        // inline; a null name becomes the placeholder string.
        super(summary.getLastModifierName() != null ? summary.getLastModifierName() : "com.brineren.anonymous", summary.getLastModificationDate());
        this.creation = summary.getVersion() == 1;
        this.version = summary.getVersion();
        // The contributors argument must be non-null, since stream() is called on it directly.
        // Each null element becomes a user named with the same placeholder, so
        // getContributorsUsernames can recognise it.
        this.contributors = contributors.stream()
            .map(confluenceUser -> {
                if(confluenceUser == null) {
                    return new ConfluenceUserImpl("com.brineren.anonymous", "com.brineren.anonymous", "");
                }
                return confluenceUser;
            })
            .collect(Collectors.toList());
        this.setComment(summary.getVersionComment());
    }

    public boolean isCreation()
    {
        return creation;
    }
    
    public int getVersion()
    {
        return version;
    }
    
    private void resolveContributors(int version)
    {
    }

    public List<ConfluenceUser> getContributors() {
        return contributors;
    }

    /**
     * Returns a new list in contributor order: placeholder users become the localized anonymous
     * text, other users keep their user name, and the list is empty when there are no
     * contributors.
     */
    public List<String> getContributorsUsernames() {
        List<String> contributorsNames = new ArrayList<>();
        if(this.contributors != null) {
            for (ConfluenceUser confluenceUser : this.contributors) {
                if ("com.brineren.anonymous".equals(confluenceUser.getName())) {
                    contributorsNames.add(ComalaI18nBean.getComalaI18nBean().getText("com.brineren.activity.report.csvexport.anonymous"));
                } else {
                    contributorsNames.add(confluenceUser.getName());
                }
            }
        }
        return contributorsNames;
    }

    @Override
    public Map<String, String> getAttributes()
    {
        Map<String, String> map = new HashMap<>();
        // The version number is stored as decimal text; for example, version 3 gives "3".
        map.put("version", ""+this.version);
        return map;
    }

    @Override
    public String getActivityKey()
    {
        return "modification";
    }

    @Override
    public String getActivityId()
    {
        return "";
    }

}
