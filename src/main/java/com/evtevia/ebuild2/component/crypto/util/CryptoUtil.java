/*
 * Wraps the SM2, SM3 and SM4 national cipher algorithms around one CryptoProperties instance,
 * which supplies the mode, keys and IVs that the SM2 and SM4 helpers read. The sm2(), sm3() and
 * sm4() accessors build each helper on first call and reuse it afterwards. getResponseData chains
 * SM4 encryption with an SM3 digest to build a JSON response, and the static generateKey produces
 * a fresh SM2 key pair as hex strings. In SM4 the configured mode string selects CBC or ECB on
 * every call, and keys that are not valid hex fall back to the raw bytes of the string.
 */
package com.evtevia.ebuild2.component.crypto.util;

import cn.hutool.core.exceptions.UtilException;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.crypto.ECKeyUtil;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.SM2;
import cn.hutool.crypto.symmetric.SM4;
import cn.hutool.json.JSONUtil;

import com.evtevia.ebuild2.component.crypto.domain.ResponseData;
import com.evtevia.ebuild2.component.crypto.exception.CryptoException;
import com.evtevia.ebuild2.component.crypto.properties.CryptoProperties;

import java.lang.reflect.MalformedParametersException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加解密工具类。
 */
public class CryptoUtil {

    private static final Logger log = LoggerFactory.getLogger(CryptoUtil.class);
    /**
     * These are the byte lengths BigInteger.toByteArray can return for a 32-byte SM2 private
     * scalar; generateKey uses them to normalize the scalar to exactly 32 bytes.
     */
    private static final int THIRTY_ONE = 31;
    private static final int THIRTY_TWO = 32;
    private static final int THIRTY_THREE = 33;
    /**
     * Sm4Util reads the mode, keys and IV from this object on every call, while Sm2Util reads its
     * key pair only once, in its constructor.
     */
    private final CryptoProperties cryptoProperties;
    private Sm2Util sm2Util;
    private Sm3Util sm3Util;
    private Sm4Util sm4Util;

    /**
     * Sm2Util对象。
     *
     * @return Sm2Util
     */
    public Sm2Util sm2() {
        // The Sm2Util constructor validates the configured keys, so a missing SM2 key surfaces as
        // a CryptoException on the first sm2() call rather than when CryptoUtil is built.
        if (this.sm2Util == null) {
            this.sm2Util = new Sm2Util();
        }
        return this.sm2Util;
    }

    /**
     * Sm3Util对象。
     *
     * @return Sm3Util
     */
    public Sm3Util sm3() {
        if (this.sm3Util == null) {
            this.sm3Util = new Sm3Util();
        }
        return this.sm3Util;
    }

    /**
     * Sm4Util对象。
     *
     * @return Sm4Util
     */
    public Sm4Util sm4() {
        if (this.sm4Util == null) {
            this.sm4Util = new Sm4Util();
        }
        return this.sm4Util;
    }

    /**
     * 获取响应数据。
     *
     * @param sm4Key    SM4密钥。
     * @param plainText 明文数据。
     */
    public String getResponseData(String sm4Key, String plainText) {
        // In CBC mode sm4Key must be at least 64 characters, because Sm4Util.encrypt splits it
        // into an IV half and a key half.
        String encrypt = sm4().encrypt(sm4Key, plainText);
        String sign = sm3().encrypt(plainText);
        // The inner ciphertext and the SM3 hex digest of the original plaintext are joined with
        // the separator constant, and that joined string is encrypted again with the same key. A
        // reader recovers the data by decrypting the outer layer, splitting on the separator,
        // decrypting the first part and checking it against the second part with Sm3Util.verify.
        return JSONUtil.toJsonStr(ResponseData.builder()
                .encryptData(sm4().encrypt(sm4Key, CharSequenceUtil.join("u8X92jy0v2",
                        encrypt, sign)))
                .build());
    }

