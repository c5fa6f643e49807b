/*
 * Entity for the person table; only phone carries @FieldCrypto, so only phone is encrypted.
 */
package com.evtevia.ebuild2.component.crypto.example;

import com.evtevia.ebuild2.component.crypto.annotation.FieldCrypto;

import lombok.Data;

@Data
public class Person {

    private Long id;

    private String name;

    @FieldCrypto
    private String phone;

}
