/*
 * Registers the plugin's two hooks when Solon starts: DaoBeanBuilder builds beans for @Dao types,
 * and HibernateTranInterceptor intercepts @Tran methods.
 */
package top.mirefen.hibernate6.integration;

import org.noear.solon.core.AppContext;
import org.noear.solon.core.Plugin;
import org.noear.solon.data.annotation.Tran;

import top.mirefen.hibernate6.dao.Dao;
import top.mirefen.hibernate6.dao.DaoBeanBuilder;
import top.mirefen.hibernate6.transaction.HibernateTranInterceptor;

public class XPluginImpl implements Plugin {
    @Override
    public void start(AppContext context) {
        context.beanBuilderAdd(Dao.class, new DaoBeanBuilder());
        // 在 solon.data 之后注册，替换它的 @Tran 拦截器
        context.beanInterceptorAdd(Tran.class, new HibernateTranInterceptor());
    }
}
