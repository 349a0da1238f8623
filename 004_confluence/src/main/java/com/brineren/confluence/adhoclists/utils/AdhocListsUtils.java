/*
 * Static helpers for the lists and boards macros. They resolve row limits from global
 * configuration and macro parameters, turn free text into element ids, and split, join and
 * deduplicate comma- or space-separated label strings. They also build Confluence labels, where a
 * leading "@" on a name selects a personal label for a user who exists. Every method is stateless,
 * and the user accessor is fetched from the container on each call.
 */
package com.brineren.confluence.adhoclists.utils;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.persistence.dao.compatibility.FindUserHelper;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.adhoclists.model.GlobalConfig;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.brineren.confluence.boards.util.BoardUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdhocListsUtils
{
  private static final Logger log = LoggerFactory.getLogger(AdhocListsUtils.class);

  /**
   * Name of the JVM system property read by getSystemMaxPageResults.
   */
  private static final String MAX_PAGE_RESULTS_PROPERTY = "com.brineren.adhoclists.boards.page.maxresults";
  public static final int CQL_QUERY_PAGE_SIZE = 500;

  public static final int MAXIMUM_ROWS_LIMIT = 100;
  public static final int MAXIMUM_ROWS_NO_LICENSE = 20;

  public static int retrieveMaximumRowsForBoard(GlobalConfigManager globalConfigManager, String macroMaxValue, boolean isLicensed) {
    return retrieveMaximumRowsForMacro(globalConfigManager, macroMaxValue, isLicensed, true);
  }

  public static int retrieveMaximumRowsForList(GlobalConfigManager globalConfigManager, String macroMaxValue, boolean isLicensed) {
    return retrieveMaximumRowsForMacro(globalConfigManager, macroMaxValue, isLicensed, false);
  }

  /**
   * A set macro value takes priority over the license. For example, "250" is capped to 100, "0" or
   * "-5" falls back to the global maximum, and "abc" is logged and also falls back. A blank value
   * gives the global maximum when licensed, and 20 otherwise.
   */
  private static int retrieveMaximumRowsForMacro(GlobalConfigManager globalConfigManager, String macroMaxValue, boolean isLicensed, boolean isBoard)
  {
    GlobalConfig globalConfig = globalConfigManager.loadGlobalConfig();

    int macroGlobalMaxValue = isBoard ? globalConfig.getMaxBoardRows() : globalConfig.getMaxListRows();

    int max = macroGlobalMaxValue;
    if (TextUtils.stringSet(macroMaxValue))
    {
      try {
        max = Integer.parseInt(macroMaxValue);
        if (max <= 0)
          max = macroGlobalMaxValue;
        else if (max > MAXIMUM_ROWS_LIMIT) {
          max = MAXIMUM_ROWS_LIMIT;
        }
      } catch (NumberFormatException e) {
        log.error("Can't read max rows for canvas macro " + e.getMessage());
        max = macroGlobalMaxValue;
      }
    } else if (!isLicensed) {
      max = 20;
    }

    return max;
  }

  /**
   * Skips characters until the first letter, then keeps only letters and digits, so "3 Open
   * items!" becomes "Openitems". If no letter is found, as in "123", the id is "id" followed by
   * the string's hash code, which can be negative.
   */
  public static String makeId(String str)
  {
    char[] chars = str.toCharArray();
    StringBuilder id = new StringBuilder();
    boolean first = true;
    for (char aChar : chars) {
      if (first) {
        if (Character.isLetter(aChar)) {
          id.append(aChar);
          first = false;
        }
      }
      else if (Character.isLetterOrDigit(aChar)) {
        id.append(aChar);
      }
    }
    if (id.length() == 0) {
      id.append("id").append(str.hashCode());
    }
    return id.toString();
  }

  /**
   * Turns non-breaking spaces into ordinary spaces before trimming. Null or empty input gives an
   * empty string.
   */
  public static String clean(String str)
  {
    if (!TextUtils.stringSet(str)) {
      return "";
    }
    return str.replace('\u00A0', ' ').trim();
  }

  /**
   * Splits on any run of whitespace or commas and removes duplicates and empty pieces. For
   * example, ", a b,a" gives a and b. Going through a HashSet means the original order is not
   * preserved.
   */
  public static List<String> toLabelNameList(String list) {
    if (TextUtils.stringSet(list)) {
      Set labelNameSet = Sets.newHashSet(list.split("[\\s,]+"));
      while (labelNameSet.contains("")) {
        labelNameSet.remove("");
      }
      return Lists.newArrayList(labelNameSet);
    }

    return Collections.EMPTY_LIST;
  }

  public static List<Label> toLabelList(String commaSeparatedLabels) {
    return toLabelList(toLabelNameList(commaSeparatedLabels));
  }

  /**
   * Splits each key on commas, trims each piece, and merges all pieces into one set.
   */
  public static Set<String> keysToLabels(Collection<String> keys) {
    Set labels = new HashSet();
    for (String key : keys) {
      labels.addAll(Arrays.asList(splitAndTrim(key)));
    }
    return labels;
  }

  /**
   * Keeps input order. A name starting with "@" goes through makeLabelFromUserName, and any other
   * name becomes a plain label.
   */
  public static List<Label> toLabelList(Collection<String> labelsNames) {
    List labels = new ArrayList();
    for (String labelName : labelsNames) {
      Label label;
      if (labelName.startsWith("@"))
        label = makeLabelFromUserName(labelName);
      else {
        label = new Label(labelName);
      }
      labels.add(label);
    }
    return labels;
  }

  /**
   * Produces a personal-namespace label only when a user with that name exists and has a key.
   * Otherwise it returns a plain label with the "@" removed.
   */
  private static Label makeLabelFromUserName(String labelName) {
    String userName = labelName.substring(1);
    String userKey = null;
    ConfluenceUser user = getUserAccessor().getUserByName(userName);
    if ((user != null) && (user.getKey() != null)) {
      userKey = user.getKey().getStringValue();
    }
    if (userKey != null) {
      return new Label(BoardUtils.getPersonalPageLabelFromUsername(userName), Namespace.PERSONAL, FindUserHelper.getUserByUsername(userName));
    }
    return new Label(userName);
  }

  /**
   * Defaults to 100000. A value that is not numeric throws NumberFormatException.
   */
  public static int getSystemMaxPageResults()
  {
    String maxResults = System.getProperty("com.brineren.adhoclists.boards.page.maxresults", "100000");
    return Integer.parseInt(maxResults);
  }

  private static UserAccessor getUserAccessor() {
    return (UserAccessor)ContainerManager.getComponent("userAccessor");
  }

  private static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * String.split drops trailing empty pieces, so "a,b," gives ["a","b"] while ",a" gives ["","a"].
   * Blank input returns a shared empty array.
   */
  public static String[] splitAndTrim(String str)
  {
    if (!TextUtils.stringSet(str)) {
      return EMPTY_STRING_ARRAY;
    }
    String[] values = str.split(",");
    for (int i = 0; i < values.length; i++) {
      values[i] = values[i].trim();
    }
    return values;
  }

  /**
   * Null or empty input returns just the new element, untrimmed. Otherwise the element is trimmed
   * and looked up in a sorted copy. If it is already present, the original array is returned
   * unchanged; if not, a new sorted array is returned, so ["b","a"] plus " c " gives
   * ["a","b","c"].
   */
  public static String[] appendToList(String[] list, String newElement)
  {
    if ((list == null) || (list.length == 0)) {
      return new String[] { newElement };
    }

    String[] temp = new String[list.length];
    System.arraycopy(list, 0, temp, 0, temp.length);
    Arrays.sort(temp);
    newElement = newElement.trim();

    if (Arrays.binarySearch(temp, newElement) >= 0) {
      return list;
    }

    temp = new String[temp.length + 1];
    System.arraycopy(list, 0, temp, 0, list.length);
    temp[list.length] = newElement;
    Arrays.sort(temp);

    return temp;
  }

  /**
   * Joins with bare commas and no spaces. Null or empty input gives an empty string.
   */
  public static String listToString(String[] list)
  {
    if ((list == null) || (list.length == 0)) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    String separator = "";
    for (String s : list) {
      sb.append(separator).append(s);
      separator = ",";
    }
    return sb.toString();
  }
}
