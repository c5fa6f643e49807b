/*
 * MyBatis mapper for the person table. insert writes the generated id back into the entity, update
 * binds the entity under the name person, and findById returns rows that the tests expect as
 * plaintext.
 */
package com.evtevia.ebuild2.component.crypto.example;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface PersonMapper {

    @Insert("INSERT INTO person (name, phone) VALUES (#{name}, #{phone})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(Person person);

    @Update("UPDATE person SET name = #{person.name}, phone = #{person.phone} WHERE id = #{person.id}")
    int update(@Param("person") Person person);

    @Select("SELECT id, name, phone FROM person WHERE id = #{id}")
    Person findById(Long id);

}
