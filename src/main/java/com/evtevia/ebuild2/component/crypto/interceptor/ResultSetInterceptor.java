/*
 * Runs after MyBatis maps query rows to objects. It decrypts, in place, every FieldCrypto field of
 * each mapped object using the shared CryptoUtil's SM4 decryption, then returns the same list.
 */
package com.evtevia.ebuild2.component.crypto.interceptor;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReflectUtil;

import com.evtevia.ebuild2.component.crypto.annotation.FieldCrypto;
import com.evtevia.ebuild2.component.crypto.util.CryptoUtil;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.List;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> mybatis 查询结果集拦截器
 *
 */
@Intercepts(@Signature(type = ResultSetHandler.class, method = "handleResultSets", args = Statement.class))
public class ResultSetInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(ResultSetInterceptor.class);

    private final CryptoUtil cryptoUtil;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The query must run first, since decryption works on the objects it produced; a null
        // result is handed back unchanged.
        Object proceed = invocation.proceed();
        if (ObjectUtil.isNull(proceed)) {
            return proceed;
        }
        // handleResultSets returns a List of mapped objects, so the cast holds for the intercepted
        // method.
        List<?> list = (List<?>) proceed;
        for (Object obj : list) {
            Field[] fields = ReflectUtil.getFields(obj.getClass());
            for (Field field : fields) {
                FieldCrypto annotation = field.getAnnotation(FieldCrypto.class);
                if (annotation != null) {
                    // The annotated field's value is cast to String, so the annotation only works
                    // here on String fields; every annotated field is passed to decryption,
                    // including null ones.
                    String plainText = cryptoUtil.sm4().decryptSensitiveData((String) ReflectUtil.getFieldValue(obj, field));
                    ReflectUtil.setFieldValue(obj, field, plainText);
                }
            }
        }
        return list;
    }

    @Override
    public Object plugin(Object target) {
        // 当目标类是ResultSetHandler类型时，才包装目标类，否则直接返回目标本身，减少JDK动态代理的使用
        return (target instanceof ResultSetHandler) ? Plugin.wrap(target, this) : target;
    }

    public ResultSetInterceptor(CryptoUtil cryptoUtil) {
        this.cryptoUtil = cryptoUtil;
    }
}
