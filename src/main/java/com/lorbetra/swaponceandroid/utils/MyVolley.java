/*
 * Declares an empty class with no fields or methods.
 */
package com.lorbetra.swaponceandroid.utils;

public class MyVolley {
}
