/*
 * Sample DAO: inherited methods run through the built-in handlers, while findByName and updateAge
 * run SQL templates with ids UserDao.findByName and UserDao.updateAge.
 */
package example;

import java.util.List;

import top.mirefen.hibernate6.dao.Dao;
import top.mirefen.hibernate6.dao.HibernateDao;
import top.mirefen.hibernate6.dao.Modifying;

@Dao
public interface UserDao extends HibernateDao<User> {
    List<User> findByName(String name);

    @Modifying
    int updateAge(String name, int age);
}
