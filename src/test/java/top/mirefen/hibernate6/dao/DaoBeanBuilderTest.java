/*
 * Checks the three cases DaoBeanBuilder.doBuild refuses: @Dao on a class rather than an interface,
 * a HibernateDao whose type argument lacks @Entity/@Table, and a raw HibernateDao with no type
 * argument.
 */
package top.mirefen.hibernate6.dao;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DaoBeanBuilderTest {
    @Dao
    public static class ClassDao {
    }

    public static class NotEntity {
    }

    public interface NotEntityDao extends HibernateDao<NotEntity> {
    }

    @SuppressWarnings("rawtypes")
    public interface RawDao extends HibernateDao {
    }

    @Test
    public void refusals() {
        DaoBeanBuilder builder = new DaoBeanBuilder();
        // A non-interface gives IllegalArgumentException, while the entity-type problems below
        // give IllegalStateException; the null arguments do not prevent either refusal.
        Throwable e = assertThrows(IllegalArgumentException.class, () -> builder.doBuild(ClassDao.class, null, null));
        assertTrue(e.getMessage().contains("只能作用在接口上"));
        e = assertThrows(IllegalStateException.class, () -> builder.doBuild(NotEntityDao.class, null, null));
        assertTrue(e.getMessage().contains("缺少@Table/@Entity注解"));
        e = assertThrows(IllegalStateException.class, () -> builder.doBuild(RawDao.class, null, null));
        assertTrue(e.getMessage().contains("必须设置好映射泛型实体类"));
    }
}
