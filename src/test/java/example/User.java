/*
 * Sample entity mapped to table t_user; Hibernate generates its id on save, and the tests read
 * that id back through the public field.
 */
package example;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "t_user")
public class User {
    @Id
    @GeneratedValue
    public Long id;
    public String name;
    public int age;

    /**
     * No-argument constructor that Hibernate uses to build instances from rows.
     */
    public User() {
    }

    public User(String name, int age) {
        this.name = name;
        this.age = age;
    }

    @Override
    public String toString() {
        return "User{id=" + id + ", name=" + name + ", age=" + age + "}";
    }
}
