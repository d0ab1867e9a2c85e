/*
 * Declares the generic repository operations for entity type E that a @Dao interface extends;
 * DaoBeanBuilder expects it as the first interface and reads E from its type argument.
 */
package top.mirefen.hibernate5.dao;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Session;

public interface HibernateDao<E> {
    List<E> findAll();

    E findById(Serializable id);

    E saveOrUpdate(E entity);

    List<E> saveAll(List<E> entities);

    List<E> saveAllAndFlush(List<E> entities);

    void delete(E entity);

    int deleteById(Serializable id);

    void deleteAll(List<E> entities);

    boolean isExistsById(Serializable id);

    long countAll();

    void flush();

    Session getSession();
}
