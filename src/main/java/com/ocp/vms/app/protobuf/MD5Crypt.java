package com.ocp.vms.app.protobuf;

import org.apache.commons.codec.digest.Md5Crypt;

import java.nio.charset.StandardCharsets;

/**
 * MD5-based crypt ("$1$" + salt + "$" + hash), as the server stores passwords.
 */
public class MD5Crypt {

    public static String crypt(String password, String salt) {
        return Md5Crypt.md5Crypt(password.getBytes(StandardCharsets.UTF_8), salt);
    }
}
