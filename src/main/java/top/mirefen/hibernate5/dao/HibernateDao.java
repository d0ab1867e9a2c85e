package top.mirefen.hibernate5.dao;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Session;

public interface HibernateDao<E> {
    List<E> findAll();

    E findById(Serializable id);

    E saveOrUpdate(E entity);

    List<E> saveAll(List<E> entity);

    List<E> saveAllAndFlush(List<E> entity);

    void delete(E entity);

    int deleteById(Serializable id);

    void deleteAll(List<E> entity);

    boolean isExistsById(Serializable id);

    long countAll();

    void flush();

    Session getSession();
}
