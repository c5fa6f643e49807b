/*
 * Integration tests for the component in its host. They check that the settings bind and both
 * MyBatis interceptors are registered, and that enable=false removes the beans. They also check
 * that mapper writes store SM4 cipher, seen through JdbcTemplate, and that mapper reads return
 * plaintext. That holds even for rows that were written as plain text outside MyBatis.
 */
package com.evtevia.ebuild2.component.crypto.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.evtevia.ebuild2.component.crypto.interceptor.EncryptInterceptor;
import com.evtevia.ebuild2.component.crypto.interceptor.ResultSetInterceptor;
import com.evtevia.ebuild2.component.crypto.properties.CryptoProperties;
import com.evtevia.ebuild2.component.crypto.util.CryptoUtil;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class ExampleApplicationTest {

    @Autowired
    private CryptoUtil cryptoUtil;

    @Autowired
    private CryptoProperties cryptoProperties;

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @Autowired
    private PersonMapper mapper;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void autoConfigurationBindsSettingsAndRegistersInterceptors() {
        // These expected values must match the component.crypto settings that the test context
        // loads.
        assertThat(cryptoProperties.getSm4CbcKey()).isEqualTo("e967ee7620c8418fa94f74c0c16dc8ac");
        assertThat(cryptoProperties.getSm4EcbKey()).isEqualTo("0123456789abcdeffedcba9876543210");
        assertThat(cryptoProperties.getSm2PrivateKey()).isEqualTo("ebuild2Sm");
        // CryptoUtil holds the same properties bean instance, not a copy.
        assertThat(cryptoUtil.getCryptoProperties()).isSameAs(cryptoProperties);
        assertThat(sqlSessionFactory.getConfiguration().getInterceptors())
                .hasAtLeastOneElementOfType(EncryptInterceptor.class)
                .hasAtLeastOneElementOfType(ResultSetInterceptor.class);
        // With enable=false neither CryptoUtil nor EncryptInterceptor is registered.
        try (ConfigurableApplicationContext off = SpringApplication.run(ExampleApplication.class, "--component.crypto.enable=false")) {
            assertThat(off.getBeansOfType(CryptoUtil.class)).isEmpty();
            assertThat(off.getBeansOfType(EncryptInterceptor.class)).isEmpty();
        }
    }

    @Test
    void insertAndParamUpdateStoreCipher() {
        Person person = person("Alice", "13800000000");
        mapper.insert(person);
        String stored = storedPhone(person.getId());
        // The column holds a hex cipher of at least 32 characters, not the plaintext.
        assertThat(stored).matches("[0-9a-f]{32,}");
        assertThat(cryptoUtil.sm4().decryptSensitiveData(stored)).isEqualTo("13800000000");
        // The caller's object keeps its plaintext phone after the insert.
        assertThat(person.getPhone()).isEqualTo("13800000000");
        // Saving an unchanged plaintext again still stores a cipher that decrypts once back to the
        // number.
        mapper.update(person);
        assertThat(cryptoUtil.sm4().decryptSensitiveData(storedPhone(person.getId()))).isEqualTo("13800000000");

        Person changed = person("Alice", "13900000000");
        changed.setId(person.getId());
        // This update passes the entity through @Param, so the parameter reaches MyBatis wrapped
        // in a map rather than as the bare object.
        mapper.update(changed);
        stored = storedPhone(person.getId());
        assertThat(stored).matches("[0-9a-f]{32,}");
        assertThat(cryptoUtil.sm4().decryptSensitiveData(stored)).isEqualTo("13900000000");
        // name has no @FieldCrypto, so it is stored as given.
        assertThat(jdbcTemplate.queryForObject("SELECT name FROM person WHERE id = ?", String.class, person.getId())).isEqualTo("Alice");

        Person blank = person("Bob", "");
        mapper.insert(blank);
        // An empty phone is stored empty rather than encrypted.
        assertThat(storedPhone(blank.getId())).isEmpty();
    }

    @Test
    void selectReturnsPlainText() {
        Person person = person("Carol", "13700000000");
        mapper.insert(person);
        assertThat(mapper.findById(person.getId()).getPhone()).isEqualTo("13700000000");

        // This row is inserted as plain text without the mapper; reading it back through the
        // mapper returns the short value unchanged.
        jdbcTemplate.update("INSERT INTO person (name, phone) VALUES (?, ?)", "Dave", "110");
        Long id = jdbcTemplate.queryForObject("SELECT id FROM person WHERE name = ?", Long.class, "Dave");
        assertThat(mapper.findById(id).getPhone()).isEqualTo("110");
    }

    /**
     * Reads the raw column outside MyBatis, so interceptors do not alter it.
     */
    private String storedPhone(Long id) {
        return jdbcTemplate.queryForObject("SELECT phone FROM person WHERE id = ?", String.class, id);
    }

    private static Person person(String name, String phone) {
        Person person = new Person();
        person.setName(name);
        person.setPhone(phone);
        return person;
    }
}
