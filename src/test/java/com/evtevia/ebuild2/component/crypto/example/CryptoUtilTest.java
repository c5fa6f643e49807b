/*
 * Tests CryptoUtil inside a Spring Boot context: SM4 sensitive-data round trips in the default and
 * ECB modes, SM4 with a key the caller supplies, SM3 digests, SM2 with configured and generated
 * keys, and the response payload. Where a case needs other settings, the test starts a second
 * context with SpringApplication.run and a property override. Try-with-resources closes that
 * context so it does not outlive the test.
 */
package com.evtevia.ebuild2.component.crypto.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.SM2;
import cn.hutool.json.JSONUtil;

import com.evtevia.ebuild2.component.crypto.exception.CryptoException;
import com.evtevia.ebuild2.component.crypto.util.CryptoUtil;

import java.lang.reflect.MalformedParametersException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootTest
class CryptoUtilTest {

    /**
     * Plaintext shared by every test here.
     */
    private static final String TEXT = "13800000000";

    @Autowired
    private CryptoUtil cryptoUtil;

    @Test
    void sensitiveDataRoundTripsInCbcAndEcb() {
        CryptoUtil.Sm4Util sm4 = cryptoUtil.sm4();
        String cipher = sm4.encryptSensitiveData(TEXT);
        assertThat(cipher).isNotEqualTo(TEXT);
        assertThat(sm4.decryptSensitiveData(cipher)).isEqualTo(TEXT);
        // The CISENC( ) wrapper around a cipher must be stripped, giving the same plaintext as the
        // bare cipher.
        assertThat(sm4.decryptSensitiveData("CISENC(" + cipher + ")")).isEqualTo(TEXT);
        // Empty input maps to empty output in both directions, with no exception.
        assertThat(sm4.encryptSensitiveData("")).isEmpty();
        assertThat(sm4.decryptSensitiveData("")).isEmpty();
        // Long text that is not cipher is rejected with CryptoException rather than returned as
        // is.
        assertThatThrownBy(() -> sm4.decryptSensitiveData("this text is plain and longer than 32 characters"))
                .isInstanceOf(CryptoException.class);

        // The mode=ECB override changes which SM4 mode the sensitive-data calls use in this second
        // context only.
        try (ConfigurableApplicationContext ecb = SpringApplication.run(ExampleApplication.class, "--component.crypto.mode=ECB")) {
            CryptoUtil.Sm4Util ecbSm4 = ecb.getBean(CryptoUtil.class).sm4();
            String ecbCipher = ecbSm4.encryptSensitiveData(TEXT);
            // The same plaintext gives a different cipher under ECB than under the default mode.
            assertThat(ecbCipher).isNotEqualTo(cipher);
            assertThat(ecbSm4.decryptSensitiveData(ecbCipher)).isEqualTo(TEXT);
        }
    }

    @Test
    void sm4WithCallersKey() {
        CryptoUtil.Sm4Util sm4 = cryptoUtil.sm4();
        String key = sm4.getRandomKey();
        // The default random key is 64 characters long, twice the 32-character key the ECB calls
        // take below.
        assertThat(key).matches("[0-9a-e]{64}");
        assertThat(sm4.getRandomKey(10)).hasSize(10);
        assertThat(sm4.decrypt(key, sm4.encrypt(key, TEXT))).isEqualTo(TEXT);
        // The non-ECB calls need the full-length key, so a 32-character key fails here with
        // MalformedParametersException.
        assertThatThrownBy(() -> sm4.encrypt(key.substring(0, 32), TEXT)).isInstanceOf(MalformedParametersException.class);

        // The ECB calls take a 32-character key, so the first half of the random key serves.
        String ecbKey = key.substring(0, 32);
        assertThat(sm4.decryptEcb(ecbKey, sm4.encryptEcb(ecbKey, TEXT))).isEqualTo(TEXT);
    }

    @Test
    void sm3DigestVerifies() {
        String digest = cryptoUtil.sm3().encrypt(TEXT);
        // The digest is 64 lowercase hex characters.
        assertThat(digest).matches("[0-9a-f]{64}");
        // verify accepts the digest in upper case, so the comparison ignores case.
        assertThat(cryptoUtil.sm3().verify(TEXT, digest.toUpperCase())).isTrue();
        assertThat(cryptoUtil.sm3().verify("13900000000", digest)).isFalse();
    }

    @Test
    void sm2WithConfiguredKeys() {
        CryptoUtil.Sm2Util sm2 = cryptoUtil.sm2();
        // Encrypts and decrypts with the key pair taken from the component.crypto settings.
        assertThat(sm2.decrypt(sm2.encrypt(TEXT))).isEqualTo(TEXT);

        // sign and verifySign take the data and the user id as hex strings, so both are
        // hex-encoded first.
        String data = HexUtil.encodeHexStr(TEXT);
        String userId = HexUtil.encodeHexStr("user-1");
        String sign = sm2.sign(data, userId);
        assertThat(sm2.verifySign(sign, data, userId)).isTrue();
        assertThat(sm2.verifySign(sign, HexUtil.encodeHexStr("13900000000"), userId)).isFalse();

        // The context still starts with a blank private key; the failure shows only when sm2() is
        // called.
        try (ConfigurableApplicationContext blank = SpringApplication.run(ExampleApplication.class, "--component.crypto.sm2-private-key=")) {
            assertThatThrownBy(() -> blank.getBean(CryptoUtil.class).sm2()).isInstanceOf(CryptoException.class);
        }
    }

    @Test
    void sm2KeyPairWorksTogether() {
        // generateKey is static and needs no context; priKey is 64 hex characters, and pubKey is
        // 04 followed by 128 hex characters, the uncompressed point form.
        Map<String, String> keys = CryptoUtil.generateKey();
        assertThat(keys.get("priKey")).matches("[0-9a-f]{64}");
        assertThat(keys.get("pubKey")).matches("04[0-9a-f]{128}");
        // Building a Hutool SM2 from the pair and round-tripping text shows that the two keys
        // match.
        SM2 sm2 = SmUtil.sm2(keys.get("priKey"), keys.get("pubKey"));
        assertThat(sm2.decryptStr(sm2.encryptHex(TEXT, KeyType.PublicKey), KeyType.PrivateKey)).isEqualTo(TEXT);
    }

    @Test
    void responseDataCarriesCipherAndDigest() {
        String key = cryptoUtil.sm4().getRandomKey();
        // getResponseData returns JSON whose encryptData field holds data encrypted with the given
        // SM4 key.
        String encryptData = JSONUtil.parseObj(cryptoUtil.getResponseData(key, TEXT)).getStr("encryptData");
        // Decrypted, that field equals the SM4 cipher of the text, then a fixed separator literal,
        // then the SM3 digest of the text.
        assertThat(cryptoUtil.sm4().decrypt(key, encryptData))
                .isEqualTo(cryptoUtil.sm4().encrypt(key, TEXT) + "u8X92jy0v2" + cryptoUtil.sm3().encrypt(TEXT));
    }
}
