/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.valvotec.main;

public class MyDialogFragmen {}
