/*
 * Each carriage return, newline or tab becomes its own space, so "\r\n" yields two spaces.
 */
package top.mirefen.hibernate6.util;

public class StringUtils {
    /**
     * 换行符、制表符替换为空格，使sql成为一行
     */
    public static String removeSpecial(String str) {
        return str.replaceAll("[\r\n\t]", " ");
    }
}
