/*
 * Holds only whether the free order call succeeded.
 */
package com.cyvatix.pymanager;

/**
 * /buy/Mbuyfree 的返回。
 */
public class PYOrderFreeModel {
    public boolean success;
}
