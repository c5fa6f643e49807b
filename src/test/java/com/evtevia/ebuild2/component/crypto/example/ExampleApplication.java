/*
 * Runs as the host application for the crypto component. Its arguments are read as name/phone
 * pairs, and each pair is inserted through PersonMapper. After each insert it prints the raw row
 * read by JdbcTemplate next to the object read back through the mapper, so the stored value can be
 * compared with the value the mapper returns.
 */
package com.evtevia.ebuild2.component.crypto.example;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <p> 示例应用：以宿主身份加载加密组件，按参数中的姓名/手机号对插入数据并打印存储值与查询值
 *
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            PersonMapper mapper = context.getBean(PersonMapper.class);
            JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
            // The i + 1 < length check skips an unpaired last argument, so three arguments give
            // one insert.
            for (int i = 0; i + 1 < args.length; i += 2) {
                Person person = new Person();
                person.setName(args[i]);
                person.setPhone(args[i + 1]);
                mapper.insert(person);
                // JdbcTemplate does not pass through MyBatis interceptors, so this shows the value
                // as the database holds it; the id was filled in by the insert.
                Map<String, Object> stored = jdbcTemplate.queryForMap("SELECT id, name, phone FROM person WHERE id = ?", person.getId());
                System.out.println("stored: " + stored);
                System.out.println("mapped: " + mapper.findById(person.getId()));
            }
        }
    }
}
