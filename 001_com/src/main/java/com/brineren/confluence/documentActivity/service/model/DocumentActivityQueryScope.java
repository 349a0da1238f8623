/*
 * Names the target of an activity search, either a set of page ids or a set of space keys. Each
 * factory method fills one list and leaves the other null, and Lombok adds accessors, equality, a
 * builder and the private all-args constructor that the factories call.
 */
package com.brineren.confluence.documentActivity.service.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@XmlAccessorType(XmlAccessType.PROPERTY)
@ApiModel(
        description =
                "Object with the target page/s id/s or space/s key/s to search activities for. " +
                        "It should refer only to one of them depending on " +
                        "which endpoint is been called." +
                        "If the endpoint called is the page's one, only the pageIds should be provided, " +
                        "and vice-versa.")
@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor
@Builder
@ToString
@EqualsAndHashCode
public class DocumentActivityQueryScope {

    @ApiModelProperty(
            value = "List with the page Ids",
            example = "[\"134325\", \"24362345\", \"2345643\"]")
    List<Long> pageIds;

    @ApiModelProperty(
            value = "List with the space keys",
            example = "[\"ADC\", \"SWP\", \"COM\"]")
    List<String> spaceKeys;

    /**
     * Page-scoped query over several pages; spaceKeys is left null.
     */
    public static DocumentActivityQueryScope createScopePages(List<Long> pageIds) {
        return new DocumentActivityQueryScope(pageIds, null);
    }

    /**
     * Space-scoped query; pageIds is left null.
     */
    public static DocumentActivityQueryScope createScopeSpaces(List<String> spaceKeys) {
        return new DocumentActivityQueryScope(null, spaceKeys);
    }

    /**
     * The singleton list cannot be changed, so adding more page ids to this scope throws
     * UnsupportedOperationException.
     */
    public static DocumentActivityQueryScope createScopePage(Long pageId) {
        return new DocumentActivityQueryScope(Collections.singletonList(pageId), null);
    }
}