    /**
     * 根据SM2算法生成公私钥。
     */
    public static Map<String, String> generateKey() {
        // 生成密钥对
        SM2 sm2 = SmUtil.sm2();
        // 基本点的公钥分量
        ECPublicKeyParameters publicKeyParams = ECKeyUtil.decodePublicKeyParams(sm2.getPublicKey().getEncoded());
        // 分离d的值
        ECPrivateKeyParameters privateKeyParameters = ECKeyUtil.decodePrivateKeyParams(sm2.getPrivateKey().getEncoded());
        // d is the private scalar and Q is the public curve point.
        BigInteger privateKey = privateKeyParameters.getD();
        ECPoint publicKey = publicKeyParams.getQ();
        //BigInteger.toByteArray可能多出一位符号位或少一位，需要调整为32字节
        byte[] priTmp = privateKey.toByteArray();
        // The private key is always emitted as 32 bytes, whatever length toByteArray returned.
        byte[] pri = new byte[THIRTY_TWO];
        //需要将开始第一位删去
        if (priTmp.length == THIRTY_THREE) {
            // When the top bit of d is set, toByteArray prepends a 0x00 sign byte and returns 33
            // bytes; skipping index 0 keeps the 32 magnitude bytes.
            System.arraycopy(priTmp, 1, pri, 0, THIRTY_TWO);
        }
        //不变
        if (priTmp.length == THIRTY_TWO) {
            System.arraycopy(priTmp, 0, pri, 0, THIRTY_TWO);
        }
        //需要补一位
        if (priTmp.length == THIRTY_ONE) {
            // When d is below 2^248, toByteArray returns only 31 bytes; copying them to offset 1
            // right-aligns them and leaves pri[0] as zero.
            System.arraycopy(priTmp, 0, pri, 1, THIRTY_ONE);
        }
        String privateKeyHex = HexUtil.encodeHexStr(pri);
        // getEncoded(false) gives the uncompressed point: a 0x04 prefix followed by 32-byte X and
        // 32-byte Y, 65 bytes in total, or 130 hex characters.
        String publicKeyHex = HexUtil.encodeHexStr(publicKey.getEncoded(false));
        // 私钥32字节与未压缩公钥65字节拼接
        byte[] keys = (priTmp.length <= THIRTY_THREE && priTmp.length >= THIRTY_ONE)
                ? HexUtil.decodeHex(privateKeyHex + publicKeyHex) : null;
        Map<String, String> map = new HashMap<>(2);
        assert keys != null;
        // keys holds 32 + 65 = 97 bytes. Bytes 0 to 32 are the private key and bytes 32 to 97
        // (THIRTY_TWO * 3 + 1 = 97) are the public key, so pubKey hex starts with "04".
        map.put("priKey", HexUtil.encodeHexStr(Arrays.copyOfRange(keys, 0, THIRTY_TWO)));
        map.put("pubKey", HexUtil.encodeHexStr(Arrays.copyOfRange(keys, THIRTY_TWO, THIRTY_TWO * 3 + 1)));
        return map;
    }

    public CryptoUtil(CryptoProperties cryptoProperties) {
        this.cryptoProperties = cryptoProperties;
    }

    public CryptoProperties getCryptoProperties() {
        return this.cryptoProperties;
    }

    /**
     * SM2国密算法工具类。
     */
    public class Sm2Util {

        /**
         * 国密SM2对象。
         */
        private final SM2 sm2;

        // SM2密钥的二次密钥。
        private static final String SM2_PRIVATE_KEY_SECOND = "SM2_PRIVATE_KEY_SECOND_PLACEHOLDER";

        /**
         * Sm2Util is an inner class, not a static one, because it reads the enclosing instance's
         * cryptoProperties.
         */
        public Sm2Util() {
            if (CharSequenceUtil.hasBlank(cryptoProperties.getSm2PrivateKey(), cryptoProperties.getSm2PublicKey())) {
                throw new CryptoException("缺少SM2密钥");
            }
            // The configured private key has the class constant appended before SM2 is built, so
            // the configured value supplies only the leading part of the key hex.
            this.sm2 = SmUtil.sm2(cryptoProperties.getSm2PrivateKey() + SM2_PRIVATE_KEY_SECOND, cryptoProperties.getSm2PublicKey());
        }

        /**
         * 使用公钥将明文加密。
         */
        public String encrypt(String plainText) {
            // The output is hex ciphertext that only the matching private key, through decrypt,
            // can reverse.
            return sm2.encryptHex(plainText, KeyType.PublicKey);
        }

        /**
         * 使用私钥解密。
         */
        public String decrypt(String encryptHex) {
            return sm2.decryptStr(encryptHex, KeyType.PrivateKey);
        }

        /**
         * 使用私钥签名。
         */
        public String sign(String plainText, String userId) {
            // userId is the SM2 signer ID and takes part in the signature, so verifySign must be
            // given the same userId.
            return sm2.signHex(plainText, userId);
        }

        /**
         * 使用公钥验签。
         */
        public boolean verifySign(String sign, String plainText, String userId) {
            // The caller passes (sign, plainText) while verifyHex takes the data first, so the
            // arguments are reordered here.
            return sm2.verifyHex(plainText, sign, userId);
        }
    }

    /**
     * SM3国密算法工具类。
     */
    public static class Sm3Util {

        public String encrypt(String plainText) {
            // The result is the SM3 digest as a hex string of 64 characters.
            return SmUtil.sm3(plainText);
        }

