/*
 * Runs the sample application. It starts Solon with this package's beans, saves two users in one
 * @Tran call, and shows that a failing @Tran call is rolled back. It then lists all users and runs
 * the template query findByName before stopping.
 */
package example;

import org.noear.solon.Solon;

public class ExampleApp {
    public static void main(String[] args) {
        Solon.start(ExampleApp.class, args);
        UserService userService = Solon.context().getBean(UserService.class);
        UserDao userDao = Solon.context().getBean(UserDao.class);

        userService.saveAll("张三", "李四");
        try {
            // saveThenFail throws after saving, so its user is rolled back and is missing from the
            // findAll output.
            userService.saveThenFail("王五");
        } catch (IllegalStateException e) {
            System.out.println("已回滚：" + e.getMessage());
        }
        for (User user : userDao.findAll())
            System.out.println("findAll: " + user);
        System.out.println("findByName(张三): " + userDao.findByName("张三"));
        Solon.stopBlock(false, 0);
    }
}
