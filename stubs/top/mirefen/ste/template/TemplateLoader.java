// 模版库的替代品（stub）：按id加载模版
package top.mirefen.ste.template;

import java.util.HashMap;
import java.util.Map;

public interface TemplateLoader {
    Template load(String id);

    class MapTemplateLoader implements TemplateLoader {
        private final Map<String, String> sources = new HashMap<>();

        public void set(String id, String source) {
            sources.put(id, source);
        }

        @Override
        public Template load(String id) {
            String source = sources.get(id);
            if (source == null)
                throw new IllegalArgumentException("模版不存在：" + id);
            return new Template(source);
        }
    }
}
