/*
 * Pairs a success flag with a string payload, both public fields.
 */
package com.cyvatix.idphotohd.config;

public class IDGetAppData {
    public boolean success;
    public String data;
}
