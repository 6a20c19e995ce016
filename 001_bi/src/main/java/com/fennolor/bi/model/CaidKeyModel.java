/*
 * Holds a device id with its public key, as text and as a PublicKey.
 */
package com.fennolor.bi.model;

import java.security.PublicKey;

import lombok.Data;

@Data
public class CaidKeyModel {
    private String devId;
    private String pubKey;
    private PublicKey publicKey;
}