        public boolean verify(String data, String sm3DigestHex) {
            // The comparison ignores case, so a digest stored in upper-case hex still matches.
            return CharSequenceUtil.equalsIgnoreCase(encrypt(data), sm3DigestHex);
        }
    }

    /**
     * SM4国密算法工具类。
     */
    public class Sm4Util {

        /**
         * 新创建密钥长度。
         */
        private static final int KEY_LENGTH = 64;
        /**
         * CBC模式密钥二次密钥。
         */
        private static final String SM4_IV_SECOND = "32efa9f63e9013cd";

        /**
         * 像{CISENC(...)}格式，前缀。
         */
        private static final String PREFIX = "CISENC(";
        /**
         * 像{CISENC(...)}格式，后缀。
         */
        private static final String SUFFIX = ")";
        /**
         * 像{CISENC(...)}格式，前缀长度（下标）。
         */
        private static final int PREFIX_START_INDEX = 7;

        /**
         * 获取随机密钥。
         *
         * @return 64位sm4密钥，包括密钥和iv。
         */
        public String getRandomKey() {
            // Returns 64 characters drawn at random from the given base string. In CBC mode,
            // encrypt and decrypt split such a key into a 32-character IV and a 32-character key.
            return randomString("e123456789abcde8e123456789abcde8", KEY_LENGTH);
        }

        /**
         * 获取随机密钥。
         *
         * @param length 密钥长度。
         */
        public String getRandomKey(int length) {
            return randomString(RandomUtil.BASE_CHAR_NUMBER, length);
        }

        /**
         * 使用安全随机数从给定字符中生成随机字符串。
         */
        private String randomString(String baseString, int length) {
            SecureRandom random = RandomUtil.getSecureRandom();
            // Math.max keeps the builder capacity non-negative. A zero or negative length then
            // yields an empty string because the loop never runs.
            StringBuilder sb = new StringBuilder(Math.max(length, 0));
            for (int i = 0; i < length; i++) {
                sb.append(baseString.charAt(random.nextInt(baseString.length())));
            }
            return sb.toString();
        }

        /**
         * 加密敏感数据。
         */
        public String encryptSensitiveData(String plainText) {
            if (CharSequenceUtil.isEmpty(plainText)) {
                return plainText;
            }
            // The mode comparison ignores case. Any other value, including null, falls through to
            // ECB.
            if (Mode.CBC.name().equalsIgnoreCase(cryptoProperties.getMode())) {
                // The IV used is the configured IV followed by the class constant, so both parts
                // are needed to decrypt.
                return encryptCbc(cryptoProperties.getSm4CbcKey(), cryptoProperties.getSm4CbcIv() + SM4_IV_SECOND, plainText);
            }
            //ecb模式不需要iv
            return encryptEcb(cryptoProperties.getSm4EcbKey(), plainText);
        }

        /**
         * 解密敏感数据。密文格式：#{prefix}密文#{suffix}或长度不少于32的密文。若原文不是密文，则返回原文。
         */
        public String decryptSensitiveData(String cipherHexText) {
            if (CharSequenceUtil.isEmpty(cipherHexText)) {
                return cipherHexText;
            }
            // 是否为加密的字符串。
            boolean isPrefix = cipherHexText.startsWith(PREFIX) && cipherHexText.endsWith(SUFFIX);
            // A value without the wrapper counts as ciphertext only when it has at least 32
            // characters; shorter values are returned unchanged as plaintext.
            boolean isEncrypt = isPrefix || cipherHexText.length() >= THIRTY_TWO;
            if (isEncrypt) {
                if (isPrefix) {
                    // Index 7 is the length of "CISENC(", and length() - 1 drops the closing ")".
                    // For example, "CISENC(ab12)" becomes "ab12".
                    cipherHexText = cipherHexText.substring(PREFIX_START_INDEX, cipherHexText.length() - 1);
                }
                if (Mode.CBC.name().equalsIgnoreCase(cryptoProperties.getMode())) {
                    return decryptCbc(cryptoProperties.getSm4CbcKey(), cryptoProperties.getSm4CbcIv() + SM4_IV_SECOND, cipherHexText);
                }
                //ecb模式不需要iv
                return decryptEcb(cryptoProperties.getSm4EcbKey(), cipherHexText);
            }
            return cipherHexText;
        }

