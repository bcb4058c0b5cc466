/*
 * Replacement for the photo picker library's gallery item (com.luminous.pick.CustomGallery): one
 * picked photo, by its file path.
 */
package com.luminous.pick;

public class CustomGallery {

    public String sdcardPath;
}
