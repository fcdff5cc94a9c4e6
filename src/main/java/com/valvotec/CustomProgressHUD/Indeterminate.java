/*
 * Contract for views with an endless animation whose speed a scale factor sets.
 */
package com.valvotec.CustomProgressHUD;

public interface Indeterminate {

    public void setAnimationSpeed(float scale);
}
