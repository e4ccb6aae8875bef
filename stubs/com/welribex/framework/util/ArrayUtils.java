// Stand-in for the framework's ArrayUtils (the maker's framework can't be had): sorts a list of beans by a property.
package com.welribex.framework.util;

import java.util.List;

import org.springframework.beans.support.MutableSortDefinition;
import org.springframework.beans.support.PropertyComparator;

public class ArrayUtils {

  public static void sort(List<?> list, String property, boolean ascending) {
    PropertyComparator.sort(list, new MutableSortDefinition(property, false, ascending));
  }
}
