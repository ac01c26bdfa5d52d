/*
 * Holds a success flag and a string payload, with no behaviour.
 */
package com.cyvatix.idphotohd.activity.model;

public class IDUploadSignData {
    public boolean success;
    public String data;
}
