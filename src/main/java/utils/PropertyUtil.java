/*
 * Joins and splits the two kinds of composite keys: model ids joined by :: and property keys
 * joined by dots.
 */
package utils;

import com.google.common.collect.Lists;

import java.util.List;

public class PropertyUtil {

    public static final String ID_SEPARATOR = "::";

    public static final String PROP_KEY_SEPARATOR = ".";

    /**
     * 用分隔符连接多个字符串
     *
     * @param separator 分隔符
     * @param strs      待连接的字符串
     * @return 用分隔符连接好的字符串
     */
    public static String build(String separator, String... strs) {
        // strs must hold at least one element, since the first is read unconditionally;
        // build("::", "a", "b", "c") gives a::b::c.
        StringBuilder id = new StringBuilder(strs[0]);
        for (int i = 1; i < strs.length; i++) {
            id.append(separator);
            id.append(strs[i]);
        }
        return id.toString();
    }

    /**
     * 根据模型ID的分隔符构建一个id
     */
    public static String buildId(String... strs) {
        return PropertyUtil.build(ID_SEPARATOR, strs);
    }

    /**
     * 根据属性的分隔符构建一个属性key：由老属性key和新属性key构建
     *
     * @param raw    老属性key
     * @param append 新属性key
     * @return 构建好的属性key，老属性key为空时直接返回新属性key
     */
    public static String buildPropId(String raw, String append) {
        // Example: ("", "name") gives name, while ("attr", "name") gives attr.name.
        if ("".equals(raw)) {
            return append;
        }
        return PropertyUtil.build(PROP_KEY_SEPARATOR, raw, append);
    }

    public static List<String> splitId(String id) {
        // split treats :: as a regex with no special characters and drops trailing empty parts, so
        // a::b:: splits into [a, b].
        return Lists.newArrayList(id.split(ID_SEPARATOR));
    }
}
