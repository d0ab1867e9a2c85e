package top.mirefen.hibernate6.template;

import top.mirefen.ste.template.TemplateContext;

/**
 * 会话模版，原生sql支持模版引擎
 */
public interface SessionTemplate {
    /**
     * @param id          sql模版的id
     * @param context     模版要用到的参数
     * @return 返回可执行的sql
     */
    String renderSql(String id, TemplateContext context);
}
