/*
 * Holds the crypto component's settings bound under component.crypto, with defaults read from
 * crypto.properties on the classpath.
 */
package com.evtevia.ebuild2.component.crypto.properties;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Data
@Component
@PropertySource("classpath:crypto.properties")
@ConfigurationProperties(prefix = CryptoProperties.PREFIX)
public class CryptoProperties {

    public static final String PREFIX = "component.crypto";

    /**
     * 默认启用加密组件
     */
    private boolean enable = true;

    /**
     * SM4对称加密模式
     */
    private String mode = "CBC";

    @Value("${component.crypto.sm2-request-public-key}")
    private String sm2PublicKey;

    /**
     * SM2私钥
     */
    private String sm2PrivateKey = "YOUR_SM2_PRIVATE_KEY";

    @Value("${component.crypto.sm4-ecb-key}")
    private String sm4EcbKey;

    @Value("${component.crypto.sm4-cbc-key}")
    private String sm4CbcKey;

    /**
     * SM4-CBC模式底层数据加密向量
     */
    private String sm4CbcIv = "2cc0c5f9f1749f16";

}
