/*
 * Binds the record columns to the CwReadAckRecord table with a Long key, indexed for lookups by
 * user, by page and page state, and by all three together.
 */
package com.brineren.confluence.readack.activeObjects.entity;

import net.java.ao.RawEntity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.Table;

@Table("CwReadAckRecord")
@Indexes({
        @Index(
                name="userpage",
                methodNames = { "getUserKey", "getPageId", "getPageStateId" }
        ),
        @Index(
                name="user",
                methodNames = { "getUserKey" }
        ),
        @Index(
                name="page",
                methodNames = { "getPageId", "getPageStateId" }
        )
})
public interface ReadAckRecordEntity extends RawEntity<Long>, BaseReadAckRecord {

}
