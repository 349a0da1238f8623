// Stand-in for the host type com.atlassian.confluence.persistence.EntityManagerProvider: gives the JPA entity
// manager over Confluence's database.
package com.atlassian.confluence.persistence;

import javax.persistence.EntityManager;

public interface EntityManagerProvider {
    EntityManager getEntityManager();
}
