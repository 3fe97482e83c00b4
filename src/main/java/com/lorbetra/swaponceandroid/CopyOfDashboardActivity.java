/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.lorbetra.swaponceandroid;

public class CopyOfDashboardActivity {}
