/*
 * Holds one approval as public fields that JAXB reads and writes directly because access is set to
 * FIELD. Each completed entry pairs a user with an action and a date kept as a plain string, and
 * pending approvers are a list of user models.
 */
package com.brineren.confluence.dataextractor;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ApprovalContentPropertyModel
{
  // this maps 1:1 to the json object
  public String name;
  public String status;
  public List<CompletedContentPropertyModel> completed;
  public List<UserContentPropertyModel> pendingApprovers;

  public ApprovalContentPropertyModel()
  {
  }

  /**
   * Sets only the name, so status and both lists stay null until filled in or bound.
   */
  public ApprovalContentPropertyModel(String name)
  {
    super();
    this.name = name;
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class CompletedContentPropertyModel
  {
    public UserContentPropertyModel user;
    public String action;
    public String date;

    /**
     * The no-argument constructor lets JAXB create the nested type before setting its fields.
     */
    public CompletedContentPropertyModel()
    {
    }

    public CompletedContentPropertyModel(UserContentPropertyModel user, String action, String date)
    {
      this.user = user;
      this.action = action;
      this.date = date;
    }

    public UserContentPropertyModel getUser()
    {
      return user;
    }
  }
}
