// Stand-in for the host type com.atlassian.confluence.user.PersonalInformationManager: finds or makes the personal
// information content of a user, kept in the in-memory site.
package com.atlassian.confluence.user;

import standin.HostService;
import standin.Site;

@HostService({"personalInformationManager"})
public class PersonalInformationManager {
    private final Site site;

    public PersonalInformationManager(Site site) {
        this.site = site;
    }

    public synchronized PersonalInformation getOrCreatePersonalInformation(ConfluenceUser user) {
        for (PersonalInformation info : site.all(PersonalInformation.class)) {
            if (info.getUser() != null && info.getUser().getName().equals(user.getName())) {
                return info;
            }
        }
        return site.store(new PersonalInformation(user));
    }
}
