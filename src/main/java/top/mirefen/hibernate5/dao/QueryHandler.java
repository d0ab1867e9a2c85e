/*
 * Callback that runs a query for a reflected method and its arguments, returning the result.
 */
package top.mirefen.hibernate5.dao;

import java.lang.reflect.Method;

public interface QueryHandler {
    Object doQuery(Method method, Object[] args) throws Throwable;
}
