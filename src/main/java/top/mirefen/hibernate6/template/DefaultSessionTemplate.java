/*
 * Collects SQL template text keyed by id, either added directly or read from the sql children of a
 * templates XML root, into one map. build() copies every entry into the map template loader and
 * sets a flag, and renderSql loads a template by id from that loader and renders it with the given
 * context. Calls must run in the order add, build, render: renderSql throws before build has run,
 * and entries added after build reach the loader only when build is called again.
 */
package top.mirefen.hibernate6.template;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.mirefen.hibernate6.util.CheckUtils;
import top.mirefen.hibernate6.util.StringUtils;
import top.mirefen.ste.template.Template;
import top.mirefen.ste.template.TemplateContext;
import top.mirefen.ste.template.TemplateLoader;

/**
 * 默认的会话模版
 */
public class DefaultSessionTemplate implements SessionTemplate {
    private static final Logger log = LoggerFactory.getLogger(DefaultSessionTemplate.class);
    /**
     * Holds the templates that renderSql reads; build() fills it here from the sql map.
     */
    private TemplateLoader.MapTemplateLoader templateLoader = new TemplateLoader.MapTemplateLoader();

    /**
     * Maps each id to its SQL text; before each put, the id is checked for being already present,
     * whether it came from addSql or from any XML file.
     */
    private Map<String, String> sql = new HashMap<>();
    private SAXReader reader = new SAXReader();

    /**
     * Set by build() and never reset afterwards.
     */
    private boolean isBuild;


    public DefaultSessionTemplate addSql(String id, String sql) {
        CheckUtils.isFalseAssert(this.sql.containsKey(id), "模版id已经存在：" + id);
        this.sql.put(id, sql);
        return this;
    }

    public DefaultSessionTemplate addXmlClassPath(String... xmlPath) {
        // A path the class loader cannot find yields null, which readXml sends to its
        // unsupported-type branch and rethrows as a RuntimeException.
        ClassLoader classLoader = getClass().getClassLoader();
        for (String url : xmlPath)
            readXml(classLoader.getResource(url));
        return this;
    }

    public DefaultSessionTemplate addXmlFile(File... files) {
        for (File file : files)
            readXml(file);
        return this;
    }


    /**
     * Accepts only a URL or a File; anything else, including null, reaches the error branch. Every
     * failure, whether parsing or validation, is logged and rethrown as a RuntimeException
     * carrying only the message, so the original stack trace is only in the log.
     */
    private void readXml(Object obj) {
        try {
            Document document = null;
            String path = null;
            if (obj instanceof URL) {
                document = reader.read((URL) obj);
                // Drops the first character of the URL path, used only in messages; for example,
                // /conf/sql.xml gives conf/sql.xml.
                path = ((URL) obj).getPath().substring(1);
            } else if (obj instanceof File) {
                document = reader.read((File) obj);
                path = ((File) obj).getPath();
            } else {
                throw new RuntimeException("无法加载的xml类型：" + (obj == null ? null : obj.getClass().getName()) + " " + obj);
            }

            Element root = document.getRootElement();
            CheckUtils.isTrueAssert("templates".equals(root.getName()), "加载的xml根节点必须是<templates></templates>，当前：" + root.getName() + ", xml文件：" + path);

            // Only direct sql children of the root are read, and an empty list only logs a
            // warning.
            List<Element> list = root.elements("sql");
            if (list.isEmpty())
                log.warn("加载的xml没有sql标签：templates/sql。xml文件：" + path);

            // 获取sql标签
            for (Element e : list) {
                String id = e.attributeValue("id");
                CheckUtils.checkNotNull(id, "sql标签没有id属性：" + path + " \n" + e.asXML());
                // Keeps the inner content of the tag: text and CDATA as plain text, so &lt; gives
                // "<", and nested markup as XML text; for example, <sql id="a">select 1</sql>
                // gives "select 1".
                StringBuilder inner = new StringBuilder();
                for (Node node : e.content())
                    inner.append(node instanceof Text || node instanceof CDATA ? node.getText() : node.asXML());
                String content = inner.toString();

                // 验证
                CheckUtils.checkNotEmpty(content, "sql标签内容不能为空，sql的id：" + id + ", xml文件：" + path);
                // Entries put earlier from the same file stay in the map when a later tag fails
                // one of these checks.
                CheckUtils.isFalseAssert(sql.containsKey(id), "sql标签存在重复的唯一id：" + id + ", xml文件：" + path);
                sql.put(id, StringUtils.removeSpecial(content));
            }

        } catch (Exception e) {
            log.error("addXmlClassPath添加xml失败", e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made through it also change what build
     * copies.
     */
    public Map<String, String> getSql() {
        return sql;
    }

    public TemplateLoader.MapTemplateLoader getTemplateLoader() {
        return templateLoader;
    }

    /**
     * Can be called again; each call sets every current entry on the loader. With an empty map it
     * only warns and still marks the instance as built.
     */
    public SessionTemplate build() {
        if (sql.isEmpty())
            log.warn("没有添加sql模版");
        for (Map.Entry<String, String> entry : sql.entrySet()) {
            templateLoader.set(entry.getKey(), entry.getValue());
        }
        isBuild = true;
        return this;
    }

    protected void checkBuild() {
        if (!isBuild) {
            throw new RuntimeException("SessionTemplate还未构建初始化，请调用 build.");
        }
    }

    @Override
    public String renderSql(String id, TemplateContext context) {
        // Throws before the loader is used if build() has not run.
        checkBuild();
        Template template = templateLoader.load(id);
        return template.renderTrim(context);
    }
}