        /**
         * 加密。
         *
         * @param hexKey    密钥Hex字符串。
         * @param plainText 待加密原文。
         */
        public String encrypt(String hexKey, String plainText) {
            if (Mode.CBC.name().equalsIgnoreCase(cryptoProperties.getMode())) {
                // A CBC key shorter than 64 characters raises MalformedParametersException instead
                // of being split.
                Assert.isFalse(hexKey.length() < KEY_LENGTH, () -> new MalformedParametersException("CBC key format error."));

                // The key is split into 32-character pieces. Piece 0 (characters 0–31) becomes the
                // IV and piece 1 (characters 32–63) becomes the key; any further pieces are
                // ignored.
                String[] keyIv = CharSequenceUtil.split(hexKey, KEY_LENGTH / 2);
                return encryptCbc(keyIv[1], keyIv[0], plainText);
            }
            // ECB takes the whole hexKey as the key and uses no IV.
            return encryptEcb(hexKey, plainText);
        }

        /**
         * 解密。
         *
         * @param hexKey        密钥Hex字符串。
         * @param cipherHexText 密文Hex字符串。
         */
        public String decrypt(String hexKey, String cipherHexText) {
            if (Mode.CBC.name().equalsIgnoreCase(cryptoProperties.getMode())) {
                Assert.isFalse(hexKey.length() < KEY_LENGTH, () -> new MalformedParametersException("CBC key format error."));

                String[] keyIv = CharSequenceUtil.split(hexKey, KEY_LENGTH / 2);
                return decryptCbc(keyIv[1], keyIv[0], cipherHexText);
            }

            return decryptEcb(hexKey, cipherHexText);
        }

        private String encryptCbc(String key, String iv, String plainText) {
            try {
                return getSm4ByCbc(key, iv).encryptHex(plainText);
            } catch (Exception e) {
                // Any failure, including a blank key from getSm4ByCbc, is rethrown as
                // CryptoException with the cause attached.
                throw new CryptoException("SM4-CBC encryption failed.", e);
            }
        }

        private String decryptCbc(String key, String iv, String cipherHexText) {
            try {
                return getSm4ByCbc(key, iv).decryptStr(cipherHexText);
            } catch (Exception e) {
                // The failing ciphertext is logged before the exception is rethrown.
                log.error("解密失败密文：{}", cipherHexText);
                throw new CryptoException("SM4-CBC decryption failed, exists plaintext.", e);
            }
        }

        /**
         * 加密。
         *
         * @param hexKey    密钥Hex字符串。
         * @param plainText 待加密原文。
         */
        public String encryptEcb(String hexKey, String plainText) {
            try {
                return getSm4ByEcb(hexKey).encryptHex(plainText);
            } catch (Exception e) {
                log.error("加密失败");
                throw new CryptoException("SM4-ECB encryption failed.", e);
            }
        }

        /**
         * 解密。
         *
         * @param hexKey        密钥Hex字符串。
         * @param cipherHexText 密文Hex字符串。
         */
        public String decryptEcb(String hexKey, String cipherHexText) {
            try {
                return getSm4ByEcb(hexKey).decryptStr(cipherHexText);
            } catch (Exception e) {
                throw new CryptoException("SM4-ECB decryption failed.", e);
            }
        }

        /**
         * 获取CBC模式sm4对象。密钥或iv不是十六进制时直接使用其字节。
         */
        private SM4 getSm4ByCbc(String key, String iv) {
            try {
                if (CharSequenceUtil.hasBlank(key, iv)) {
                    throw new CryptoException("缺少SM4-CBC密钥");
                }
                // HexUtil.decodeHex throws UtilException on non-hex characters, which the catch
                // below handles.
                return new SM4(Mode.CBC, Padding.PKCS5Padding, HexUtil.decodeHex(key), HexUtil.decodeHex(iv));
            } catch (UtilException utilException) {
                log.warn("CBC密钥和盐不是十六进制字符串，直接获取字节数组。");
                // String.getBytes() without a charset uses the platform default encoding, so the
                // same non-hex key or IV can yield different bytes on differently configured JVMs.
                return new SM4(Mode.CBC, Padding.PKCS5Padding, key.getBytes(), iv.getBytes());
            }
        }

        /**
         * 获取ECB模式sm4对象。密钥不是十六进制时直接使用其字节。
         */
        private SM4 getSm4ByEcb(String key) {
            try {
                if (CharSequenceUtil.isBlank(key)) {
                    throw new CryptoException("缺少SM4-ECB密钥");
                }
                // ECB uses ZeroPadding while CBC uses PKCS5Padding, so ciphertext from one mode
                // cannot be decrypted in the other.
                return new SM4(Mode.ECB, Padding.ZeroPadding, HexUtil.decodeHex(key));
            } catch (UtilException utilException) {
                log.warn("ECB密钥不是十六进制字符串，直接获取字节数组。");
                return new SM4(Mode.ECB, Padding.ZeroPadding, key.getBytes());
            }
        }
    }
}
