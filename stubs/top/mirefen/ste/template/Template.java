// 模版库的替代品（stub）：把 ${name} 替换为上下文中的值
package top.mirefen.ste.template;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{\\s*([^}\\s]+)\\s*}");
    private final String source;

    public Template(String source) {
        this.source = source;
    }

    public String renderTrim(TemplateContext context) {
        Matcher matcher = VARIABLE.matcher(source);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            if (!context.containsKey(name))
                throw new IllegalArgumentException("模版变量不存在：" + name);
            matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(context.get(name))));
        }
        matcher.appendTail(result);
        return result.toString().trim();
    }
}
