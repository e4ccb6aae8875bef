// Stand-in for the framework's PinyinUtils (the maker's framework can't be had): Hanyu Pinyin of Chinese text through pinyin4j; other characters are kept as they are.
package com.welribex.framework.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {

  /** Each character's syllable capitalized: "张三" gives "ZhangSan". */
  public static String toHanyuPinyinCapitalString(String text) {
    return pinyin(text, false);
  }

  /** Each character's first letter: "张三" gives "zs". */
  public static String getHanyuPinyinAcronym(String text) {
    return pinyin(text, true);
  }

  private static String pinyin(String text, boolean acronym) {
    HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
    format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
    format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    format.setVCharType(HanyuPinyinVCharType.WITH_V);
    StringBuilder out = new StringBuilder();
    for (char c : text.toCharArray()) {
      String[] syllables;
      try {
        syllables = PinyinHelper.toHanyuPinyinStringArray(c, format);
      } catch (BadHanyuPinyinOutputFormatCombination e) {
        throw new IllegalStateException(e);
      }
      if (syllables == null || syllables.length == 0) {
        out.append(c);
      } else {
        out.append(acronym ? syllables[0].substring(0, 1) : Character.toUpperCase(syllables[0].charAt(0)) + syllables[0].substring(1));
      }
    }
    return out.toString();
  }
}
