/*
 * Sample service whose @Tran methods each run all their saves in one transaction; saveThenFail
 * saves and then throws, so that save is rolled back.
 */
package example;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.data.annotation.Tran;

@Component
public class UserService {
    @Inject
    UserDao userDao;

    @Tran
    public void saveAll(String... names) {
        for (String name : names)
            userDao.saveOrUpdate(new User(name, 20));
    }

    @Tran
    public void saveThenFail(String name) {
        userDao.saveOrUpdate(new User(name, 30));
        throw new IllegalStateException("保存后失败：" + name);
    }
}
