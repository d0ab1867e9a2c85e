/*
 * Answers one reflected method call using the given arguments.
 */
package top.mirefen.hibernate6.dao;

import java.lang.reflect.Method;

public interface QueryHandler {
    Object doQuery(Method method, Object[] args) throws Throwable;
}
