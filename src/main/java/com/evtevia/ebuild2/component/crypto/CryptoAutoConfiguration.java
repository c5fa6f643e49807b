/*
 * Registers the encryption beans when component.crypto.enable is true or unset. It builds one
 * CryptoUtil from the bound CryptoProperties and two MyBatis interceptors that share that
 * CryptoUtil: one encrypts annotated fields before writes and the other decrypts them after
 * queries.
 */
package com.evtevia.ebuild2.component.crypto;

import com.evtevia.ebuild2.component.crypto.interceptor.EncryptInterceptor;
import com.evtevia.ebuild2.component.crypto.interceptor.ResultSetInterceptor;
import com.evtevia.ebuild2.component.crypto.properties.CryptoProperties;
import com.evtevia.ebuild2.component.crypto.util.CryptoUtil;

import org.apache.ibatis.plugin.Interceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = CryptoProperties.PREFIX, name = "enable", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(CryptoProperties.class)
public class CryptoAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(CryptoAutoConfiguration.class);

    /**
     * An application-defined CryptoUtil bean takes precedence over this one; whichever exists is
     * the instance injected into both interceptors below.
     */
    @Bean
    @ConditionalOnMissingBean
    public CryptoUtil getCryptoUtil(CryptoProperties cryptoProperties) {
        return new CryptoUtil(cryptoProperties);
    }

    /**
     * Only created when MyBatis is on the classpath and no bean of this type already exists.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(Interceptor.class)
    public EncryptInterceptor getEncryptInterceptor(CryptoUtil cryptoUtil) {
        return new EncryptInterceptor(cryptoUtil);
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(Interceptor.class)
    public ResultSetInterceptor getResultSetInterceptor(CryptoUtil cryptoUtil) {
        return new ResultSetInterceptor(cryptoUtil);
    }

}
