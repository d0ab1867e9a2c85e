/*
 * Tests DefaultSessionTemplate. SQL added directly, from the classpath, or from XML files in a
 * temporary folder is rendered after build, with ${...} variables filled from a TemplateContext.
 * Malformed or duplicate input is refused with a message naming the problem. The last test checks
 * that BeanUtils.copy fills a context from an object's fields.
 */
package top.mirefen.hibernate6.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.User;
import top.mirefen.hibernate6.util.BeanUtils;
import top.mirefen.ste.template.TemplateContext;

public class DefaultSessionTemplateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the content to a fresh file in the temporary folder, which the rule removes after
     * each test.
     */
    private File xml(String content) throws IOException {
        File file = folder.newFile();
        Files.writeString(file.toPath(), content);
        return file;
    }

    @Test
    public void renderSql() throws IOException {
        DefaultSessionTemplate template = new DefaultSessionTemplate()
                .addSql("byAge", "select * from ${table} where age = :age")
                .addXmlClassPath("example/sql.xml")
                .addXmlFile(xml("<templates><sql id=\"byId\">\n\tselect * from ${table}\nwhere id = :id </sql>"
                        + "<sql id=\"lt\">select 1 where 1 &lt; 2 &amp;&amp; 3 &gt; 2</sql>"
                        + "<sql id=\"cdata\"><![CDATA[select 1 where 1 < 2]]></sql></templates>"));
        // build has to come before renderSql; the refusals test shows that rendering from an
        // unbuilt template throws.
        template.build();
        TemplateContext context = new TemplateContext();
        context.put("table", "t_user");
        // Only ${...} is substituted; :age stays for the query to bind.
        assertEquals("select * from t_user where age = :age", template.renderSql("byAge", context));
        assertEquals("select * from t_user where id = :id", template.renderSql("byId", context));
        assertEquals("select 1 where 1 < 2 && 3 > 2", template.renderSql("lt", context));
        assertEquals("select 1 where 1 < 2", template.renderSql("cdata", context));
        // Loaded from example/sql.xml under the id that DaoInvocationHandler derives for
        // UserDao.updateAge.
        assertEquals("update t_user set age = :age where name = :name", template.renderSql("UserDao.updateAge", context));
    }

    @Test
    public void refusals() throws IOException {
        DefaultSessionTemplate template = new DefaultSessionTemplate().addSql("a", "select 1");
        assertThrows(RuntimeException.class, () -> template.renderSql("a", new TemplateContext()));
        // Adding an id that already exists is refused directly as well.
        assertThrows(IllegalArgumentException.class, () -> template.addSql("a", "select 2"));
        // Each case pairs the XML content with a fragment of the expected message: duplicate id,
        // wrong root element, sql without id, and blank body.
        String[][] cases = {
                {"<templates><sql id=\"a\">select 2</sql></templates>", "重复"},
                {"<sqls><sql id=\"b\">select 1</sql></sqls>", "根节点"},
                {"<templates><sql>select 1</sql></templates>", "没有id"},
                {"<templates><sql id=\"c\"> </sql></templates>", "不能为空"},
        };
        // The same template is reused, so the duplicate case relies on "a" having been added
        // above.
        for (String[] c : cases) {
            File file = xml(c[0]);
            Exception e = assertThrows(RuntimeException.class, () -> template.addXmlFile(file));
            // The actual message is given as the assertion text, so a failure shows what was
            // thrown.
            assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
        }
    }

    @Test
    public void copyBeanIntoContext() {
        TemplateContext context = new TemplateContext();
        // Every field is copied, including the unsaved null id, so the key id is present even
        // though its value is null.
        BeanUtils.copy(new User("张三", 20), context);
        assertEquals("张三", context.get("name"));
        assertEquals(20, context.get("age"));
        assertTrue(context.containsKey("id"));
    }
}
