/*
 * Serializable holder for a single encrypted payload string, with Lombok-generated accessors and
 * builder.
 */
package com.evtevia.ebuild2.component.crypto.domain;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

/**
 * <p> 响应数据
 *
 */
@Data
@Builder
public class ResponseData implements Serializable {

    private static final long serialVersionUID = -4649224218405422050L;

    /**
     * 加密数据
     */
    private String encryptData;

}
