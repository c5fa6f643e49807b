/*
 * Wraps MyBatis executor updates so that, for INSERT and UPDATE statements, each non-blank field
 * marked with FieldCrypto on the parameter object is replaced with its SM4 ciphertext before the
 * SQL runs. Each replacement records an undo action. After the statement finishes, successfully or
 * not, those actions put the original values back, so the caller's objects hold plaintext again.
 */
package com.evtevia.ebuild2.component.crypto.interceptor;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReflectUtil;

import com.evtevia.ebuild2.component.crypto.annotation.FieldCrypto;
import com.evtevia.ebuild2.component.crypto.util.CryptoUtil;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> 数据加密拦截器
 *
 */
@Intercepts(@Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}))
public class EncryptInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(EncryptInterceptor.class);

    private final CryptoUtil cryptoUtil;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // 获取sql命令
        Object[] args = invocation.getArgs();
        MappedStatement mappedStatement = (MappedStatement) args[0];
        // Undo actions are pushed, so they run in reverse order of encryption; for other command
        // types it stays empty and the finally block does nothing.
        Deque<Runnable> restores = new ArrayDeque<>();
        if (checkSqlCommand(mappedStatement)) {
            Object param = args[1];
            // MyBatis puts multiple arguments in a map under both their names and generic paramN
            // keys; visiting only keys starting with param keeps the same object from being
            // encrypted twice.
            if (param instanceof Map) {
                ((Map<?, ?>) param).forEach((key, value) -> {
                    if (Convert.toStr(key).startsWith("param")) {
                        encrypt(value, restores);
                    }
                });
            } else {
                this.encrypt(param, restores);
            }
        }
        // 执行sql，之后把调用方对象上的字段还原为原文
        try {
            return invocation.proceed();
        } finally {
            restores.forEach(Runnable::run);
        }
    }

    /**
     * 1.判断sql命令是否是update命令
     * 2.判断sql命令是否是insert
     */
    private boolean checkSqlCommand(MappedStatement mappedStatement) {
        return SqlCommandType.UPDATE == mappedStatement.getSqlCommandType() || SqlCommandType.INSERT == mappedStatement.getSqlCommandType();
    }

    // Null parameters are ignored; fields are found by reflection, including inherited ones, and
    // blank or null values are left untouched with no undo recorded.
    private void encrypt(Object parameterObject, Deque<Runnable> restores) {
        if (parameterObject != null) {
            Field[] fields = ReflectUtil.getFields(parameterObject.getClass());
            for (Field field : fields) {
                FieldCrypto sensitiveField = field.getAnnotation(FieldCrypto.class);
                if (ObjectUtil.isNotNull(sensitiveField)) {
                    String value = Convert.toStr(ReflectUtil.getFieldValue(parameterObject, field));
                    if (CharSequenceUtil.isNotBlank(value)) {
                        ReflectUtil.setFieldValue(parameterObject, field, cryptoUtil.sm4().encryptSensitiveData(value));
                        // Captures the original text so it can be written back after the
                        // statement.
                        restores.push(() -> ReflectUtil.setFieldValue(parameterObject, field, value));
                    }
                }
            }
        }
    }

    public EncryptInterceptor(CryptoUtil cryptoUtil) {
        this.cryptoUtil = cryptoUtil;
    }
}
