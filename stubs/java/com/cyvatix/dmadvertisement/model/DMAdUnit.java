// Stand-in for the maker's ad library's DMAdUnit (com.cyvatix.dmadvertisement, not available): the
// ad a success callback would carry. The stand-in never shows an ad, so none is ever made.
package com.cyvatix.dmadvertisement.model;

public class DMAdUnit {
}
